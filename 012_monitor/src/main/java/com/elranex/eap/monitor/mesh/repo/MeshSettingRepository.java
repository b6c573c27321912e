/*
 * Spring Data repository for MeshSetting; its finders are derived from the method names.
 */
package com.elranex.eap.monitor.mesh.repo;

import com.elranex.eap.domain.mesh.document.MeshSetting;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Mesh Setting
 *
 */
@Repository
public interface MeshSettingRepository extends CrudRepository<MeshSetting, String>{

	/**
	 * Returns a single document, so a key and site pair must match at most one setting.
	 */
	public MeshSetting findByKeyAndSite(String key, String site);

	List<MeshSetting> findByKey(String key);

}
