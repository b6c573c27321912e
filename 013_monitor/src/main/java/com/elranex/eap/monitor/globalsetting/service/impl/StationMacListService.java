/*
 * Manages per-site MAC filter lists and their MAC address entries stored in MongoDB, and serves
 * the JSON-driven requests that list, create, rename, delete, import and export them. Request
 * handlers read the "params" object and delegate to a few core operations. Those operations read
 * the site from SiteHolder, lock on that site through LockRegistry and recheck that the site still
 * exists. They then change the list and address repositories and mark the site's global settings
 * for refresh. After leaving the lock they usually hand a MacFilterConfig built by
 * MessageObjectBuilder to the record service under "macFilterList", with integer ids for lists and
 * entries taken from named sequences.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.eapsetting.MacFilterRule;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.monitor.globalsetting.model.MacAddressInfo;
import com.elranex.eap.monitor.globalsetting.model.MacFilterInfo;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.service.MacAddressServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.csv.CsvUtils;
import com.elranex.eap.util.excel.ExcelUtils;
import com.elranex.eap.util.validation.BeanValidator;
import com.elranex.eap.util.validation.IpValidator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Component("StationMacListService")
@KeepClass
public class StationMacListService extends AbstractFilterService<StationMacList> implements StationMacListServiceI {

    /**
     * Holds the list documents, each with a site, a name, an integer id and an embedded address
     * array; lookups go by id, by name and site, or by site.
     */
    @Autowired
    private StationMacListRepository stationMacListRepository;

    /**
     * Holds address entries as separate documents keyed by id, each carrying its filterId and
     * site; the add, delete and import paths update both the entry and the list's embedded copy.
     */
    @Autowired
    private MacAddressRepository macAddressRepository;

    /**
     * Issues new integer ids from the "stationmaclist" sequence for lists and from the
     * "macAddress" sequence for address entries.
     */
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;

    /**
     * Sets the refresh flag in deleteAll and builds the MacFilterConfig messages; it is supplied
     * through its setter.
     */
    private MessageObjectBuilder messageObjectBuilder;

    /**
     * Receives each MacFilterConfig under the key "macFilterList" once a change has left the site
     * lock.
     */
    private RecordServiceI recordService;

    /**
     * Supplies the paged count and rows for the address grid.
     */
    private MacAddressServiceI macAddressService;

    /**
     * Runs the projection query of getAllWithLazyLoad and the bulk update that detaches SSIDs from
     * a deleted list.
     */
    private MongoTemplate mongoTemplate;

    /**
     * Used inside every site lock to confirm that the thread's site is still present before
     * anything is written.
     */
    @Autowired
    private SiteRepository siteRepository;

    /**
     * Checks MacAddressInfo payloads through BeanValidator before the address handlers act on
     * them.
     */
    private Validator validator;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each setter simply replaces the field, so a value passed here overrides any injected one.
     */
    public void setStationMacListRepository(StationMacListRepository repo) {
        this.stationMacListRepository = repo;
    }

    public void setMacAddressRepository(MacAddressRepository repo) {
        this.macAddressRepository = repo;
    }

    public void setMongoSequenceRepository(MongoSequenceRepository repo) {
        this.mongoSequenceRepository = repo;
    }

    public void setMessageObjectBuilder(MessageObjectBuilder builder) {
        this.messageObjectBuilder = builder;
    }

    public void setRecordService(final RecordServiceI service) {
        this.recordService = service;
    }

    public void setMacAddressService(final MacAddressServiceI service) {
        this.macAddressService = service;
    }

    public void setMongoTemplate(final MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public void setSiteRepository(SiteRepository siteRepository) {
        this.siteRepository = siteRepository;
    }

    public void setValidator(final Validator validator) {
        this.validator = validator;
    }

    /**
     * Every getList overload passes its arguments to getByFilters, filling absent ones with null,
     * and turns an empty or null result into null, so callers must test for null rather than for
     * an empty list.
     */
    public List<StationMacList> getList(QueryPage queryPage) {
        List<StationMacList> result = stationMacListRepository.getByFilters(queryPage, null, null, null);
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return null;
    }

    public List<StationMacList> getList(QueryPage queryPage,
        QuerySort querySort) {
        List<StationMacList> result = stationMacListRepository.getByFilters(queryPage, querySort, null, null);
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return null;
    }

    public List<StationMacList> getList(QueryPage queryPage,
        List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<StationMacList> result = stationMacListRepository.getByFilters(queryPage, null, filters, searchFilters);
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return null;
    }

    public List<StationMacList> getList(QueryPage queryPage,
        QuerySort querySort,
        List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<StationMacList> result = stationMacListRepository.getByFilters(queryPage, querySort, filters, searchFilters);
        if (result != null && !result.isEmpty()) {
            return result;
        }
        return null;
    }

    /**
     * Uses the same filter and search lists as getList and feeds the grid's total row count.
     */
    @Override public long count(
        List<QueryFilter> filters,
        List<QueryFilter> searchFilters) {
        return stationMacListRepository.countByFilters(filters, searchFilters);
    }

    /**
     * Copies whatever findAll yields into a List, with no site filter.
     */
    @Override
    public List<StationMacList> getAll(){
        return CollectionUtil.toList(stationMacListRepository.findAll());
    }



    /**
     * Sets the refresh flag first, then calls deleteAll on both repositories; no site lock is
     * taken, no record message is sent and the result is always true.
     */
    @Override
    public boolean deleteAll(){
        messageObjectBuilder.setNeedRefresh();
        stationMacListRepository.deleteAll();
        macAddressRepository.deleteAll();
        return true;
    }



    /**
     * Plain lookup by id with no site check; callers that need one follow it with isInSite.
     */
    @Override
    public StationMacList getById(java.lang.Integer id){
        return stationMacListRepository.findOne(id);
    }



    /**
     * Adds an empty list for the thread's site. The name is checked before the site, so an empty
     * name gives INVALID_PARAMS even when the site is also missing. On success the result is a map
     * holding the new id under "id", which saveStationMacList reads back.
     */
    @Override
    public OperationResponse addMacListName(java.lang.String name){
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(name)) {
            return CommonResponses.INVALID_PARAMS;
        }

        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        // The site lock serialises the limit check, the name check, id allocation and the save, so
        // two concurrent adds for one site cannot both pass the checks. If the site record is
        // gone, its lock is dropped from the registry and INVALID_SITE is returned.
        synchronized (LockRegistry.getSiteLock(site)){
            if (siteRepository.findBySiteName(site) == null){
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            // 到上限
            if (stationMacListRepository.countBySite(site) >= CommonResponses.MAX_MAC_FILTER_NUM) {
                // The count is compared with >=, so once MAX_MAC_FILTER_NUM lists are stored for
                // the site the next add is refused.
                return new OperationResponse(ResErrorCode.MAC_FILTER_LIMIT_EXCEEDED);
            }
            // 重名判断
            if (stationMacListRepository.findByNameAndSite(name, site) != null) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NAME_EXISTS, String.format("MAC List %s is already existed.", name),null);
            }
            // The new list starts with an empty, non-null address array, which later adds append
            // to.
            StationMacList filter = new StationMacList();
            filter.setName(name);
            filter.setSite(site);
            // The id comes from the "stationmaclist" sequence and is set before the save, so the
            // document is stored under that integer id.
            Integer id = mongoSequenceRepository.getSequenceStartNumber("stationmaclist");
            filter.setId(id);
            filter.setAddresseList(new ArrayList<>());
            stationMacListRepository.save(filter);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // The list is read again by name and site after the lock is released, to get its id for
        // the message and the result; a miss here yields INTERNAL_ERROR although the save already
        // happened.
        StationMacList filterOld = stationMacListRepository.findByNameAndSite(name, site);
        if (filterOld == null) {
            return new OperationResponse(ResErrorCode.INTERNAL_ERROR);
        }
        // Action code 1 with only the list id; no address ids and no previous object are passed.
        MacFilterConfig message = messageObjectBuilder.createMacFilterConfig(1, filterOld.getId(), null, null);
        recordService.refreshRecord("macFilterList", message);
        Map<String, Integer> result = new HashMap<>();
        result.put("id", filterOld.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, result);
    }



    /**
     * Renames a list of the thread's site. A null id or name gives PARAMETER_ERROR; an empty name
     * is refused earlier, in modifyMacFilterGroup, not here.
     */
    @Override
    public OperationResponse editMacListName(java.lang.Integer id,
        java.lang.String name){
        if (id == null || name == null) {
            return new OperationResponse(ResErrorCode.PARAMETER_ERROR);
        }
        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        // delList keeps the old name and id, so the message built after the lock can describe the
        // list as it was before the rename.
        StationMacList delList = new StationMacList();

        synchronized (LockRegistry.getSiteLock(site)){
            if (siteRepository.findBySiteName(site) == null){
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            StationMacList filter = stationMacListRepository.findOne(id);
            // A list stored under another site is reported as not found, the same as a missing
            // one.
            if (filter == null || !isInSite(filter, site)) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NOT_FOUND);
            }
            // 如果空，就说明ok
            StationMacList fil = stationMacListRepository.findByNameAndSite(name, site);
            // A list with the new name is a conflict only when it is a different list; renaming a
            // list to its current name passes and saves it again.
            if (fil != null) {
                if (!id.equals(fil.getId())){
                    return new OperationResponse(ResErrorCode.MAC_FILTER_RENAME_CONFLICT,
                        String.format("MAC List with name %s is alrealy existed, can not rename.", name),null);
                }
            }
            delList.setName(filter.getName());
            delList.setId(filter.getId());
            filter.setName(name);
            stationMacListRepository.save(filter);
            SiteHolder.needRefreshGlobalSetting(site);
        }

        // Action code 3, with the pre-rename snapshot as the fourth argument.
        MacFilterConfig message = messageObjectBuilder.createMacFilterConfig(3, id, null, delList);
        recordService.refreshRecord("macFilterList", message);
        return CommonResponses.SUCCESS;
    }



    /**
     * Deletes a list, its address entries and every SSID link to it, all under the site lock, and
     * reports the removal with action code 2.
     */
    @Override
    public OperationResponse delMacList(java.lang.Integer id){
        if (id == null) {
            return new OperationResponse(ResErrorCode.PARAMETER_ERROR);
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        MacFilterConfig message;
        synchronized (LockRegistry.getSiteLock(site)){
            if (siteRepository.findBySiteName(site) == null){
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            StationMacList list = stationMacListRepository.findOne(id);
            if (list == null || !isInSite(list, site)) {
                return  new OperationResponse(ResErrorCode.MAC_FILTER_DELETE_NOT_FOUND);
            }

            // Read before anything is deleted, because the message and the entry deletes below
            // need the list's contents.
            List<MacAddress> addresseList = list.getAddresseList();

            // Built before the repositories change, so the message can still describe the list and
            // its addresses.
            message = messageObjectBuilder.createMacFilterConfig(2, id, null, list);

            // 先删macAddress
            if (addresseList != null) {
                // Entries are deleted one at a time from the embedded copies before the list
                // document itself is removed.
                for (MacAddress entry : addresseList) {
                    macAddressRepository.delete(entry);
                }
            }
            stationMacListRepository.delete(id);
            // 更新ssid
            Query query = new Query();
            // Every Ssid of this site whose macFilterId equals the deleted id gets macFilterId set
            // to null, so no SSID keeps pointing at a list that no longer exists.
            query.addCriteria(Criteria.where("site").is(site))
                .addCriteria(Criteria.where("macFilterId").is(id));
            Update update = new Update();
            update.set("macFilterId", null);
            mongoTemplate.updateMulti(query, update, Ssid.class);
            SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        }
        recordService.refreshRecord("macFilterList", message);

        return CommonResponses.SUCCESS;
    }



    /**
     * Adds an address when mac has no id, otherwise edits the entry with that id; both paths work
     * on listId within the thread's site. The address is rewritten with CommonUtils.toDashMac
     * before any lookup, so lookups and saves use one form. action starts at 3 and becomes 1 only
     * on the add path, and macAddressIds collects the id the message refers to.
     */
    @Override
    public OperationResponse editMacAddress(java.lang.Integer listId,
        MacAddress mac){
        if (listId == null || mac == null) {
            return new OperationResponse(ResErrorCode.PARAMETER_ERROR);
        }
        List<Integer> macAddressIds = new ArrayList<Integer>();
        Integer action = 3;

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        MacFilterConfig message;
        synchronized (LockRegistry.getSiteLock(site)){
            if (siteRepository.findBySiteName(site) == null){
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            // 如果有,则说明ok
            StationMacList filter = stationMacListRepository.findOne(listId);
            if (filter == null || !isInSite(filter, site)) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NOT_FOUND);
            }
            List<MacAddress> addressList = filter.getAddresseList();
            // A list without an embedded array is treated as empty, so the add path can append to
            // it.
            if (addressList == null) {
                addressList = new ArrayList<>();
            }
            MacAddress delMac = null;

            //mac address format to standard one
            mac.setAddress(CommonUtils.toDashMac(mac.getAddress()));

            // No id means a new entry. The limit counts stored entries with this filterId, so with
            // MAX_MAC_ADDRESS_NUM already present the add is refused; an address already in this
            // list gives MAC_ADDRESS_EXISTS.
            if (mac.getId() == null) {
                // 已经到上限
                if (macAddressRepository.countByFilterId(listId) >= CommonResponses.MAX_MAC_ADDRESS_NUM) {
                    return new OperationResponse(ResErrorCode.MAC_ADDRESS_LIMIT_EXCEEDED);
                }
                // 重复
                if (macAddressRepository.findByAddressAndFilterId(mac.getAddress(), listId) != null) {
                    return new OperationResponse(ResErrorCode.MAC_ADDRESS_EXISTS);
                }
                // The new entry gets a fresh sequence id and is stamped with the thread's site and
                // this list, then saved both on its own and in the list's embedded array.
                Integer macId = mongoSequenceRepository.getSequenceStartNumber("macAddress");
                mac.setId(macId);
                mac.setSite(SiteHolder.getThreadSite());
                mac.setFilterId(listId);
                macAddressRepository.save(mac);
                addressList.add(mac);
                filter.setAddresseList(addressList);
                stationMacListRepository.save(filter);
                action=1;
                macAddressIds.add(macId);
            } else {
                // Edit path: first check whether the normalised address already exists in this
                // list.
                MacAddress addr = macAddressRepository.findByAddressAndFilterId(mac.getAddress(), listId);
                // 有同样的MAC地址
                if (addr != null) {
                    // 同一项时只更新描述，否则说明mac地址重名,直接返回
                    if (addr.getId(). intValue() ==  mac.getId().intValue() ) {
                        // Same entry with the address unchanged: only a description change is
                        // written, and SUCCESS is returned at once, with no refresh flag and no
                        // message. Null on both sides or equal descriptions write nothing; a
                        // stored description replaced by null is written.
                        if (addr.getDescription() == null ){
                            if (mac.getDescription()!=null){
                                macAddressRepository.save(mac);
                            }
                            return CommonResponses.SUCCESS;
                        }else {
                            if (addr.getDescription() != null) {
                                if (!addr.getDescription().equals(mac.getDescription())) {
                                    macAddressRepository.save(mac);
                                }
                                return CommonResponses.SUCCESS;
                            }
                        }
                        return CommonResponses.SUCCESS;

                    } else {
                        // The address belongs to a different entry of the same list, so the edit
                        // would create a duplicate within it.
                        return new OperationResponse(ResErrorCode.MAC_ADDRESS_EXISTS,
                            String.format("MAC address %s is already existed in %s", mac.getAddress(),filter.getName()),null);
                    }
                } else {
                    // 修改mac地址
                    delMac = macAddressRepository.findOne(mac.getId());
                    // The new address is not yet in the list. delMac is the stored entry with the
                    // given id, and belongsToList confirms it sits in listId by looking it up
                    // again by its stored address and this list.
                    if (!belongsToList(delMac, listId)) {
                        return new OperationResponse(ResErrorCode.MAC_ADDRESS_NOT_FOUND);
                    }
                    // delMac keeps the old address and gets the list name attached, so the message
                    // can describe the entry being replaced.
                    delMac.setNameForold(filter.getName());
                    macAddressRepository.save(mac);
                    macAddressIds.add(mac.getId());
                }
            }
            // Reached only after an add or an address change has been written; a null message from
            // the builder becomes MAC_FILTER_CONFIG_FAILED even though the writes are already
            // done.
            SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
            message = messageObjectBuilder.createMacFilterConfig(action, listId, macAddressIds, delMac);
            if (message == null) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_CONFIG_FAILED);
            }
        }
        recordService.refreshRecord("macFilterList", message);
        return CommonResponses.SUCCESS;
    }



    /**
     * Removes one entry from a list of the thread's site. The list is read before the lock, while
     * the entry lookup and both ownership checks happen inside it.
     */
    @Override
    public OperationResponse delMacAddress(java.lang.Integer listId,
        java.lang.Integer id){
        if (listId == null || id == null) {
            return new OperationResponse(ResErrorCode.PARAMETER_ERROR);
        }
        StationMacList filter = stationMacListRepository.findOne(listId);

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }
        MacFilterConfig message;
        synchronized (LockRegistry.getSiteLock(site)){
            if (siteRepository.findBySiteName(site) == null){
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }

            MacAddress macAddress  = macAddressRepository.findOne(id);
            // 要删除的节点为空
            if (filter == null || macAddress == null || !isInSite(filter, site) || !belongsToList(macAddress, listId)) {
                return new OperationResponse(ResErrorCode.MAC_ADDRESS_DELETE_NOT_FOUND);
            }
            List<Integer> macAddressIds = new ArrayList<Integer>();
            macAddressIds.add(id);
            // The removed entry carries the list name into the message, which is built with action
            // code 2 before the delete.
            macAddress.setNameForold(filter.getName());
            message = messageObjectBuilder.createMacFilterConfig(2, listId, macAddressIds, macAddress);

            List<MacAddress> addressList = filter.getAddresseList();
            // Removal from the embedded array goes through List.remove, which relies on MacAddress
            // equality between the embedded copy and the entry loaded by id.
            addressList.remove(macAddress);
            macAddressRepository.delete(id);

            filter.setAddresseList(addressList);
            stationMacListRepository.save(filter);
            SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
        }

        recordService.refreshRecord("macFilterList", message);
        return CommonResponses.SUCCESS;
    }



    @Override
    public MacAddress getMacAddressById(java.lang.Integer id){
        MacAddress macAddress  = macAddressRepository.findOne(id);
        return  macAddress;
    }



    /**
     * Creates a list from a full object: the name goes through addMacListName with all its checks,
     * then each address is added to the new id through editMacAddress.
     */
    @Override
    public OperationResponse saveStationMacList(StationMacList stationMacList){
        if (stationMacList == null) {
            return new OperationResponse(ResErrorCode.PARAMETER_ERROR);
        }
        OperationResponse op = addMacListName(stationMacList.getName());
        if (!op.success()) {
            return op;
        }
        Object result = op.getResult();
        // The id is read back from the map that addMacListName returns under "id"; if it is not an
        // Integer the addresses are skipped and SUCCESS is still returned.
        if (result != null && result instanceof Map) {
            Object listIdObj = ((Map) result).get("id");
            if (listIdObj != null && listIdObj instanceof Integer) {
                Integer listId = (int) listIdObj;
                List<MacAddress> macAddresses = stationMacList.getAddresseList();
                if (!CollectionUtils.isEmpty(macAddresses)) {
                    for (MacAddress address : macAddresses) {
                        // id为null代表新的
                        address.setId(null);
                        // Clearing the id forces the add path, so each address goes through the
                        // limit check and duplicate check. Individual failures are ignored, and
                        // the method returns SUCCESS whenever the list itself was added.
                        editMacAddress(listId, address);
                    }
                }
            }
        }
        return CommonResponses.SUCCESS;
    }



    /**
     * Bulk import that writes lists and entries directly, without the site lock, name or limit
     * checks, or record messages. Each list and each address gets a fresh sequence id, and the
     * passed address objects are updated in place with their new id, filterId and site. A null
     * argument returns DEFAULT_RESULT at once.
     */
    @Override
    public OperationResult saveBatchSationMacList(java.util.List<StationMacList> filters){
        if (filters == null) {
            return CommonResponses.DEFAULT_RESULT;
        }

        if (filters.size() > CommonResponses.MAX_MAC_FILTER_NUM){
            logger.debug(String.format("Number of MAC filters is out of range %d. Others will be skipped." ,
                CommonResponses.MAX_MAC_FILTER_NUM));
        }

        for (StationMacList filter : filters) {
            StationMacList filterNew = new StationMacList();
            Integer id = mongoSequenceRepository.getSequenceStartNumber("stationmaclist");
            filterNew.setName(filter.getName());
            filterNew.setId(id);
            if (filterNew.getSite() == null) {
                filterNew.setSite(SiteHolder.getThreadSite());
            }
            List<MacAddress> addrList = new ArrayList<>();
            List<MacAddress> macs = filter.getAddresseList();
            // A list without addresses is still saved, with an empty array, and the site is marked
            // for refresh before moving to the next list.
            if (macs == null) {
                filterNew.setAddresseList(addrList);
                stationMacListRepository.save(filterNew);
                SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
                continue;
            }
            if (macs.size() > CommonResponses.MAX_MAC_ADDRESS_NUM){
                logger.debug(String.format("Number of MAC address of MAC filter %s is out of range %d. Others will be skipped." ,
                    filter.getName(),CommonResponses.MAX_MAC_ADDRESS_NUM));
            }

            for (MacAddress address : macs) {
                Integer macId = mongoSequenceRepository.getSequenceStartNumber("macAddress");
                address.setId(macId);
                address.setFilterId(id);
                address.setSite(SiteHolder.getThreadSite());
                macAddressRepository.save(address);
                addrList.add(address);
            }
            filterNew.setAddresseList(addrList);
            stationMacListRepository.save(filterNew);
            SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());

        }
        return CommonResponses.DEFAULT_RESULT;
    }



    /**
     * Deletes the thread site's lists in ascending id order, removing each list's embedded entries
     * from the address repository before the list itself; no lock, refresh flag or message is
     * involved.
     */
    @Override
    public void deleteBySite(){
        String site = SiteHolder.getThreadSite();
        List<StationMacList> macList = stationMacListRepository.findBySiteOrderByIdAsc(site);
        if (!CollectionUtils.isEmpty(macList)) {
            for (StationMacList sl: macList) {
                if (null != sl.getAddresseList()) {
                    macAddressRepository.delete(sl.getAddresseList());
                }
                stationMacListRepository.delete(sl);
            }
        }
    }



    /**
     * Returns the thread site's lists with only id and name loaded, sorted by id in
     * Sort.DEFAULT_DIRECTION, which is ascending; other fields such as the address array stay
     * unset.
     */
    @Override
    public List<StationMacList> getAllWithLazyLoad(){
        //create query
        Query query = new Query();
        //add id and name field
        query.fields().include("id").include("name");
        //sort by id
        query.with(new org.springframework.data.domain.Sort(Sort.DEFAULT_DIRECTION, "id"));

        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        return mongoTemplate.find(query, StationMacList.class);
    }



    @Override
    public List<StationMacList> getAllBySite(java.lang.String site){
        // Full documents for the given site, ordered by id ascending, with no use of the thread's
        // site.
        return stationMacListRepository.findBySiteOrderByIdAsc(site);
    }

    /**
     * Serves the list grid. It parses "params" into QueryData, defaults the sort to "id", sets the
     * total from count and then fetches one page through getList.
     */
    @Override
    public OperationResponse getGridMacFilterGroups(ControlType type, JSONObject data){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (queryData == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }

        Grid grid = new Grid(queryData);
        grid.initFilters(queryData.getFilters());
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
        List<StationMacList> stationMacLists = getList(grid);

        // No rows means the grid is returned with its total but without data.
        if(stationMacLists == null || stationMacLists.isEmpty()){
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
         // Address arrays are set to null on the returned objects, so the grid carries only list
         // fields; the objects are not saved afterwards.
         List<StationMacList> stationMacLists2= new ArrayList<>();
         for (StationMacList stationMacList:stationMacLists ) {
            stationMacList.setAddresseList(null);
            stationMacLists2.add(stationMacList);
         }
        grid.setData(stationMacLists2);

        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }



    @Override
    public OperationResponse addMacFilterGroup(ControlType type, JSONObject data){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        String name = params.optString("name");
        // The name must be non-empty and pass IpValidator.checkLength with bounds 1 and 32 before
        // addMacListName runs.
        if (StringUtil.isEmpty(name) || !IpValidator.checkLength(name, 1, 32)) {
            return CommonResponses.INVALID_PARAMS;
        }
        return addMacListName(name);
    }



    @Override
    public OperationResponse modifyMacFilterGroup(ControlType type, JSONObject data){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // getInt from org.json throws JSONException when "id" is missing or not numeric, so that
        // case ends in an exception rather than a response code.
        Integer debugid = params.getInt("id");
        String name = params.optString("name");
        if (StringUtil.isEmpty(name) || !IpValidator.checkLength(name, 1, 32)) {
            return new OperationResponse(ResErrorCode.PARAMETER_ERROR);
        }
        return editMacListName(debugid, name);
    }



    @Override
    public OperationResponse deleteMacFilterGroup(ControlType type, JSONObject data){

        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // Same getInt behaviour as in modifyMacFilterGroup; all other checks are left to
        // delMacList.
        Integer debugid = params.getInt("id");
        return delMacList(debugid);
    }



    /**
     * Serves one page of a list's addresses. filterId must be in the filters map; if it is absent
     * or not an integer, an empty grid is returned with SUCCESS.
     */
    @Override
    public OperationResponse getGridMacFilterAddresses(ControlType type,
        JSONObject data){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        QueryData queryData = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid grid = new Grid(queryData);
        Integer filterId;
        try{
            filterId = Integer.parseInt(queryData.getFilters().get("filterId").toString());
        }catch (Exception e){
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        // The parsed Integer replaces the raw value, so the filter compares against a number.
        queryData.getFilters().put("filterId", filterId);
        grid.initFilters(queryData.getFilters());
        grid.initSearch(queryData.getSearchKey(), new String[]{"address"});
        // The count runs before the list is checked; a missing list or one from another site then
        // yields an empty grid with SUCCESS and no total.
        Long count = macAddressService.count(grid);
        StationMacList filter = getById(filterId);
        if (filter == null || !isInSite(filter, SiteHolder.getThreadSite())) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        grid.setTotalRows(count);

        List<MacAddress> macAddresses = macAddressService.getList(grid);
        if (macAddresses == null){
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }
        List<MacAddressInfo> macAddrInfoList = new ArrayList<>();
        int index=0;
        // dis is the number of rows on earlier pages, which gives each row a 1-based position
        // across the whole result: page 3 with page size 10 gives dis 20, so the first row gets
        // index 21.
        int dis=(queryData.getCurrentPage()-1)*queryData.getCurrentPageSize();
        for(index=0;index<macAddresses.size();index++){
            MacAddress macAddress= macAddresses.get(index);
            MacAddressInfo macAddrInfo= new MacAddressInfo();
            macAddrInfo.setIndex(index+1+dis);
            macAddrInfo.setAddress(macAddress.getAddress());
            macAddrInfo.setDescription(macAddress.getDescription());
            macAddrInfo.setFilterId(filterId);
            macAddrInfo.setFilterName(filter.getName());
            macAddrInfo.setAddressId(macAddress.getId());
            macAddrInfoList.add(macAddrInfo);
        }

        grid.setData(macAddrInfoList);

        return  new OperationResponse(ResErrorCode.SUCCESS, grid);
    }



    @Override
    public OperationResponse addMacFilterAddress(ControlType type, JSONObject data){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // After validation a fresh MacAddress without an id is built, so editMacAddress takes its
        // add path for the given filterId.
        MacAddressInfo macAddrInfo = JsonUtils.fromJson(params.toString(), MacAddressInfo.class);
        OperationResponse operation = BeanValidator.validate(validator, macAddrInfo);
        if (!operation.success()) {
            return operation;
        }
        Integer id = macAddrInfo.getFilterId();
        MacAddress macAddress = new MacAddress();
        macAddress.setAddress(macAddrInfo.getAddress());
        macAddress.setDescription(macAddrInfo.getDescription());
        return editMacAddress(id, macAddress);
    }



    @Override
    public OperationResponse modifyMacFilterAddress(ControlType type, JSONObject data){

        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        MacAddressInfo macAddrInfo = JsonUtils.fromJson(params.toString(), MacAddressInfo.class);
        OperationResponse operation = BeanValidator.validate(validator, macAddrInfo);
        if (!operation.success()) {
            return operation;
        }

        Integer id = macAddrInfo.getFilterId();

        // The stored entry is loaded by addressId and its address and description are overwritten,
        // so editMacAddress takes its edit path with the stored id and other fields unchanged.
        MacAddress macAddress = getMacAddressById(macAddrInfo.getAddressId());
        if(macAddress == null){
            return new OperationResponse(ResErrorCode.MAC_ADDRESS_NOT_FOUND);
        }
        macAddress.setAddress(macAddrInfo.getAddress());
        macAddress.setDescription(macAddrInfo.getDescription());
        return editMacAddress(id, macAddress);
    }



    @Override
    public OperationResponse deleteMacFilterAddress(ControlType type,
        JSONObject data){

        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        MacAddressInfo macAddrInfo = JsonUtils.fromJson(params.toString(), MacAddressInfo.class);
        OperationResponse operation = BeanValidator.validate(validator, macAddrInfo);
        if (!operation.success()) {
            return operation;
        }
        Integer listid = macAddrInfo.getFilterId();
        // A missing list returns MAC_ADDRESS_DELETE_NOT_FOUND here; delMacAddress then repeats the
        // checks together with the site and ownership rules.
        StationMacList filter = getById(listid);
        if (filter == null) {
            return new OperationResponse(ResErrorCode.MAC_ADDRESS_DELETE_NOT_FOUND);
        }
        Integer macaddressid = macAddrInfo.getAddressId();
        return delMacAddress(listid, macaddressid);
    }



    @Override
    public OperationResponse getMacFilterGroupList(ControlType type, JSONObject data){
        // Builds {"data": [{id, name}, ...]} from the projection query; with no lists the array is
        // empty but still present.
        List<MacFilterInfo> macList=new ArrayList<MacFilterInfo>();
        List<StationMacList> stationMacLists = getAllWithLazyLoad();
        Map<String, Object> map = new HashMap<>();
        if(stationMacLists != null){
            for(StationMacList stationMacList:stationMacLists){
                MacFilterInfo miInfo= new MacFilterInfo();
                miInfo.setId(stationMacList.getId());
                miInfo.setName(stationMacList.getName());
                macList.add(miInfo);
            }
        }
        map.put("data", macList);
        return new OperationResponse(ResErrorCode.SUCCESS, map);
    }



    /**
     * Reads an uploaded CSV or Excel file of addresses from the "file" part and merges it into
     * filterId's list. The request is cast to MultipartHttpServletRequest without a check, so it
     * must be one.
     */
    @Override
    public OperationResponse uploadFilterAddressFile(HttpServletRequest request,
        HttpServletResponse response, ControlType type, JSONObject datatmp){

        List<MacAddress> macs  = new ArrayList<>();
        JSONObject params = datatmp.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        Integer filterid = params.getInt("filterId");

        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        // 获取文件
        MultipartFile multipartFile = null;

        List<String[]> lines = new ArrayList<String[]>();
        multipartFile = multipartRequest.getFile("file");
        if (multipartFile.isEmpty()) {
            // 文件为空。 非法请求。
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
        }
        InputStream in;
        String suffix;
        try {
            in = multipartFile.getInputStream();
            suffix = multipartFile.getOriginalFilename();
            // The suffix is everything from the last dot. The match with ".csv" is case-sensitive,
            // so any other suffix goes to the Excel reader; a name without a dot makes substring
            // throw, which the catch turns into UPLOAD_FILE_PROCESS_FAILED.
            suffix = suffix.substring(suffix.lastIndexOf("."));
            //如果是csv文件
            if (suffix.equals(".csv")) {
                lines = CsvUtils.readLines(in);
            } else {
                ExcelUtils mExcel = new ExcelUtils();
                lines = mExcel.readLines(in,
                    multipartFile.getOriginalFilename(), 2);
            }

            in.close();

        } catch (Exception e) {
            logger.warn(e.toString(), e);
            logger.error("Proc upload file failed!");

            return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROCESS_FAILED);
        }
        // 读完成。之后开始处理。
        macs = parseMacAddresses(lines, filterid);
        // Every line must yield an address: parseMacAddresses skips blank or malformed rows, so a
        // single such row makes the counts differ and rejects the whole file. A file with no lines
        // passes this test and is caught by the empty check below.
        if (macs == null || macs.size() < lines.size()) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_INVALID_CONTENT);
        }

        if (CollectionUtils.isEmpty(macs)) {
            // 内容为空
            logger.error("Empty Mac address file.");
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_NO_ADDRESS);
        }

        return  mergeAddresses(filterid,macs);
    }



    /**
     * Same flow as the multipart variant, reading the given bytes and choosing the reader from
     * fileName; the suffix handling and the line-count test are identical.
     */
    @Override
    public OperationResponse uploadFilterAddressFile(ControlType type,
        JSONObject datatmp, String fileName, byte[] fileBytes){

        List<MacAddress> macs  = new ArrayList<>();
        JSONObject params = datatmp.optJSONObject("params");
        if (params == null){
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }

        if (fileBytes.length <= 0) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
        }

        Integer filterid = params.getInt("filterId");
        List<String[]> lines = new ArrayList<String[]>();
        try {
            if (fileName.substring(fileName.lastIndexOf(".")).equals(".csv")) {
                lines = CsvUtils.readLines(new ByteArrayInputStream(fileBytes));
            } else {
                ExcelUtils mExcel = new ExcelUtils();
                lines = mExcel.readLines(new ByteArrayInputStream(fileBytes), fileName, 2);
            }

        } catch (Exception e) {
            logger.warn(e.toString(), e);
            logger.error("Proc upload file failed!");

            return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROCESS_FAILED);
        }
        // 读完成。之后开始处理。
        macs = parseMacAddresses(lines, filterid);
        if (macs == null || macs.size() < lines.size()) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_INVALID_CONTENT);
        }

        if (CollectionUtils.isEmpty(macs)) {
            // 内容为空
            logger.error("Empty Mac address file.");
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_NO_ADDRESS);
        }


        return mergeAddresses(filterid,macs);
    }



    /**
     * Writes the list's addresses as an .xls attachment named
     * MacFilter_<site>_<yyyy-MM-dd-HH-mm>.xls. A null params sets status 404, and a missing list
     * or one from another site writes nothing.
     */
    @Override
    public void downloadFilterAddressFile(HttpServletResponse response,
        ControlType type, JSONObject datatmp){

        JSONObject params = datatmp.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            response.setStatus(404);
            return;
        }

        Integer filterId = params.getInt("filterId");

        StationMacList macList = null;
        //查询DB数据
        macList = getById(filterId);

        if (null != macList && isInSite(macList, SiteHolder.getThreadSite())) {
            String fileName = "MacFilter" + "_" + SiteHolder.getThreadSite()+"_"+new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()).toString();
            //列表数据
            List<Map<String, Object>> list =toExportMaps(macList.getAddresseList());
            //字段标题
            String[] columnNames = { "Mac Address", "Description"};
            //对应字段名称
            String[] keys = { "mac_address", "description" };
            // The workbook is built in memory first; a failure there is only logged, and whatever
            // bytes were written are still sent.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                //创建一个文档
                ExcelUtils.createWorkbook(list, keys, columnNames).write(os);
            } catch (IOException e) {
                logger.warn(e.toString(), e);
            }
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            try {
                byte[] content = os.toByteArray();
                InputStream is = new ByteArrayInputStream(content);
                // 设置response参数 返回前端
                response.reset();
                response.setContentType("application/vnd.ms-excel;charset=utf-8");
                // The file name's bytes in the platform default charset are read back as
                // ISO-8859-1, so each byte becomes one header character.
                response.setHeader("Content-Disposition", "attachment;filename="
                    + new String((fileName + ".xls").getBytes(), "iso-8859-1"));
                ServletOutputStream out = response.getOutputStream();
                bis = new BufferedInputStream(is);
                bos = new BufferedOutputStream(out);
                byte[] buff = new byte[2048];
                int bytesRead;
                // Copies the buffered bytes to the servlet output in 2048-byte chunks; an I/O
                // error sets status 404, which only takes effect if the response is not yet
                // committed.
                while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                    bos.write(buff, 0, bytesRead);
                }
            } catch (IOException e) {
                response.setStatus(404);
            } finally {
                // Closing the buffered output also flushes it, so the last chunk reaches the
                // client here.
                try {
                    if (bis != null)
                        bis.close();
                    if (bos != null)
                        bos.close();
                } catch (IOException e) {
                    response.setStatus(404);
                }
            }
        }
        return;
    }



    /**
     * Proxied variant: the same workbook is Base64-encoded and sent as one full HTTP response
     * through ProxyStateManager.sendToContext, with transferId in X-Transfer-Id and "base64" in
     * the Encode header.
     */
    @Override
    public OperationResponse downloadFilterAddressFile(String transferId, ControlType controlType, JSONObject data,
         ChannelHandlerContext context){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }

        // getInt throws JSONException when filterId is missing or not numeric.
        Integer filterId = params.getInt("filterId");

        StationMacList macList = null;
        macList = getById(filterId);
        if (null != macList && isInSite(macList, SiteHolder.getThreadSite())) {
            String fileName = "MacFilter" + "_" + SiteHolder.getThreadSite() + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()).toString();
            //列表数据
            List<Map<String, Object>> list = toExportMaps(macList.getAddresseList());
            //字段标题
            String[] columnNames = {"Mac Address", "Description"};
            //对应字段名称
            String[] keys = {"mac_address", "description"};
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                //创建一个文档
                ExcelUtils.createWorkbook(list, keys, columnNames).write(os);

                byte[] content = os.toByteArray();
                byte[] encodeBytes = Base64.getEncoder().encode(content);
                ByteBuf byteBuf = Unpooled.wrappedBuffer(encodeBytes);
                HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, byteBuf);
                response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
                response.headers().set("X-Transfer-Id", transferId);
                response.headers().set("Encode", "base64");
                response.headers().set("Content-Disposition", "attachment;filename=" + new String((fileName + ".xls").getBytes(), "iso-8859-1"));
                // Content-Length is the encoded size, not the workbook size: 300 raw bytes become
                // 400 Base64 bytes.
                response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, encodeBytes.length);
                ProxyStateManager.sendToContext(context, response);
                return CommonResponses.SUCCESS;
            } catch (IOException e) {
                logger.warn(e.toString(), e);
            }
        }
        // Reached when filterId names no list of this site or an IOException was caught.
        return CommonResponses.FAILED;
    }


    @Override
    public OperationResponse checkMacFilterOverLimit(ControlType type,
        JSONObject data){
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        Integer debugid = params.getInt("filterId");
        Map<String, Object> map = new HashMap<>();

        // "data" is true once the stored count reaches MAX_MAC_ADDRESS_NUM, which is exactly when
        // editMacAddress would refuse one more add; filterId is not checked against the site.
        long counti= macAddressRepository.countByFilterId(debugid);
        // 为最大值时就是要溢出的
        if(counti >= CommonResponses.MAX_MAC_ADDRESS_NUM){
            map.put("data",true);
        }else {
            map.put("data",false);
        }
        return new OperationResponse(ResErrorCode.SUCCESS,map);
    }

    //------ private helper ------

    /**
     * whether the list is stored under the given site
     */
    private boolean isInSite(StationMacList list, String site) {
        // A list with no site never matches, and the comparison is exact, case included.
        return list != null && list.getSite() != null && list.getSite().equals(site);
    }

    /**
     * whether the stored address is an entry of the given list
     */
    private boolean belongsToList(MacAddress macAddress, Integer listId) {
        // An entry without an id cannot match. Otherwise the entry stored under its address in
        // listId must carry the same id, so an entry whose address lives in another list gives
        // false.
        if (macAddress == null || macAddress.getId() == null) {
            return false;
        }
        MacAddress stored = macAddressRepository.findByAddressAndFilterId(macAddress.getAddress(), listId);
        return stored != null && macAddress.getId().equals(stored.getId());
    }

    /**
     * parse MacAddress lines
     */
    private  List<MacAddress> parseMacAddresses(List<String[]> lines, Integer filterid) {
        // Returns null for null input or when any row throws, for example a row with only one cell
        // fails at cells[1]. Otherwise it yields one MacAddress per row whose first cell matches
        // six hex pairs joined by '-' or ':', such as aa:bb:cc:dd:ee:ff; a null second cell gives
        // an empty description.
        if (lines == null) {
            return null;
        }
        // 此处是按照是否mac地址来进行.
        Pattern p = Pattern
            .compile("([A-Fa-f0-9]{2}[-:]){5}[A-Fa-f0-9]{2}");
        // Parsed entries get only the thread's site; filterId and id are set later in
        // mergeAddresses.
        String site = SiteHolder.getThreadSite();
        List<MacAddress> macAddressList = new ArrayList<>();
        try {
            for (int i = 0; i < lines.size(); i++) {
                String[] cells = lines.get(i);
                MacAddress mac = new MacAddress();
                // 1{ mac address attribute begin }
                if (!"".equals(cells[0].trim())) {
                    // A malformed first cell is logged and the row skipped, which later makes the
                    // caller's line-count test reject the file.
                    if (!p.matcher(cells[0].trim()).matches()  ){
                        logger.error("Not a macaddress = " + cells[0].trim());
                        continue;
                    }
                    mac.setAddress(CommonUtils.toDashMac(cells[0].trim()));
                    if (cells[1] != null){
                        mac.setDescription(cells[1].trim());
                    } else{
                        mac.setDescription("");
                    }
                    mac.setSite(site);
                    macAddressList.add(mac);
                }
                // 1{ mac address attribute end }
            }
        } catch (Exception e) {
            logger.error("proc mac address failed!", e);
            e.printStackTrace();
            return null;
        }
        return macAddressList;
    }

    /**
     * Maps each entry to a row keyed "mac_address" and "description", the same keys passed to
     * createWorkbook; null input gives null.
     */
    private List<Map<String, Object>> toExportMaps(List<MacAddress> macAddressList)
    {
        if (macAddressList == null) {
            return null;
        }

        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map = null;

        for (int i = 0; i < macAddressList.size(); i++) {
            MacAddress macAddress = macAddressList.get(i);
            map = new HashMap<>();
            map.put("mac_address", macAddress.getAddress());
            map.put("description", macAddress.getDescription());
            list.add(map);
        }
        return list;
    }

    /**
     * merge imported addresses into the filter, updating descriptions of existing ones
     */
    private OperationResponse mergeAddresses(int filterId,List<MacAddress> macs) {
        // Merges parsed addresses into filterId's list under the site lock. Imported addresses
        // already in the list only update that entry's description, and new ones get ids and are
        // appended. Two limits apply: the raw import size first, then stored plus new after
        // duplicates are removed.
        if (CollectionUtils.isEmpty(macs)) {
            return CommonResponses.INVALID_PARAMS;
        }

        if (macs.size() > CommonResponses.MAX_MAC_ADDRESS_NUM) {
            logger.warn(
                "MAC addresses to be imported over limit.");
            return new OperationResponse(ResErrorCode.MAC_ADDRESS_IMPORT_OVER_LIMIT,
                Collections.singletonMap("data", "over"));
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.INVALID_SITE);
        }

        MacFilterConfig message;
        synchronized (LockRegistry.getSiteLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeSiteLock(site);
                return new OperationResponse(ResErrorCode.INVALID_SITE);
            }
            // 如果有,则说明ok
            StationMacList filter = stationMacListRepository.findOne(filterId);
            if (filter == null || !isInSite(filter, site)) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NOT_FOUND);
            }
            List<MacAddress> macAddressList = filter.getAddresseList();
            if (macAddressList == null) {
                macAddressList = new ArrayList<>();
            }

            // 转化为Map，这里如果有重复的条目，最终保留第一条。
            Map<String, MacAddress> mapNow = new HashMap<>(macs.size());
            // Keyed by normalised address; putIfAbsent keeps the first of repeated rows, so for
            // rows C with x and C with z the description x wins.
            for (MacAddress macAddress : macs) {
                macAddress.setFilterId(filterId);
                macAddress.setSite(site);
                //mac address format to standard one
                macAddress.setAddress(CommonUtils.toDashMac(macAddress.getAddress()));
                mapNow.putIfAbsent(macAddress.getAddress(), macAddress);
            }

            //去重
            for (MacAddress macAddress : macAddressList) {
                // A stored entry matched by address takes the imported description and leaves the
                // map, so only new addresses remain: stored A, B with import A, C updates A and
                // leaves C.
                MacAddress macToModify = mapNow.get(macAddress.getAddress());
                if (macToModify != null) {
                    macAddress.setDescription(macToModify.getDescription());
                    mapNow.remove(macToModify.getAddress());
                }
            }

            // 是否超出上限
            if ((macAddressList.size() + mapNow.size()) > CommonResponses.MAX_MAC_ADDRESS_NUM) {
                // The sum is compared with >, so reaching the limit exactly is allowed; on failure
                // nothing has been written yet.
                logger.warn(
                    "MAC addresses to be imported over limit.");
                return new OperationResponse(ResErrorCode.MAC_ADDRESS_IMPORT_OVER_LIMIT,
                    Collections.singletonMap("data", "over"));
            }

            // newMacs is a live view of the map values, so the ids set here are the ones
            // buildFilterConfig reads.
            Collection<MacAddress> newMacs = mapNow.values();
            for (MacAddress newMac : newMacs) {
                //获取主机地址mac的ID值
                Integer macId = mongoSequenceRepository.getSequenceStartNumber("macAddress");
                newMac.setId(macId);
                macAddressList.add(newMac);
            }
            // Saving the whole array writes the updated descriptions and the new entries together,
            // and the list then stores what save returned.
            filter.setAddresseList(CollectionUtil.toList(macAddressRepository.save(macAddressList)));
            stationMacListRepository.save(filter);
            SiteHolder.needRefreshGlobalSetting(SiteHolder.getThreadSite());
            // The message lists only new addresses; with none, buildFilterConfig gives null and no
            // record is sent, though description updates are already saved.
            message = buildFilterConfig(newMacs, filterId);
        }
        if (message != null){
            recordService.refreshRecord("macFilterList", message);
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * build an add-rule config for the newly imported addresses
     */
    private MacFilterConfig buildFilterConfig(Collection<MacAddress> addressesForAdds, int filterid){
        MacFilterConfig result = new MacFilterConfig();
        List<MacFilterRule> entries = new ArrayList<>();
        // The list is read again for its name after mergeAddresses has saved it; a missing list or
        // an empty collection gives null.
        StationMacList mac =  stationMacListRepository.findOne(filterid);
        if (null == mac) {
            logger.debug("ERROR: filter is not found with id," + filterid);
            return null;
        }
        if (CollectionUtils.isEmpty(addressesForAdds)) {
            return null;
        }
        for (MacAddress address: addressesForAdds) {
            // Each rule carries operation 1, the entry's id and address, and the list's id and
            // name.
            MacFilterRule entry = new MacFilterRule();
            entry.setOperation(1);
            entry.setRuleId(address.getId());
            entry.setMac(address.getAddress());
            entry.setListId(filterid);
            entry.setListName(mac.getName());
            entries.add(entry);

        }
        result.setRule(entries);
        return result;
    }
}
