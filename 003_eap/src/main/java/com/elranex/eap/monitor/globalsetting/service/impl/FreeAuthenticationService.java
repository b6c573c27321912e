/*
 * Keeps free-authentication policies per site in a repository and announces changes to them. Saves
 * and deletes take the current site from SiteHolder, mark that site's global setting for refresh,
 * write through the repository and read back to confirm the write. Only after that do they hand a
 * PortalFreePolicyConfig built by the message builder to the record service under the name
 * portalFreePolicyConfig. Listing methods pass paging, sorting and filters on to the repository's
 * getByFilters.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eapsetting.PortalFreePolicyConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.FreeAuthenticationPolicy;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.FreeAuthenticationRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.service.FreeAuthenticationServiceI;
import com.elranex.eap.monitor.globalsetting.service.MessageObjectBuilderI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("freeAuthenticationService")
public class FreeAuthenticationService extends
        AbstractFilterService<FreeAuthenticationPolicy> implements FreeAuthenticationServiceI {


    @Autowired
    private FreeAuthenticationRepository freeAuthenticationRepository;

    @Autowired
    private MessageObjectBuilderI messageObjectBuilder;
    
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;

    @Autowired
    private RecordServiceI recordService;
    


    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public List<FreeAuthenticationPolicy> getAll() {
        return CollectionUtil.toList(freeAuthenticationRepository.findAll());
    }
    
    /**
     * Creates the policy when it has no id and updates it otherwise. Returns PARAM_ERROR_OR for
     * null, a failure result for a full site or a name clash, DB_ERROR_OR when the saved policy
     * cannot be read back, and SUCCESS_OR otherwise.
     */
    @Override
    public OperationResult saveFreeAuthenticationPolicy(FreeAuthenticationPolicy policy, boolean sendMessage) {

        if (policy == null)
            return ConstVar.PARAM_ERROR_OR;
        
        String site = SiteHolder.getThreadSite();
        // The limit applies only to new policies: once MAX_POLICY_NUM policies are stored for the
        // site, an add is refused while edits still pass.
        if ( null == policy.getId() && freeAuthenticationRepository
                .countBySite(site) >= ConstVar.MAX_POLICY_NUM ) {
            return new OperationResult(false,
                    String.format("You have reached the maximum number of rules."));
        }


        FreeAuthenticationPolicy tmPolicy = freeAuthenticationRepository.findByNameAndSite(policy.getName(), site);

        // Names are unique per site. A stored policy with the same name blocks the save unless it
        // is this very policy; for a new policy (id null) any match blocks, since equals(null) is
        // false.
        if (tmPolicy != null && !tmPolicy.getId().equals(policy.getId())) {
            return new OperationResult(false,
                    String.format("Policy with name '%s' is already existed.", tmPolicy.getName()));
        }


        // Operation code carried by the message: 1 for an add and 3 for an update; delPolicy uses
        // 2.
        Integer operType = 3;
        String oldName = "";
        List<String> ids = new ArrayList<String>();
        
        if (policy.getId() == null) {
            operType = 1;

            // 如果是新增，需要设置账号所属站点
            policy.setSite(site);
            policy.setIdInt(mongoSequenceRepository.getSequenceStartNumber("freeAuthenticationPolicy"));
        } else {
            // The stored name is read before the save overwrites it, so the message can carry the
            // old name; it stays empty if the id is not found.
            FreeAuthenticationPolicy tmp = freeAuthenticationRepository.findOne(policy.getId());
            if (tmp != null) {
                oldName = tmp.getName();
            }
        }


        SiteHolder.needRefreshGlobalSetting(site);
        freeAuthenticationRepository.save(policy);
        
        // Read-back check using the id left on policy after the save; a missing entity counts as a
        // database error, and no message is sent.
        FreeAuthenticationPolicy tmp = freeAuthenticationRepository.findOne(policy.getId());
        if (tmp == null) {
            return ConstVar.DB_ERROR_OR;
        }

        ids.add(policy.getId());
        // With sendMessage false, the policy is stored and the site flagged for refresh, but no
        // record is pushed.
        if (sendMessage == true) {
            PortalFreePolicyConfig config = messageObjectBuilder.createPortalFreePolicyConfig(
                    operType, ids, oldName);
            recordService.refreshRecord("portalFreePolicyConfig", config);
        }
        return ConstVar.SUCCESS_OR;
    }

    /**
     * The message is built before the delete and sent only once findOne no longer finds the id. An
     * id that never existed also ends in SUCCESS_OR and a message.
     */
    @Override
    public OperationResult delPolicy(String id) {
        if (id == null)
            return ConstVar.PARAM_ERROR_OR;

        Integer operType = 2;
        List<String> ids = new ArrayList<String>();
        ids.add(id);

        PortalFreePolicyConfig config = messageObjectBuilder.createPortalFreePolicyConfig(operType,
                ids, null);
        SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        freeAuthenticationRepository.delete(id);

        FreeAuthenticationPolicy tmp = freeAuthenticationRepository.findOne(id);
        if (tmp == null) {
            recordService.refreshRecord("portalFreePolicyConfig", config);
            return ConstVar.SUCCESS_OR;
        }
        
        return ConstVar.DB_ERROR_OR;
    }

    @Override
    public FreeAuthenticationPolicy getPolicy(String id) {

        return freeAuthenticationRepository.findOne(id);
    }

    /**
     * Each getList overload returns null rather than an empty list when nothing matches, so
     * callers must check for null.
     */
    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage) {
        List<FreeAuthenticationPolicy> policyList = freeAuthenticationRepository.getByFilters(
                queryPage, null, null, null);
        if (policyList == null || policyList.isEmpty())
            return null;

        return policyList;
    }

    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage, QuerySort querySort) {
        List<FreeAuthenticationPolicy> policyList = freeAuthenticationRepository.getByFilters(
                queryPage, querySort, null, null);
        if (policyList == null || policyList.isEmpty())
            return null;

        return policyList;
    }

    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage, List<QueryFilter> filters,
            List<QueryFilter> searchFilters) {
        List<FreeAuthenticationPolicy> policyList = freeAuthenticationRepository.getByFilters(
                queryPage, null, filters, searchFilters);
        if (policyList == null || policyList.isEmpty())
            return null;

        return policyList;
    }

    public List<FreeAuthenticationPolicy> getList(QueryPage queryPage, QuerySort querySort,
            List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<FreeAuthenticationPolicy> policyList = freeAuthenticationRepository.getByFilters(
                queryPage, querySort, filters, searchFilters);
        if (policyList == null || policyList.isEmpty())
            return null;

        return policyList;
    }

    /**
     * Counts by fetching every matching policy with no page applied, then taking the list size.
     */
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<FreeAuthenticationPolicy> policyList = freeAuthenticationRepository.getByFilters(null,
                null, filters, searchFilters);
        return policyList.size();
    }

    @Override
    public boolean deleteAll() {
        // The builder is flagged for refresh before the repository is emptied; the method returns
        // true whenever it returns normally.
        messageObjectBuilder.setNeedRefresh();
        
        freeAuthenticationRepository.deleteAll();
        
        return true;
    }

    @Override
    public void deleteBySite() {
        // Uses the current thread's site; an empty or null list skips the repository call.
        List<FreeAuthenticationPolicy> fapList = freeAuthenticationRepository
                .findBySiteOrderByIdAsc(SiteHolder.getThreadSite());
        if (!CollectionUtils.isEmpty(fapList)) {
            freeAuthenticationRepository.delete(fapList);
        }
    }

    @Override
    public List<FreeAuthenticationPolicy> getAllBySite(String site) {
        return freeAuthenticationRepository.findBySiteOrderByIdAsc(site);
    }
}
