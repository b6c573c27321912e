/*
 * Spring Data CRUD repository for UpgradeWarning records keyed by String id, registered under the
 * explicit bean name "upgradeWarningRepository".
 */
package com.elranex.eap.monitor.compatibility.repo;

import com.elranex.eap.domain.system.UpgradeWarning;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository("upgradeWarningRepository")
public interface UpgradeWarningRepository extends CrudRepository<UpgradeWarning, String> {
}
