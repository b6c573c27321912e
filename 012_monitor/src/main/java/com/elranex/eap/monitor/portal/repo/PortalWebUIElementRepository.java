/*
 * Spring Data repository for PortalWebUIElement keyed by String id, with derived single-result
 * lookups by id and by portal id.
 */
package com.elranex.eap.monitor.portal.repo;

import com.elranex.eap.domain.portal.PortalWebUIElement;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PortalWebUIElementRepository extends CrudRepository<PortalWebUIElement, String> {
	public PortalWebUIElement findById(String id);

	public PortalWebUIElement findByPortalId(String portalId);
}
