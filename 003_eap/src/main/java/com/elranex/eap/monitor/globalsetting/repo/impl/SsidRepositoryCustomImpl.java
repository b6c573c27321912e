/*
 * Hand-written Mongo queries for SSIDs that need a fixed sort or an or-condition. Some take the
 * site as an argument, one reads it from SiteHolder for the current thread, and findAll and
 * findByPortalIdWithNull span all sites. The name query works on the raw ssid collection and
 * returns sorted distinct names, not entities.
 */
package com.elranex.eap.monitor.globalsetting.repo.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;

import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class SsidRepositoryCustomImpl extends FilterRepository<Ssid> implements SsidRepositoryCustom {

  @Override
  public List<Ssid> findAll() {
    Query query = new Query();
    query.with(new Sort(Sort.Direction.ASC, "id"));
    return  mongoTemplate.find(query, Ssid.class);
  }


  /**
   * Like a derived radioId-and-site query, but the results are always in ascending id order.
   */
  @Override
  public List<Ssid> findByRadioIdAndSiteAndSortedById(Integer radioId, String site){
    Query query = new Query();
    query.with(new Sort(Sort.Direction.ASC, "id"));
    query.addCriteria(Criteria.where("radioId").is(radioId));
    query.addCriteria(Criteria.where("site").is(site));
    return  mongoTemplate.find(query, Ssid.class);
  }

  @Override
  public List<Ssid> findByPortalIdWithNull(String portalId) {
    Query query = new Query();
    // Matches SSIDs bound to this portal and those with no portal. In Mongo, is(null) also matches
    // documents where portalId is missing.
    Criteria criteria = new Criteria().orOperator(Criteria.where("portalId").is(portalId),
            Criteria.where("portalId").is(null));
    query.addCriteria(criteria);
    return  mongoTemplate.find(query, Ssid.class);
  }

  @Override
  public List<String> findSsidNameByPortalIdWithNull(String portalId) {
    String site = SiteHolder.getThreadSite();
    Criteria criteria = new Criteria();
    // Means (portalId equals the argument or is null or missing) and site equals the thread's
    // site.
    criteria.andOperator(new Criteria()
                    .orOperator(Criteria.where("portalId").is(portalId),
                            Criteria.where("portalId").is(null)),
            Criteria.where("site").is(site));

    // distinct returns each name once even when several SSIDs share it, for example the same name
    // in two WLAN groups.
    List<String> ssidNames = mongoTemplate.getCollection("ssid").distinct("name", criteria.getCriteriaObject());
    // Uses natural String order, which is case-sensitive: "Zeta" sorts before "alpha".
    Collections.sort(ssidNames);
    return ssidNames;
  }
}
