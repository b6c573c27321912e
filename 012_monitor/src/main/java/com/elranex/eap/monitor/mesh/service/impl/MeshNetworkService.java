/*
 * Maintains a precomputed MeshAp collection of APs that currently take part in mesh links, and
 * serves filtered, paged reads of it. updateMeshNetwowrk loads mesh-capable APs with status 1
 * through MongoTemplate and drops those without a real link. It adds downlink count, hop, 5G
 * channel and uplink name from MeshTopologyService and ApService2, then replaces the whole
 * collection. count and getMeshList return nothing unless a MeshSetting has mesh enabled.
 */
package com.elranex.eap.monitor.mesh.service.impl;

import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.mesh.document.MeshAp;
import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.mesh.repo.MeshNetworkRepository;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.monitor.mesh.service.MeshNetworkServiceI;
import com.elranex.eap.monitor.mesh.service.MeshTopologyService;
import com.elranex.eap.monitor.monitor.repo.StatCurApRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 与设备相关的统计信息
 *
 */
@Component("meshNetworkService")
public class MeshNetworkService extends AbstractFilterService<MeshAp> implements MeshNetworkServiceI {
	@Autowired
	private MeshNetworkRepository meshNetworkRepository;
	@Autowired
	private StatCurApRepository statCurApRepository;
	@Autowired
	private GlobalSettingServiceI globalSettingService;
    @Autowired
    private MeshTopologyService meshTopologyService;
    @Autowired
    private ApService2 apMonitorService;
    @Autowired
	protected MongoTemplate mongoTemplate;
	@Autowired
	private MeshSettingRepository meshSettingRepository;
	private static final Logger logger = LoggerFactory.getLogger(MeshNetworkService.class);

    @Override
    public void updateMeshNetwowrk(){
        Query query = new Query();
        // Matches only APs where deviceMisc.supportMesh exists and is greater than 0 and status
        // equals 1, so an AP with supportMesh 0 or no deviceMisc is left out.
        query.addCriteria(Criteria.where("deviceMisc").exists(true).andOperator(Criteria.where("deviceMisc.supportMesh").exists(true), Criteria.where("deviceMisc.supportMesh").gt(0), Criteria.where("status").is(1)));
        List<Ap> meshAps = mongoTemplate.find(query, Ap.class);
        List<MeshAp> toInmeshAps = new ArrayList<>();
        if (!CollectionUtils.isEmpty(meshAps)) {
            for (Ap ap : meshAps) {
                // A wired AP (wirelessLinked false) is kept only if its meshConf lists child MACs,
                // and a wireless one only if its meshConf names a parent MAC; for example, a
                // wireless AP with a null meshConf is skipped.
                if((ap.getWirelessLinked()==false && (null == ap.getMeshConf() || CollectionUtils.isEmpty(ap.getMeshConf().getChildApMacs())))||
                        (ap.getWirelessLinked()==true && (null == ap.getMeshConf() || StringUtil.isEmpty(ap.getMeshConf().getParentApMac()))))
                {
                    continue;
                }
                int childCount = meshTopologyService.getChildApsNum(ap.getMac());
                // A negative child count is clamped to 0, so neither the check below nor the
                // downlink value ever sees a negative number.
                childCount = childCount < 0 ? 0 : childCount;
                // For example, a wired AP whose meshConf lists children but whose counted children
                // come back as -1 is clamped to 0 and then dropped.
                if(ap.getWirelessLinked()==false && childCount == 0)
                {
                    continue;
                }
                ap.setDownlink(childCount);
                // Wired APs are stored as hop 0, and wireless ones take their hop from the
                // topology service.
                if(ap.getWirelessLinked()==true)
                {
                    ap.setHop(meshTopologyService.getHop(ap.getMac()));
                }
                else
                {
                    ap.setHop(0);
                }
                // A parsed channel of -1 is shown as "-"; any other value is stored as text, so a
                // parsed 36 becomes "36".
                if (ap.getWp5g() != null && CommonUtils.parseChannel(ap.getWp5g().getActualChannel()) != -1) {
                    ap.setChannel5G(CommonUtils.parseChannel(ap.getWp5g().getActualChannel()) + "");
                }
                else
                {
                    ap.setChannel5G("-");
                }
                ap.setUplink("");
                // meshConf cannot be null here because the filter above required a parent MAC; the
                // uplink name stays empty when the parent AP is not found.
                if(ap.getWirelessLinked() == true) {
                    Ap uplink = apMonitorService.getApByMac(ap.getMeshConf().getParentApMac());
                    if (uplink != null) {
                        ap.setUplink(uplink.getName());
                    }
                }
                toInmeshAps.add(MeshAp.convertFromAp(ap));
            }
            // The collection is rebuilt rather than merged, so an AP that stops qualifying
            // disappears on the next run; when the query matches no AP the collection is simply
            // cleared.
            meshNetworkRepository.deleteAll();
            mongoTemplate.insertAll(toInmeshAps);
        }
        else {
            meshNetworkRepository.deleteAll();
        }
    }

	@Override
	public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		long size = 0;
		// Reads the global mesh setting rather than a per-site one; if that setting is missing or
		// disabled, the result is 0 and the repository is not queried.
		MeshSetting setting = globalSettingService.getMeshSetting();
		if (setting != null && setting.isMeshEnable()) {
			 size = meshNetworkRepository.countByFilters(filters, searchFilters);
			 return size;
		 }
		 return size;
	}

	/**
	 * These overloads pass null for any omitted sort or filter argument and delegate to the
	 * four-argument form, which applies no mesh-enabled check.
	 */
	public List<MeshAp> getList(QueryPage queryPage) {
		return getList(queryPage, null, null, null);
	}

	public List<MeshAp> getList(QueryPage queryPage, QuerySort querySort) {
		return getList(queryPage, querySort, null, null);
	}

	public List<MeshAp> getList(QueryPage queryPage, List<QueryFilter> filters,
			List<QueryFilter> searchFilters) {
		return getList(queryPage, null, filters, searchFilters);
	}

	public List<MeshAp> getList(QueryPage queryPage, QuerySort querySort,
			List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		 return meshNetworkRepository.getByFilters(queryPage,querySort,filters,searchFilters);
	 }

	@Override
	public List<Ap> getMeshList(QueryPage queryPage, QuerySort querySort,
			List<QueryFilter> filters, List<QueryFilter> searchFilters, String site) {
		List<Ap> returnList = new ArrayList<Ap>();
		// Uses the site's setting stored under key "mesh"; if it is missing or disabled, an empty
		// list is returned, never null.
		MeshSetting setting = meshSettingRepository.findByKeyAndSite("mesh", site);
		if (setting != null && setting.isMeshEnable()) {
			List<?> list = getList(queryPage, querySort, filters, searchFilters);
			if (!CollectionUtils.isEmpty(list)) {
				for (int i = 0; i < list.size(); i++) {
					// Each entry is used as an Ap and given its current stats from
					// StatCurApRepository, looked up by MAC.
					Ap ap = (Ap) list.get(i);
					ap.setSca(statCurApRepository.findByApMac(ap.getMac()));
					returnList.add(ap);
				}
			}
			return returnList;
		} else {
			return returnList;
		}
	}
}
