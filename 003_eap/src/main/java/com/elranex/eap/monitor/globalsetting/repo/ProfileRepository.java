/*
 * Spring Data repository for profiles with Integer ids. The derived methods find, list in id
 * order, or count one site's profiles, and ProfileRepositoryCustom adds filtered paging.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.Profile;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProfileRepository extends CrudRepository<Profile, Integer>, ProfileRepositoryCustom {

    Profile findByNameAndSite(String name, String site);

    List<Profile> findBySiteOrderByIdAsc(String site);

    Long countBySite(String site);
}
