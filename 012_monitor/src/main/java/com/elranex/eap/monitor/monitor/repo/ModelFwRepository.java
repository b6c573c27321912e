/*
 * Spring Data repository for model firmware records keyed by String, with filtered queries from
 * ModelFwRepositoryCustom.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.cloud.ModelFw;

import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ModelFwRepository extends ModelFwRepositoryCustom,
        PagingAndSortingRepository<ModelFw, String> {

    ModelFw findByModelModelVersion(String modelVersion);

    /**
     * Filters on category and sorts the results ascending by the nested model.modelVersion.
     */
    List<ModelFw> findByCategoryOrderByModelModelVersionAsc(int category);
}
