package com.elranex.eap.monitor.task.repo;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;

import java.util.List;

/**
 * Hand-written queries, merged into ScheduleRepository by Spring Data.
 */
public interface ScheduleRepositoryCustom {

    /**
     * 条件查询Schedule列表
     *
     * @param queryPage
     * @param sort
     * @param auFilters 用户自定义的fitler
     * @param filters   程序级别的filter
     * @return
     */
    List<Schedule> getByFilters(QueryPage queryPage, QuerySort sort,
                                List<QueryFilter> auFilters, List<QueryFilter> filters);

    /**
     * 条件查询总数
     *
     * @param auFilters 用户自定义的fitler
     * @param filters   程序级别的filter
     */
    long countByFilters(List<QueryFilter> auFilters, List<QueryFilter> filters);

}
