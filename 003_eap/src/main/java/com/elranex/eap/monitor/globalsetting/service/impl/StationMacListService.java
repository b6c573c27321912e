/*
 * Manages MAC filter lists per site in MongoDB. Each list document embeds its address entries, and
 * each address is also saved as its own document whose filterId points back to the list. Mutating
 * methods take the current site from SiteHolder.getThreadSite(), flag that site's global setting
 * for refresh, and persist through the repositories. They then build a MacFilterConfig with an
 * operation type (1 add, 2 delete, 3 edit) and pass it to recordService.refreshRecord under
 * "macFilterList". saveStationMacList chains addMacListName and editMacAddress, so it gets their
 * limits and duplicate checks; the batch import writes to the repositories directly.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepositoryCustom;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered under the explicit bean name "StationMacListService".
 */
@Component("StationMacListService")
public class StationMacListService extends AbstractFilterService<StationMacList>
	 implements StationMacListServiceI {
    @Autowired
    private StationMacListRepository stationMacListRepository;
    @Autowired
    private MacAddressRepository macAddressRepository;
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;
    @Autowired
    private MessageObjectBuilder messageObjectBuilder;
    @Autowired
    private RecordServiceI recordService;
    @Autowired
    private MongoTemplate mongoTemplate;
    
    private Logger logger = LoggerFactory.getLogger(getClass());

 // 列表数据
    public List<StationMacList> getList(QueryPage queryPage) {
	// Paging only, with no sort or filters. Returns null rather than an empty list when nothing
	// matches, so callers must null-check; the overloads below differ only in which arguments are
	// passed as null.
	List<StationMacList> stationMacList = stationMacListRepository.getByFilters(queryPage,
		null, null, null);
	if ((stationMacList == null) || stationMacList.isEmpty()) {
	    return null;
	}
	return stationMacList;
    }

    public List<StationMacList> getList(QueryPage queryPage,
	    QuerySort querySort) {
	List<StationMacList> stationMacList = stationMacListRepository.getByFilters(queryPage,
		querySort, null, null);
	if ((stationMacList == null) || stationMacList.isEmpty()) {
	    return null;
	}
	return stationMacList;
    }

    public List<StationMacList> getList(QueryPage queryPage,
	    List<QueryFilter> filters, List<QueryFilter> searchFilters) {
	List<StationMacList> stationMacList = stationMacListRepository.getByFilters(queryPage,
		null, filters, searchFilters);
	if ((stationMacList == null) || stationMacList.isEmpty()) {
	    return null;
	}
	return stationMacList;
    }

    public List<StationMacList> getList(QueryPage queryPage,
	    QuerySort querySort, List<QueryFilter> filters,
	    List<QueryFilter> searchFilters) {
	List<StationMacList> stationMacList = stationMacListRepository.getByFilters(queryPage,
		querySort, filters, searchFilters);
	if ((stationMacList == null) || stationMacList.isEmpty()) {
	    return null;
	}
	return stationMacList;
    }
    
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
	// Loads every matching document without paging and returns the size, so the cost grows with
	// the number of matches; null or empty gives 0.
	List<StationMacList> stationMacList = stationMacListRepository.getByFilters(null,
		null, filters, searchFilters);
	if ((stationMacList == null) || stationMacList.isEmpty()) {
	    return 0l;
	}
	return Long.valueOf(stationMacList.size());
    }
    
 // 全部数据
    @Override
    public List<StationMacList> getAll() {
	// findAll is reached through the custom repository interface, and CollectionUtil.toList turns
	// its result into a List.
	return CollectionUtil.toList(((StationMacListRepositoryCustom) stationMacListRepository).findAll());
    }

    // 删除所有
    @Override
    public boolean deleteAll() {
	// The repository deleteAll calls carry no site criteria, so lists and addresses of every site
	// are removed. The method returns true unconditionally.
	messageObjectBuilder.setNeedRefresh();
	stationMacListRepository.deleteAll();
	macAddressRepository.deleteAll();
	return true;
    }

    // 根据索引获取
    @Override
    public StationMacList getById(Integer id) {
	// Looks up by id alone, with no site check.
	return stationMacListRepository.findOne(id);
    }

    // 添加一个 mac filter list
    @Override
    public OperationResult addMacListName (String name) {
        String site = SiteHolder.getThreadSite();
        // The limit check runs before name validation, so a site already at MAX_MACFILTER_NUM gets
        // the limit message even for an invalid name.
        if ( stationMacListRepository.countBySite(site) >= ConstVar.MAX_MACFILTER_NUM ) {
            return new OperationResult(false, "You have reached the maximum number of rules.");
        }
	if ( StringUtil.isNull(name) ) return ConstVar.PARAM_ERROR_OR;
	// Names are unique only within a site; the same name under another site is accepted.
	StationMacList macList = stationMacListRepository.findByNameAndSite(name, site);
	if ( macList != null ) {
	    return new OperationResult(false, String.format("MAC List %s is already existed.", name));
	}
	SiteHolder.needRefreshGlobalSetting(site);
	StationMacList newMacList = new StationMacList();
	newMacList.setName(name);
	newMacList.setSite(site);
	// Ids come from the "stationmaclist" sequence, which the batch import also draws from.
	newMacList.setId(mongoSequenceRepository.getSequenceStartNumber("stationmaclist"));
	newMacList.setAddresseList(new ArrayList<MacAddress>());
	stationMacListRepository.save(newMacList);
	
	//record
	StationMacList tmp = stationMacListRepository.findByNameAndSite(name, site);
        if ( tmp == null ) return ConstVar.DB_ERROR_OR;
	// Operation type 1 marks an add; no address ids or old object are passed for a new list.
	MacFilterConfig config = messageObjectBuilder.createMacFilterConfig(1, tmp.getId(), null, null);
	recordService.refreshRecord("macFilterList", config);
	// The new id is returned as the value; saveStationMacList depends on it being an Integer.
	return new OperationResult(true,null, tmp.getId());
    }

    // 编辑一个 mac filter list
    @Override
    public OperationResult editMacListName (Integer id, String name) {
	// Only null is rejected here, while addMacListName validates the name with StringUtil.isNull.
	if ( id == null || name == null ) return ConstVar.PARAM_ERROR_OR;
	String site = SiteHolder.getThreadSite();
	// The list is found by id regardless of site, while the name clash check below uses the
	// current site.
	StationMacList filter = stationMacListRepository.findOne(id);
	if (filter == null ) {
	    return new OperationResult(false, "MAC Filter entry to edit is not existed.");
	}
	StationMacList tmp = stationMacListRepository.findByNameAndSite(name, site);
	// A hit with the same id means the list is being renamed to its own name, which is allowed and
	// still saved and recorded.
	if ( tmp != null && !id.equals(tmp.getId()) ) {
	    return new OperationResult(false, String.format("MAC List with name %s is alrealy existed, can not rename.", name));
	}
	SiteHolder.needRefreshGlobalSetting(site);
	
	//record
	StationMacList oldFilter = new StationMacList();
	oldFilter.setName(filter.getName());
	oldFilter.setId(filter.getId());
	
	filter.setName(name);
	stationMacListRepository.save(filter);
	Integer operType = 3;
	MacFilterConfig config = messageObjectBuilder.createMacFilterConfig(operType, id, null, oldFilter);
	recordService.refreshRecord("macFilterList", config);
	return ConstVar.SUCCESS_OR;
    }
    
    // 删除一个 mac filter list
    @Override
    public OperationResult delMacList (Integer id) {
	if ( id == null ) return ConstVar.PARAM_ERROR_OR;
	StationMacList filter = stationMacListRepository.findOne(id);
	if (filter == null ) {
	    return new OperationResult(false, "MAC List to delete is not existed.");
	}
	List<MacAddress> addressList = filter.getAddresseList();
	// The config is built before anything is deleted, so it is created from the list as it was
	// loaded.
	MacFilterConfig config = messageObjectBuilder.createMacFilterConfig(2, id, null, filter);

	if ( addressList != null ) {
	    for ( MacAddress address : addressList ) {
		// Each embedded address also lives in its own collection and is deleted there one entity
		// at a time.
		macAddressRepository.delete(address);
	    }
	}
	SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
	// The list itself is removed only after its addresses, and the record is refreshed last.
	stationMacListRepository.delete(id);
	recordService.refreshRecord("macFilterList", config);
	return ConstVar.SUCCESS_OR;
    }
    
    // 添加/编辑一个mac address
    @Override
    public synchronized OperationResult editMacAddress (Integer listId, MacAddress macAddress) {
        if ( listId == null || macAddress  == null ) return ConstVar.PARAM_ERROR_OR;
        List<Integer> aIds = new ArrayList<>();
        MacFilterConfig config = null;
	Integer operType = 3;
	StationMacList filter = stationMacListRepository.findOne(listId);
	if (filter == null ) {
	    return new OperationResult(false, "MAC Address entry to edit is not existed.");
	}
	List<MacAddress> addressList = filter.getAddresseList();
	if (addressList == null ) {
	    addressList = new ArrayList<MacAddress>();
	}
	
	SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
	MacAddress oldAddress = null;
	// Upper-casing before the duplicate lookups makes addresses that differ only in letter case
	// count as the same entry.
	macAddress.setAddress(macAddress.getAddress().toUpperCase());
	// A null id selects the add path; a non-null id edits the existing address with that id.
	if ( macAddress.getId() == null ) { //add
	    // The per-list cap is counted in the address collection by filterId, not from the embedded
	    // list.
	    if ( macAddressRepository.countByFilterId(listId) >= ConstVar.MAX_MACADDRESS_NUM ) {
	            return new OperationResult(false, "You have reached the maximun of addreses.");
	    }
	    MacAddress tmpAddress = macAddressRepository.findByAddressAndFilterId(macAddress.getAddress(), listId);
	    if ( tmpAddress != null ) {
		return new OperationResult(false, "A same entry is already existed.");
	    }
	    Integer addressId = mongoSequenceRepository.getSequenceStartNumber("macAddress");
	    macAddress.setId(addressId);
	    macAddress.setSite(SiteHolder.getThreadSite());
	    macAddress.setFilterId(listId);
	    // The address is saved to its own collection first, then appended to the embedded list,
	    // which is saved with the list document.
	    macAddressRepository.save(macAddress);
	    addressList.add(macAddress);
	    filter.setAddresseList(addressList);
	    stationMacListRepository.save(filter);
	    // Only the add path switches the type to 1; the edit path keeps 3.
	    operType = 1;
	    aIds.add(addressId);
	} else { //edit
	    // If the same address already exists in this list under another id, the edit is rejected.
	    // If it is under this id, the value is unchanged, and success returns early without saving
	    // or recording.
	    MacAddress tmpAddress = macAddressRepository.findByAddressAndFilterId(macAddress.getAddress(), listId);
	    if ( tmpAddress != null ){
		//mac address dup
		if ( tmpAddress.getId().intValue() != macAddress.getId().intValue() ) {
		    return new OperationResult(false, String.format("MAC address %s is already existed in %s", macAddress.getAddress(), filter.getName()));
		} else {
		    // no need to save
		    return ConstVar.SUCCESS_OR;
		}
	    }
	    // The stored version is loaded so the record can carry the previous values, stamped with
	    // the list name through setNameForold.
	    oldAddress = macAddressRepository.findOne(macAddress.getId());
	    assert(oldAddress != null);
	    oldAddress.setNameForold(filter.getName());	    
	    macAddressRepository.save(macAddress);
	    aIds.add(macAddress.getId());
	}
	
	config = messageObjectBuilder.createMacFilterConfig(operType, listId, aIds, oldAddress);
	// When no config can be built, a failure is returned after the address has already been
	// written.
	if ( config == null ) return new OperationResult(false,"Create MAC Filter Config Fail.");
	recordService.refreshRecord("macFilterList", config);
        return ConstVar.SUCCESS_OR;
    }

    // 删除一个 mac address
    @Override
    public OperationResult delMacAddress (Integer listId, Integer addressId) {
	if ( listId == null || addressId  == null ) return ConstVar.PARAM_ERROR_OR;
	// The refresh flag is set before the existence checks, so it is also set when the delete finds
	// nothing.
	SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        StationMacList filter = stationMacListRepository.findOne(listId);
        MacAddress address = macAddressRepository.findOne(addressId);
        if ( filter == null || address == null) {
            return new OperationResult(false, "MAC address to delete is not existed in filter");
        }
	List<Integer> aIds = new ArrayList<>();
	aIds.add(addressId);
	// The list name is stamped on the address before it becomes the old object in the delete
	// config (type 2).
	address.setNameForold(filter.getName());
	MacFilterConfig config = messageObjectBuilder.createMacFilterConfig(2, listId, aIds, address);
	List<MacAddress> addresseList = filter.getAddresseList();
	// The loaded address is taken out of the embedded list, its own document is deleted, and the
	// trimmed list is saved back.
	addresseList.remove(address);
        macAddressRepository.delete(addressId);
        filter.setAddresseList(addresseList);
	stationMacListRepository.save(filter);
	recordService.refreshRecord("macFilterList", config);
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public MacAddress getMacAddressById(Integer addressId) {
	return macAddressRepository.findOne(addressId);
    }
    
    @Override
    public OperationResult saveStationMacList(StationMacList stationMacList) {
	if ( stationMacList == null ) return ConstVar.PARAM_ERROR_OR;
	//add name first
	OperationResult or = addMacListName(stationMacList.getName());
	//get listid
	if ( or.getValue() != null && or.getValue() instanceof Integer ) {
	    int listId = (int)or.getValue();
	   //save addresses
	    List<MacAddress> mList = stationMacList.getAddresseList();
	    if ( !CollectionUtils.isEmpty(mList)) {
		for ( MacAddress ma : mList ) {
		    // Clearing the id forces editMacAddress onto its add path, which assigns a new id from
		    // the "macAddress" sequence.
		    ma.setId(null); //clean id
		    OperationResult mor = editMacAddress(listId, ma);
		    // Compares by reference with SUCCESS_OR and stops at the first failure. Earlier writes
		    // stay in place: with three addresses where the second is a duplicate, the list is
		    // kept with only the first address.
		    if ( mor != ConstVar.SUCCESS_OR ) return mor;
		}
	    }
	} else {
	    return or;
	}
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult saveBatchSationMacList(List<StationMacList> filters) {
	// A null batch counts as success.
	if ( filters == null ) return ConstVar.SUCCESS_OR;
	if ( filters.size() > ConstVar.MAX_MACFILTER_NUM ) {
	    // Going over the limit is only logged at debug level; the loop below still handles every
	    // entry.
	    logger.debug(String.format("Number of MAC filters is out of range %d. Others will be skipped.", ConstVar.MAX_MACFILTER_NUM));
	}
	
	SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
	List<Integer> addessIds = new ArrayList<>();
        for ( StationMacList filter : filters ) {
    	        StationMacList newMacList = new StationMacList();
    	        // Each imported list gets a new id from the sequence. Incoming ids are not used,
    	        // and names are not checked against existing lists.
    	        Integer filterId = mongoSequenceRepository.getSequenceStartNumber("stationmaclist");
    	        newMacList.setName(filter.getName());
    	        newMacList.setId(filterId);
    		if ( newMacList.getSite() == null ) newMacList.setSite(SiteHolder.getThreadSite());
    		
    		List<MacAddress> newAddressList = new ArrayList<>();
    		List<MacAddress> addresses = filter.getAddresseList();
    		// A list without addresses is saved with an empty embedded list, and the loop moves
    		// on.
    		if ( addresses == null ) {
    		    newMacList.setAddresseList(newAddressList);
            		stationMacListRepository.save(newMacList);
    		    continue;
    		} else if ( addresses.size() > ConstVar.MAX_MACADDRESS_NUM ) {
    		    logger.debug(String.format("Number of MAC address of MAC filter %s is out of range %d. Others will be skipped.", filter.getName(), ConstVar.MAX_MACADDRESS_NUM));
    		}
    		
    		for ( MacAddress address : addresses ) {
    		        // Every address gets a new id, the new list's id as filterId, and the current
    		        // site before it is saved on its own.
    		        Integer addressId = mongoSequenceRepository.getSequenceStartNumber("macAddress");
    		        addessIds.add(addressId);
    			address.setId(addressId);
    			address.setFilterId(filterId);
    			address.setSite(SiteHolder.getThreadSite());
    			macAddressRepository.save(address);
        	        newAddressList.add(address);
    		}
    		newMacList.setAddresseList(newAddressList);
    	        stationMacListRepository.save(newMacList);
    	}
        
        return ConstVar.SUCCESS_OR;
    }

    @Override
    public void deleteBySite() {
	String site = SiteHolder.getThreadSite();
	// Removes every list of the current site together with its embedded addresses. Unlike
	// delMacList, it sets no refresh flag and refreshes no record.
	List<StationMacList> macList = stationMacListRepository.findBySiteOrderByIdAsc(site);
	if ( !CollectionUtils.isEmpty(macList) ) {
	    for ( StationMacList sml : macList ) {
		List<MacAddress> addresses = sml.getAddresseList();
		if ( addresses != null ) macAddressRepository.delete(sml.getAddresseList());
		stationMacListRepository.delete(sml);
            }
        }
    }
    
    

    @Override
    public List<StationMacList> getAllWithLazyLoad() {
	Query query = new Query();
        // The projection loads only id and name, so the returned lists have no addresses or site
        // filled in.
        query.fields().include("id").include("name");
        // Sorts by id in Sort.DEFAULT_DIRECTION, which is ascending in Spring Data.
        query.with(new Sort(Sort.DEFAULT_DIRECTION, "id"));
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        List<StationMacList> filters = mongoTemplate.find(query, StationMacList.class);
        return filters; 
    }

    @Override
    public List<StationMacList> getAllBySite(String site) {
	// Uses the site passed in by the caller, not the one from SiteHolder.
	return stationMacListRepository.findBySiteOrderByIdAsc(site);
    }
}
