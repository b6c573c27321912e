/*
 * Spring Data repository for profile time entries with Integer ids. countByProfileId tells how
 * many entries belong to one profile.
 */
package com.elranex.eap.monitor.globalsetting.repo;

import com.elranex.eap.domain.globalsetting.ProfileTime;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProfileTimeRepository extends CrudRepository<ProfileTime, Integer>,ProfileTimeRepositoryCustom {

    Long countByProfileId(Integer profileId);
}
