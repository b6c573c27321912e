/*
 * Spring Data repository for portal web UI pictures. Pictures are found by record id, by file id
 * or by their temp flag, and deleted by file id with the removed records returned.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.PortalWebUIPicture;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortalWebUIPictureRepository extends CrudRepository<PortalWebUIPicture,String> {

    public PortalWebUIPicture findById(String id);

    public PortalWebUIPicture findByFileId(String fileId);

    public List<PortalWebUIPicture> findByTemp(boolean isTemp);

    public List<PortalWebUIPicture> deleteByFileId(String pictureFileId);
}
