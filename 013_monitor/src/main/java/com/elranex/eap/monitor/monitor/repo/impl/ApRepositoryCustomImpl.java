/*
 * Custom MongoDB queries and updates for AP documents, built on the filter-query helpers inherited
 * from FilterRepository. The listing and counting methods apply the same mesh criteria, so a page
 * from getMeshAp and the total from countMeshAp describe one set. Migration runs through three
 * calls. migrateAps stamps matching APs with a shared migrate id, and getConnectedMigrateAps finds
 * APs with status 1 that carry that id. getCancellableMigrateAps finds stamped APs by MAC
 * selection and an optional id. Site and search-key filtering follow one pattern across these
 * methods.
 */
package com.elranex.eap.monitor.monitor.repo.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Migrate;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.realtime.RealtimeStatus;
import com.elranex.eap.monitor.monitor.repo.ApRepositoryCustom;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.shiro.util.CollectionUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import static org.springframework.data.mongodb.core.query.Criteria.where;

@Repository
public class ApRepositoryCustomImpl extends FilterRepository<Ap>
	implements ApRepositoryCustom {

	@Override
	public List<Ap> getMeshAp(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		// Only filters gets an empty default; searchFilters goes to getFilterQuery unchanged, even
		// when null.
		if (filters == null) {
			filters = new ArrayList<QueryFilter>();
		}

		Query query = getFilterQuery(searchFilters, filters);

		if (querySort != null) {
			if (querySort.getSortDirection().equals(QuerySort.SortDirection.asc)) {
				query.with(new Sort(Direction.ASC, querySort.getSortKey()));
			} else {
				query.with(new Sort(Direction.DESC, querySort.getSortKey()));
			}
		}

		if(queryPage != null){
			// PageRequest pages are zero-based: page 2 with size 20 skips 40 documents and returns
			// up to 20.
			query.with(new PageRequest(queryPage.getPage(), queryPage.getSize()));
		}

		// An AP counts here only if it has a deviceMisc object whose supportMesh is present and
		// above 0, and its status is 1. countMeshAp repeats these criteria so totals match the
		// pages.
		query.addCriteria(where("deviceMisc").exists(true)
				.andOperator(where("deviceMisc.supportMesh").exists(true),where("deviceMisc.supportMesh").gt(0),where("status").is(1)));

		return mongoTemplate.find(query, Ap.class);
	}
	
	@Override
	public long countMeshAp(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
		if (filters == null) {
			filters = new ArrayList<QueryFilter>();
		}

		Query query = getFilterQuery(searchFilters, filters);

		query.addCriteria(where("deviceMisc").exists(true)
				.andOperator(where("deviceMisc.supportMesh").exists(true),where("deviceMisc.supportMesh").gt(0),where("status").is(1)
				));
		return mongoTemplate.count(query, Ap.class);
	}

	@Override
	public void clearRunTimeData() {
		// Removes APs with status 2 that are not wirelessly linked; status-2 APs that are
		// wirelessly linked keep their documents.
		Query offlineApQuery = new Query();
		offlineApQuery.addCriteria(where("status").is(2).and("wirelessLinked").is(false));
		mongoTemplate.remove(offlineApQuery, Ap.class);
		
		// Then every AP with status 1 or 4 is reset to status 0, its client counters are zeroed
		// and realtimeStatus goes back to the init value.
		Criteria criteria = new Criteria();
		criteria.orOperator(where("status").is(1), where("status").is(4));
		Query onlineApQuery = new Query(criteria);
		Update updateTrafficsAndClients = new Update();
		updateTrafficsAndClients.set("status", 0);
		updateTrafficsAndClients.set("clientNum", 0);
		updateTrafficsAndClients.set("clientNum2g", 0);
		updateTrafficsAndClients.set("clientNum5g", 0);
		updateTrafficsAndClients.set("realtimeStatus", RealtimeStatus.init.getValue());
		mongoTemplate.updateMulti(onlineApQuery, updateTrafficsAndClients, Ap.class);
	}

	@Override
	public String getApNameByMac(String apMac) {
		Query query = new Query();
		query.addCriteria(where("mac").is(apMac));
		// Projects only the name field. If several documents share the MAC, findOne returns the
		// first match, and a MAC with no match gives null.
		query.fields().include("name");
		Ap ap = mongoTemplate.findOne(query, Ap.class);
		
		if(ap == null) {
			return null;
		}
		
		return ap.getName();
	}

	@Override
	public List<Ap> getByQuery(Query query) {
		return mongoTemplate.find(query, Ap.class);
	}

	@Override
	public long getIncapableNum(String site, String searchKey)  {
		Query countQuery = new Query();
		countQuery.addCriteria(where("status").is(1));
		// Counts APs with status 1 whose realtimeStatus ordinal is neither init nor configuring
		// and that carry no migrate field. Under the same site and search filters, migrateAps
		// selects the complementary realtime states.
		Integer[] realtimeStatusIgnore = {RealtimeStatus.init.ordinal(), RealtimeStatus.configuring.ordinal()};
		countQuery.addCriteria(where("realtimeStatus").nin(realtimeStatusIgnore));

		// When StringUtil.isEmpty reports the site empty, or the site is "controller", no site
		// filter is added and APs from all sites are counted.
		if (!StringUtil.isEmpty(site) && !"controller".equals(site)) {
			countQuery.addCriteria(where("site").is(site));
		}
		countQuery.addCriteria(where("migrate").exists(false));
		if (!StringUtil.isEmpty(searchKey)) {
			Criteria searchKeyCriteria = new Criteria();
			// Pattern.quote makes the key literal, so "ap.1" matches only that exact text,
			// case-insensitively, anywhere in the name or the model.
			searchKeyCriteria.orOperator(where("name").regex(Pattern.quote(searchKey), "i"), where("model").regex(Pattern.quote(searchKey), "i"));
			countQuery.addCriteria(searchKeyCriteria);
		}

		long count = mongoTemplate.count(countQuery, Ap.class);

		return count;
	}

	@Override
	public String migrateAps(String site, String selectType, String[] macs, String searchKey, String migrateUrl) {
		Query query = new Query();
		query.addCriteria(where("status").is(1));
		// Only APs with status 1 whose realtimeStatus ordinal is init or configuring are selected
		// for migration.
		Integer[] realtimeStatusConsider = {RealtimeStatus.init.ordinal(), RealtimeStatus.configuring.ordinal()};
		query.addCriteria(where("realtimeStatus").in(realtimeStatusConsider));

		if (!StringUtil.isEmpty(site) && !"controller".equals(site)) {
			query.addCriteria(where("site").is(site));
		}

		// selectType must be non-null. "include" limits the query to the given MACs, "exclude"
		// skips them, and any other value adds no MAC filter.
		if (selectType.equals("include")) {
			query.addCriteria(where("mac").in(macs));
		} else if (selectType.equals("exclude")) {
			query.addCriteria(where("mac").nin(macs));
		}

		query.addCriteria(where("migrate").exists(false));
		if (!StringUtil.isEmpty(searchKey)) {
			Criteria searchKeyCriteria = new Criteria();
			searchKeyCriteria.orOperator(where("name").regex(Pattern.quote(searchKey), "i"), where("model").regex(Pattern.quote(searchKey), "i"));
			query.addCriteria(searchKeyCriteria);
		}
		// The id is created before the lookup and returned even when no AP matched.
		String migrateId = CommonUtils.generateUuid();
		// Only mac is needed from each match, because each update is keyed by MAC.
		query.fields().include("mac");
		List<Ap> selectAps = mongoTemplate.find(query, Ap.class);
		if(!CollectionUtils.isEmpty(selectAps)) {
			Update update = new Update();
			// A single Update holds one Migrate value, so every selected AP gets the same url and
			// id.
			update.set("migrate", new Migrate(migrateUrl, migrateId));
			for(Ap ap : selectAps) {
				// Each write runs inside the monitor of the object LockRegistry returns for that
				// MAC, which orders it with other code synchronizing on that object.
				synchronized(LockRegistry.getLock(ap.getMac())) {
					mongoTemplate.updateFirst(new Query(where("mac").is(ap.getMac())), update, Ap.class);
				}
			}
		}
		return migrateId;
	}

	@Override
	public List<Ap> getConnectedMigrateAps(String site, String searchKey, String migrateId) {
		Query query = new Query();
		query.addCriteria(where("status").is(1));
		// Matches APs with status 1 stamped with exactly this migrateId and returns only their
		// MACs.
		query.addCriteria(where("migrate").exists(true));
		query.addCriteria(where("migrate.migrateId").is(migrateId));

		if (!StringUtil.isEmpty(site) && !"controller".equals(site)) {
			query.addCriteria(where("site").is(site));
		}

		if (!StringUtil.isEmpty(searchKey)) {
			Criteria searchKeyCriteria = new Criteria();
			searchKeyCriteria.orOperator(where("name").regex(Pattern.quote(searchKey), "i"), where("model").regex(Pattern.quote(searchKey), "i"));
			query.addCriteria(searchKeyCriteria);
		}
		query.fields().include("mac");

		return mongoTemplate.find(query, Ap.class);
	}

	@Override
	public List<Ap> getCancellableMigrateAps(String site, String selectType, String[] macs, String searchKey, String migrateId) {
		// Unlike getConnectedMigrateAps, no status filter applies. A migrateId that
		// StringUtil.isEmpty treats as empty matches APs stamped with any id.
		Query query = new Query();

		if (!StringUtil.isEmpty(site) && !"controller".equals(site)) {
			query.addCriteria(where("site").is(site));
		}

		if (selectType.equals("include")) {
			query.addCriteria(where("mac").in(macs));
		} else if (selectType.equals("exclude")) {
			query.addCriteria(where("mac").nin(macs));
		}
		query.addCriteria(where("migrate").exists(true));

		if (!StringUtil.isEmpty(migrateId)) {
			query.addCriteria(where("migrate.migrateId").is(migrateId));
		}

		if (!StringUtil.isEmpty(searchKey)) {
			Criteria searchKeyCriteria = new Criteria();
			searchKeyCriteria.orOperator(where("name").regex(Pattern.quote(searchKey), "i"), where("model").regex(Pattern.quote(searchKey), "i"));
			query.addCriteria(searchKeyCriteria);
		}
		query.fields().include("mac");

		return mongoTemplate.find(query, Ap.class);
	}

}
