/*
 * Spring Data repository for PortalWebUIPicture keyed by String id, with single-result lookups by
 * id or file id and a list lookup on the temp flag.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.PortalWebUIPicture;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortalWebUIPictureRepository extends CrudRepository<PortalWebUIPicture, String> {
	public PortalWebUIPicture findById(String id);

	public PortalWebUIPicture findByFileId(String fileId);

	public List<PortalWebUIPicture> findByTemp(boolean temp);
}
