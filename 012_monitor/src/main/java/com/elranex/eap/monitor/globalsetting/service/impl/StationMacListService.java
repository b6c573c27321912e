/*
 * Keeps per-site MAC filter lists (StationMacList) and their MAC address entries in MongoDB, and
 * serves them to JSON-parameter request handlers. Each list document embeds its addresses, and
 * each address is also saved as its own document that carries its list's id in filterId, so a
 * change writes to both places. Most changes take the per-site lock from LockRegistry, check again
 * that the site exists, update the documents, and build a MacFilterConfig with an action code: 1
 * when adding, 2 when deleting, 3 when renaming or changing. That config then goes to
 * recordService.refreshRecord after the lock is released. Uploads turn CSV or spreadsheet rows
 * into addresses and pass each one through editMacAddress. Downloads build a spreadsheet from a
 * list's addresses and send it either to a servlet response or as a base64 Netty HTTP response.
 * The current site always comes from the thread-bound value in SiteHolder.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.domain.eapsetting.MacFilterConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.globalsetting.model.MacAddressInfo;
import com.elranex.eap.monitor.globalsetting.model.MacFilterInfo;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.repo.MongoSequenceRepository;
import com.elranex.eap.monitor.globalsetting.repo.StationMacListRepository;
import com.elranex.eap.monitor.globalsetting.service.MacAddressService;
import com.elranex.eap.monitor.record.service.RecordService;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.csv.CsvReader;
import com.elranex.eap.util.excel.ExcelUtil;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.util.validation.BeanValidator;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Validator;

import net.sf.json.JSONObject;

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

/**
 * Registered under the bean name "StationMacListService". That is the same simple name as the
 * interface it implements, which is why the implements clause spells the interface out by its
 * fully qualified name.
 */
@Component("StationMacListService")
public class StationMacListService extends AbstractFilterService<StationMacList> implements com.elranex.eap.monitor.globalsetting.service.StationMacListService {

    /**
     * Holds the list documents. Each one embeds its addresses in addresseList, and the methods
     * below keep that embedded copy in step with the address collection.
     */
    @Autowired
    private StationMacListRepository stationMacListRepository;

    /**
     * Holds one document per MAC address, keyed by id and tied to its list through filterId.
     * Counts and duplicate checks for a list are run against this collection.
     */
    @Autowired
    private MacAddressRepository macAddressRepository;

    /**
     * Hands out integer ids from two named sequences: "stationmaclist" for new lists and
     * "macAddress" for new address entries.
     */
    @Autowired
    private MongoSequenceRepository mongoSequenceRepository;

    /**
     * Builds the MacFilterConfig for every change from an action code, a list id, optional address
     * ids and the previous state. deleteAll also uses it to flush pending config.
     */
    @Autowired
    private MessageObjectBuilder configBuilder;

    /**
     * Receives each built config under the key "macFilterList" once a change has been stored.
     */
    @Autowired
    private RecordService recordService;

    /**
     * Counts and pages the address grid in getGridMacFilterAddresses, using the Grid's filters and
     * its search on the "address" field.
     */
    @Autowired
    private MacAddressService stationMacAddressService;

    /**
     * Used directly where a repository method is not enough: the id-and-name projection in
     * getAllWithLazyLoad and the bulk SSID update in delMacList.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Queried inside each per-site lock to confirm the site still exists before anything is
     * written.
     */
    @Autowired
    private SiteRepository siteRepository;

    /**
     * Bean validator that BeanValidator.validate uses on MacAddressInfo objects decoded from
     * request params.
     */
    @Autowired
    private Validator validator;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Upper bound used only by the two upload paths, separate from
     * CommonResponses.MAX_MAC_ADDRESS_NUM used by single adds. For example, 49,990 stored plus 20
     * new rows gives 50,010, which is more than 50,000, so the upload is refused before any row is
     * saved.
     */
    private static final long maxAddressSize = 50000;


    /**
     * Like every getList overload here, returns null instead of an empty list when nothing
     * matches, so callers must check for null. This variant passes only the page, with no sort and
     * no filters.
     */
    public List<StationMacList> getList(QueryPage page) {
        List<StationMacList> list = stationMacListRepository.getByFilters(page, null, null, null);
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    /**
     * Adds a sort to the page; filters and search filters are passed as null.
     */
    public List<StationMacList> getList(QueryPage page, QuerySort sort) {
        List<StationMacList> list = stationMacListRepository.getByFilters(page, sort, null, null);
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    /**
     * Passes filters and search filters with no sort; returns null when nothing matches.
     */
    public List<StationMacList> getList(QueryPage page, List<QueryFilter> filters, List<QueryFilter> searchFilters) {

        List<StationMacList> list = stationMacListRepository.getByFilters(page, null, filters, searchFilters);
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    /**
     * Passes all four query parts straight to the repository; null on an empty result.
     */
    public List<StationMacList> getList(QueryPage page, QuerySort sort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<StationMacList> list = stationMacListRepository.getByFilters(page, sort, filters, searchFilters);
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }


    /**
     * Counts by calling the repository with no page and no sort and taking the size of what comes
     * back. A null or empty result counts as 0.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<StationMacList> list = stationMacListRepository.getByFilters(null, null, filters, searchFilters);
        if (list == null || list.isEmpty()) {
            return 0;
        } else {
            return list.size();
        }
    }

    /**
     * No site criterion is applied here, so the result is whatever findAll returns across every
     * site.
     */
    @Override
    public List<StationMacList> getAll() {
        return CollectionUtil.toList(stationMacListRepository.findAll());
    }

    /**
     * Flushes pending config first, then empties both the list collection and the address
     * collection. Returns true without checking anything.
     */
    @Override
    public boolean deleteAll() {
        configBuilder.flushPendingConfig();
        stationMacListRepository.deleteAll();
        macAddressRepository.deleteAll();
        return true;
    }

    /**
     * Returns null when no list has this id; the grid, delete and download handlers check for
     * that.
     */
    @Override
    public StationMacList getById(Integer id) {
        return stationMacListRepository.findOne(id);
    }


    /**
     * An empty name is rejected before the site is checked. Under the site lock the method
     * confirms the site exists, enforces the per-site list limit and per-site name uniqueness,
     * then saves the new list with a sequence id and an empty address list. After the lock it
     * reads the list back by name to get its id, records an action-1 config, and returns the id
     * under "id", which saveStationMacList reads.
     */
    @Override
    public OperationResponse addMacListName(String name) {

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        // The existence check, limit check, name check and save all run inside one synchronized
        // block on the site's lock, so concurrent calls for the same site through this lock cannot
        // both pass the checks before either one saves.
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                // The site is gone, so its lock entry is removed from the registry before the
                // method returns.
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            long allMacListCount = stationMacListRepository.countBySite(site);
            // The check is >=. With the limit at N and N lists already stored, the request that
            // would create list N+1 is refused.
            if (allMacListCount >= CommonResponses.MAX_MAC_FILTER_NUM) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NUM_LIMIT);
            }

            if (stationMacListRepository.findByNameAndSite(name, site) != null) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NAME_EXIST, String.format("MAC List %s is already existed.",
                        name), null);
            }

            SiteHolder.setThreadSite(site);

            StationMacList stationMacList = new StationMacList();
            stationMacList.setName(name);
            stationMacList.setSite(site);
            // The id comes from the "stationmaclist" sequence, not from Mongo, so later lookups by
            // id use this integer.
            stationMacList.setId(mongoSequenceRepository.getSequenceStartNumber("stationmaclist"));
            //集合初始化为空集合
            stationMacList.setAddresseList(new ArrayList<MacAddress>());
            stationMacListRepository.save(stationMacList);
        }

        // Reads the list again by name after the lock is released. If it cannot be found (for
        // example, deleted in the meantime) the call returns OPERATION_FAILED and no config is
        // recorded.
        StationMacList macList = stationMacListRepository.findByNameAndSite(name, site);
        if (macList == null) {
            return new OperationResponse(ResErrorCode.OPERATION_FAILED);
        }

        // Action 1 with the new list's id, and no address ids or previous state, because the list
        // starts out empty.
        MacFilterConfig config = configBuilder.buildMacFilterConfig(1, macList.getId(), null, null);
        recordService.refreshRecord("macFilterList", config);

        // The id goes in a map under "id"; saveStationMacList reads exactly this key and expects
        // an Integer.
        Map<String, Object> data = new HashMap<>();
        data.put("id", macList.getId());
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Only a null name is rejected here. Length and emptiness are checked by modifyMacFilterGroup.
     * Renaming a list to its current name passes, because the name lookup finds the same id. The
     * old name and id are copied out before the change so the action-3 config can describe the
     * list as it was.
     */
    @Override
    public OperationResponse editMacListName(Integer id, String name){
        if (id == null || name == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        // Created outside the synchronized block so the snapshot of the old name is still
        // available when the config is built after the lock is released.
        StationMacList updatedMacList = new StationMacList();
        synchronized(LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            StationMacList stationMacList = stationMacListRepository.findOne(id);
            if (stationMacList == null) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NOT_EXIST);
            }

            //如果新修改的名字在数据库已经存在，且不是当前修改字段，则重命名失败
            StationMacList macList = stationMacListRepository.findByNameAndSite(name, site);
            // A name held by another list in the same site blocks the rename. For example,
            // renaming list 5 to "Guests" fails when list 7 is called "Guests", but succeeds when
            // list 5 already has that name.
            if (macList != null && !id.equals(macList.getId())) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_RENAME_CONFLICT, String.format(
                        "MAC List with name %s is alrealy existed, can not rename.", name), null);
            }

            SiteHolder.setThreadSite(site);

            // The old name is copied before setName below overwrites it on the stored object.
            updatedMacList.setName(stationMacList.getName());
            updatedMacList.setId(stationMacList.getId());

            stationMacList.setName(name);
            stationMacListRepository.save(stationMacList);
        }

        // Action 3 passes the snapshot with the old name as the previous state, while the new name
        // is already saved.
        MacFilterConfig config = configBuilder.buildMacFilterConfig(3, id, null, updatedMacList);
        recordService.refreshRecord("macFilterList", config);
        return CommonResponses.SUCCESS;
    }

    /**
     * A missing list returns MAC_FILTER_DELETE_FAILED rather than MAC_FILTER_NOT_EXIST. Inside the
     * lock it deletes the list's address documents, then the list, then unlinks every SSID in the
     * site that pointed at it.
     */
    @Override
    public OperationResponse delMacList(Integer id) {
        if (id == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        MacFilterConfig config;
        synchronized(LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            StationMacList stationMacList = stationMacListRepository.findOne(id);
            if (stationMacList == null) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_DELETE_FAILED);
            }

            List<MacAddress> addresseList = stationMacList.getAddresseList();

            // The config is built while the list and its embedded addresses are still in hand,
            // before anything is deleted.
            config = configBuilder.buildMacFilterConfig(2, id, null, stationMacList);

            // Each embedded address is removed from the separate address collection one at a time.
            // A null embedded list skips this step.
            if (addresseList != null) {
                for(MacAddress address:addresseList){
                    macAddressRepository.delete(address);
                }
            }

            SiteHolder.setThreadSite(SiteHolder.getThreadSite());
            stationMacListRepository.delete(id);

            //unlink Ssid
            Query query = new Query();
            // Matches SSIDs of this site whose macFilterId equals the deleted list's id.
            query.addCriteria(Criteria.where("site").is(site))
                    .addCriteria(Criteria.where("macFilterId").is(id));
            Update update = new Update();
            // Clears the link and turns filtering off, so no SSID in the site keeps pointing at a
            // list that no longer exists.
            update.set("macFilterId", null).set("filteringAction", false);
            mongoTemplate.updateMulti(query, update, Ssid.class);
        }

        //refresh record
        recordService.refreshRecord("macFilterList", config);
        return CommonResponses.SUCCESS;

    }
    /**
     * Adds an address when toBeUpdatedAddr has no id and updates one when it has an id. The method
     * is synchronized on the service and also takes the per-site lock. The address is normalised
     * with toDashMac before any lookup. Updates that keep the same address only touch the
     * description and return without recording a config. Updates that change the address record an
     * action-3 config with the stored record as the previous state.
     */
    @Override
    public synchronized OperationResponse editMacAddress(Integer listId, MacAddress toBeUpdatedAddr) {
        if (listId == null || toBeUpdatedAddr == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        List<Integer> ids = new ArrayList<>();
        // Defaults to 3 (update) and switches to 1 only on the add path.
        Integer action = 3;

        String site = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }

        List<MacAddress> macs = null;
        MacFilterConfig config;
        MacAddress updatedAddr = null;
        synchronized (LockRegistry.getLock(site)) {
            if (siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn't exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            StationMacList macList = stationMacListRepository.findOne(listId);
            MacAddress macAddress;
            long countNum;
            Integer id;
            if (macList == null) {
                return new OperationResponse(ResErrorCode.MAC_FILTER_NOT_EXIST);
            } else {
                macs = macList.getAddresseList();
                if (macs == null) {
                    macs = new ArrayList();
                }

                SiteHolder.setThreadSite(SiteHolder.getThreadSite());
                // Normalised before the lookups so the same address written with colons or with
                // dashes is found as one entry.
                toBeUpdatedAddr.setAddress(CommonUtils.toDashMac(toBeUpdatedAddr.getAddress()));
                // A null id selects the add path. saveStationMacList clears ids, and
                // addMacFilterAddress builds a new MacAddress, so that both come through here.
                if (toBeUpdatedAddr.getId() == null) {
                    countNum = macAddressRepository.countByFilterId(listId);
                    // Same >= rule as the list limit: with MAX_MAC_ADDRESS_NUM entries already
                    // stored in this list, the next add is refused.
                    if (countNum >= CommonResponses.MAX_MAC_ADDRESS_NUM) {
                        return new OperationResponse(ResErrorCode.MAC_ADDRESS_NUM_LIMIT);
                    }

                    // Duplicates are checked within this list only, by filterId, so the same
                    // address may appear in other lists.
                    macAddress = macAddressRepository.findByAddressAndFilterId(toBeUpdatedAddr.getAddress(), listId);
                    if (macAddress != null) {
                        return new OperationResponse(ResErrorCode.MAC_ADDRESS_EXIST);
                    } else {
                        id = mongoSequenceRepository.getSequenceStartNumber("macAddress");
                        toBeUpdatedAddr.setId(id);
                        toBeUpdatedAddr.setSite(SiteHolder.getThreadSite());
                        toBeUpdatedAddr.setFilterId(listId);
                        macAddressRepository.save(toBeUpdatedAddr);
                        // The new entry is appended to the embedded list and the list is saved, so
                        // the embedded copy matches the address collection.
                        macs.add(toBeUpdatedAddr);
                        macList.setAddresseList(macs);
                        stationMacListRepository.save(macList);
                        action = 1;
                        ids.add(id);
                    }
                } else {
                    // Looks up the new address value within this list to tell whether the address
                    // itself is changing.
                    macAddress = macAddressRepository.findByAddressAndFilterId(toBeUpdatedAddr.getAddress(), listId);
                    if (macAddress != null) {
                        // Compares int values, not Integer references, since two boxed ids equal
                        // to 1000 can be different objects. A match on a different id means the
                        // new value would duplicate another entry.
                        if (macAddress.getId().intValue() != toBeUpdatedAddr.getId().intValue()) {
                            return new OperationResponse(ResErrorCode.MAC_ADDRESS_EXIST, String.format(
                                    "MAC address %s is already existed in %s",
                                    toBeUpdatedAddr.getAddress(), macList.getName()), null);
                        }

                        // Same address and same id, so only the description can differ. With no
                        // stored description, the update is saved when the incoming one is
                        // non-null. Either way it returns SUCCESS without building a config or
                        // refreshing the record.
                        if (macAddress.getDescription() == null) {
                            if (toBeUpdatedAddr.getDescription() != null) {
                                macAddressRepository.save(toBeUpdatedAddr);
                            }
                            return CommonResponses.SUCCESS;
                        }
                        // With a stored description, the update is saved when the incoming one
                        // differs; a null incoming description also counts as different. For
                        // example, stored "lab" and incoming "lab" saves nothing, while incoming
                        // "office" is saved.
                        if (macAddress.getDescription() != null) {
                            if (!macAddress.getDescription().equals(toBeUpdatedAddr.getDescription())) {
                                macAddressRepository.save(toBeUpdatedAddr);
                            }
                            return CommonResponses.SUCCESS;
                        }
                        return CommonResponses.SUCCESS;
                    }

                    // The address value is changing. The stored record is loaded by id and tagged
                    // with the list name through setNameForold, so it can serve as the previous
                    // state in the config.
                    updatedAddr = macAddressRepository.findOne(toBeUpdatedAddr.getId());
                    assert(updatedAddr != null);
                    updatedAddr.setNameForold(macList.getName());
                    // Saves the incoming object, which carries the same id, over the stored
                    // document.
                    macAddressRepository.save(toBeUpdatedAddr);
                    ids.add(toBeUpdatedAddr.getId());
                }

                // This check comes after the saves above, so a null config returns
                // MAC_FILTER_CONFIG_FAILED while the stored changes remain.
                config = configBuilder.buildMacFilterConfig(action, listId, ids, updatedAddr);
                if (config == null) {
                    return new OperationResponse(ResErrorCode.MAC_FILTER_CONFIG_FAILED);
                }
            }
        }

        // The record is refreshed after the site lock is released.
        recordService.refreshRecord("macFilterList", config);

        return CommonResponses.SUCCESS;
    }

    /**
     * Loads the list before the site check, then, inside the lock, loads the address by macId.
     * Both must exist or the call returns MAC_ADDRESS_DELETE_FAILED. The action-2 config is built
     * before anything is removed. It names the single address id and carries the address, tagged
     * with the list's name, as the previous state.
     */
    @Override
    public OperationResponse delMacAddress(Integer listId, Integer macId) {
        if (listId == null || macId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        List<Integer> addressIds;
        MacFilterConfig config;
        SiteHolder.setThreadSite(SiteHolder.getThreadSite());
        StationMacList stationMacList = stationMacListRepository.findOne(listId);
        String site = SiteHolder.getThreadSite();
        if(StringUtil.isEmpty(site)) {
            logger.warn("Invalid site.");
            return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
        }
        synchronized(LockRegistry.getLock(site)) {
            if(siteRepository.findBySiteName(site) == null) {
                logger.warn("Site {} doesn\'t exist.", site);
                LockRegistry.removeLock(site);
                return new OperationResponse(ResErrorCode.SITE_NOT_EXIST);
            }

            MacAddress updatedMacAddr = macAddressRepository.findOne(macId);
            if (stationMacList != null && updatedMacAddr != null) {
                addressIds = new ArrayList<>();
                addressIds.add(macId);
                updatedMacAddr.setNameForold(stationMacList.getName());
                config = configBuilder.buildMacFilterConfig(2, listId, addressIds, updatedMacAddr);
                List<MacAddress> addressList = stationMacList.getAddresseList();
                // List.remove finds the embedded entry using MacAddress.equals. If no element is
                // equal, the embedded list is left unchanged while the address document is still
                // deleted below.
                addressList.remove(updatedMacAddr);
                macAddressRepository.delete(macId);
                stationMacList.setAddresseList(addressList);
                stationMacListRepository.save(stationMacList);
            } else {
                return new OperationResponse(ResErrorCode.MAC_ADDRESS_DELETE_FAILED);

            }
        }
        recordService.refreshRecord("macFilterList", config);
        return CommonResponses.SUCCESS;
    }

    /**
     * Returns null when no address has this id; modifyMacFilterAddress turns that into
     * MAC_ADDRESS_NOT_EXIST.
     */
    @Override
    public MacAddress getMacAddressById(Integer id) {
        return macAddressRepository.findOne(id);
    }


    /**
     * Creates the list through addMacListName, so its checks and record refresh apply, then adds
     * each supplied address through editMacAddress. The results of the individual adds are not
     * checked: an address refused as a duplicate or over the limit is left out while the call
     * still returns SUCCESS.
     */
    @Override
    public OperationResponse saveStationMacList(StationMacList stationMacList) {
        if (stationMacList == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        } else {
            OperationResponse operationResponse = addMacListName(stationMacList.getName());
            if (!operationResponse.success()) {
                return operationResponse;
            }
            Object result = operationResponse.getResult();
            // Reads the new list's id from the result map that addMacListName returns. If the map
            // or the Integer id is missing, no addresses are added.
            if (result != null && (result instanceof Map)) {
                Map resultMap = (Map) result;
                Object idObj = resultMap.get("id");
                if (idObj != null && (idObj instanceof Integer)) {
                    Integer macListId = (Integer) idObj;
                    List<MacAddress> macAddressList = stationMacList.getAddresseList();
                    if (!CollectionUtils.isEmpty(macAddressList)) {
                        for (MacAddress macAddress : macAddressList) {
                            // clear the id so that the address is added as a new entry
                            macAddress.setId(null);
                            editMacAddress(macListId, macAddress);
                        }
                    }
                }
            }

            return CommonResponses.SUCCESS;
        }
    }

    /**
     * Imports lists directly through the repositories, with no site lock, no name or duplicate
     * checks and no config refresh. A null batch returns SUCCESS_RESULT. Each item becomes a new
     * list with a fresh sequence id and the thread's site, and each of its addresses gets a fresh
     * id, the new list's filterId and the site, is saved on its own, and is embedded in the list.
     */
    @Override
    public OperationResult saveBatchSationMacList(List<StationMacList> stationMacListBatch) {
        if (stationMacListBatch == null) {
            return CommonResponses.SUCCESS_RESULT;
        } else {
            // Only logs, at debug level, when the batch is larger than MAX_MAC_FILTER_NUM.
            if (stationMacListBatch.size() > CommonResponses.MAX_MAC_FILTER_NUM) {
                logger.debug(String.format("Number of MAC filters is out of range %d. Others will be skipped.", CommonResponses.MAX_MAC_FILTER_NUM));
            }

            SiteHolder.setThreadSite(SiteHolder.getThreadSite());
            List<Integer> ids = new ArrayList<>();
            Iterator batchIterator = stationMacListBatch.iterator();

            // The outer loop body runs once: the inner loop consumes the whole batch, and the
            // return follows it.
            while (true) {
                while (batchIterator.hasNext()) {
                    StationMacList stationMacListBatchItem = (StationMacList) batchIterator.next();
                    StationMacList stationMacList = new StationMacList();
                    Integer stationMacListId = mongoSequenceRepository.getSequenceStartNumber("stationmaclist");
                    stationMacList.setName(stationMacListBatchItem.getName());
                    stationMacList.setId(stationMacListId);
                    // The list is built fresh rather than taken from the batch item, so its site
                    // is filled in from the thread whenever the new object has none.
                    if (stationMacList.getSite() == null) {
                        stationMacList.setSite(SiteHolder.getThreadSite());
                    }

                    List<MacAddress> macAddresseList = new ArrayList();
                    List<MacAddress> addresseListBatch = stationMacListBatchItem.getAddresseList();
                    // An item without addresses is still saved, with an empty embedded list.
                    if (addresseListBatch == null) {
                        stationMacList.setAddresseList(macAddresseList);
                        stationMacListRepository.save(stationMacList);
                    } else {
                        // Like the batch-size check, this only logs when an item has more than
                        // MAX_MAC_ADDRESS_NUM addresses.
                        if (addresseListBatch.size() > CommonResponses.MAX_MAC_ADDRESS_NUM) {
                            logger.debug(String.format("Number of MAC address of MAC filter %s is out of range %d. Others will be skipped.", stationMacListBatchItem.getName(), CommonResponses.MAX_MAC_ADDRESS_NUM));
                        }

                        Iterator addressListBatchIterator = addresseListBatch.iterator();

                        while (addressListBatchIterator.hasNext()) {
                            MacAddress addressListBatchItem = (MacAddress) addressListBatchIterator.next();
                            Integer addressId = mongoSequenceRepository.getSequenceStartNumber("macAddress");
                            ids.add(addressId);
                            addressListBatchItem.setId(addressId);
                            addressListBatchItem.setFilterId(stationMacListId);
                            addressListBatchItem.setSite(SiteHolder.getThreadSite());
                            macAddressRepository.save(addressListBatchItem);
                            macAddresseList.add(addressListBatchItem);
                        }

                        stationMacList.setAddresseList(macAddresseList);
                        stationMacListRepository.save(stationMacList);
                    }
                }

                return CommonResponses.SUCCESS_RESULT;
            }
        }
    }

    /**
     * Removes every list of the thread's site. Each list's embedded addresses are deleted from the
     * address collection first, then the list itself. SSID links and records are not touched here.
     */
    @Override
    public void deleteBySite() {
        String site = SiteHolder.getThreadSite();
        List<StationMacList> macLists = this.stationMacListRepository.findBySiteOrderByIdAsc(site);
        if (!CollectionUtils.isEmpty(macLists)) {
            Iterator macListIterator = macLists.iterator();

            while (macListIterator.hasNext()) {
                StationMacList list = (StationMacList) macListIterator.next();
                if (list.getAddresseList() != null) {
                    macAddressRepository.delete(list.getAddresseList());
                }

                stationMacListRepository.delete(list);
            }
        }

    }

    /**
     * Loads only the id and name fields, sorted by id in Spring Data's default direction
     * (ascending) and limited to the thread's site. The embedded addresses are not loaded, so
     * callers get lists without addresses.
     */
    @Override
    public List<StationMacList> getAllWithLazyLoad() {
        Query query = new Query();
        query.fields().include("id").include("name");
        query.with(new Sort(Sort.DEFAULT_DIRECTION, "id"));
        query.addCriteria(Criteria.where("site").is(SiteHolder.getThreadSite()));
        return this.mongoTemplate.find(query, StationMacList.class);
    }

    /**
     * Returns full documents, embedded addresses included, in ascending id order.
     */
    @Override
    public List<StationMacList> getAllBySite(String site) {
        return stationMacListRepository.findBySiteOrderByIdAsc(site);
    }

    /**
     * Decodes "params" into QueryData and defaults the sort to "id". It builds a Grid, sets the
     * total from count with the grid's filters, and fetches the page with getList(grid). Embedded
     * addresses are cleared on each returned list, so the response carries only list metadata.
     * When nothing matches, the grid is returned with its total and no data.
     */
    @Override
    public OperationResponse getGridMacFilterGroups(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            this.logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            QueryData qp = (QueryData) JSONObject.toBean(params, QueryData.class);
            if (qp == null) {
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
            } else {
                if (StringUtil.isEmpty(qp.getSortName())) {
                    qp.setSortName("id");
                }

                Grid grid = new Grid(qp);
                grid.initFilters(qp.getFilters());
                long total = this.count(grid.getFilters(), grid.getSearchFilters());
                grid.setTotalRows(total);
                List<StationMacList> list = this.getList(grid);
                if (list != null && !list.isEmpty()) {
                    List<StationMacList> data = new ArrayList();
                    Iterator itr = list.iterator();

                    while (itr.hasNext()) {
                        StationMacList macList = (StationMacList) itr.next();
                        macList.setAddresseList(null);
                        data.add(macList);
                    }

                    grid.setData(data);
                    return new OperationResponse(ResErrorCode.SUCCESS, grid);
                } else {
                    return new OperationResponse(ResErrorCode.SUCCESS, grid);
                }
            }
        }
    }

    @Override
    public OperationResponse addMacFilterGroup(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            String groupName = params.optString("name");
            // json-lib's optString returns an empty string for a missing key, so a missing name
            // fails the emptiness check. Names must be 1 to 32 characters.
            return !StringUtil.isEmpty(groupName) && IpValidator.checkLength(groupName, 1, 32) ? addMacListName(groupName)
                    : new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
    }

    @Override
    public OperationResponse modifyMacFilterGroup(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            // getInt throws a JSONException when "id" is missing or not numeric; this method does
            // not turn that into INVALID_PARAMETER.
            Integer id = params.getInt("id");
            String groupName = params.optString("name");
            return !StringUtil.isEmpty(groupName) && IpValidator.checkLength(groupName, 1, 32) ? editMacListName(id, groupName) : new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
    }

    @Override
    public OperationResponse deleteMacFilterGroup(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            Integer id = params.getInt("id");
            // Passes the id straight to delMacList, which does its own null, site and existence
            // checks.
            return delMacList(id);
        }
    }

    /**
     * Lists one filter list's addresses as a paged grid with a search on the address field. A
     * missing or unreadable filterId, or an unknown list, returns SUCCESS with an empty grid. Each
     * row gets a running index that continues across pages.
     */
    @Override
    public OperationResponse getGridMacFilterAddresses(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            this.logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            Integer filterId;
            QueryData qp = (QueryData) JSONObject.toBean(params, QueryData.class);
            Grid grid = new Grid(qp);

            try {
                // The catch covers a null filters map, a missing "filterId" (a null value throws
                // on toString) and a non-numeric value. All of these end in an empty successful
                // grid.
                filterId = Integer.parseInt(qp.getFilters().get("filterId").toString());
            } catch (Exception e) {
                return new OperationResponse(ResErrorCode.SUCCESS, grid);
            }

            // Writes the parsed Integer back in place of the raw value, so the filter value has
            // the same type as the Integer filterId saved on each address.
            qp.getFilters().put("filterId", filterId);
            grid.initFilters(qp.getFilters());
            grid.initSearch(qp.getSearchKey(), new String[]{"address"});
            long total = this.stationMacAddressService.count(grid);
            StationMacList macFilter = this.getById(filterId);
            if (macFilter == null) {
                return new OperationResponse(ResErrorCode.SUCCESS, grid);
            } else {
                grid.setTotalRows(total);
                List<MacAddress> macList = this.stationMacAddressService.getList(grid);
                if (macList == null) {
                    return new OperationResponse(ResErrorCode.SUCCESS, grid);
                } else {
                    List<MacAddressInfo> macAddressInfos = new ArrayList();
                    // Offset of the first row on this page. For page 3 with 20 rows per page,
                    // start is 40, so the first row gets index 41.
                    int start = (qp.getCurrentPage() - 1) * qp.getCurrentPageSize();

                    for (int i = 0; i < macList.size(); ++i) {
                        MacAddress macAddress = macList.get(i);
                        MacAddressInfo info = new MacAddressInfo();
                        info.setIndex(i + 1 + start);
                        info.setAddress(macAddress.getAddress());
                        info.setDescription(macAddress.getDescription());
                        info.setFilterId(filterId);
                        info.setFilterName(macFilter.getName());
                        info.setAddressId(macAddress.getId());
                        macAddressInfos.add(info);
                    }

                    grid.setData(macAddressInfos);
                    return new OperationResponse(ResErrorCode.SUCCESS, grid);
                }
            }
        }
    }

    /**
     * Builds a MacAddress without an id from the validated request, so editMacAddress takes its
     * add path into the given filter list.
     */
    @Override
    public OperationResponse addMacFilterAddress(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            MacAddressInfo macAddressInfo = (MacAddressInfo) JSONObject.toBean(params, MacAddressInfo.class);
            OperationResponse res = BeanValidator.validate(this.validator, macAddressInfo);
            if (!res.success()) {
                return res;
            } else {
                Integer filterId = macAddressInfo.getFilterId();
                MacAddress addAddress = new MacAddress();
                addAddress.setAddress(macAddressInfo.getAddress());
                addAddress.setDescription(macAddressInfo.getDescription());
                return editMacAddress(filterId, addAddress);
            }
        }
    }

    /**
     * Loads the stored address by addressId and overwrites its address and description. Because it
     * keeps its id, editMacAddress takes the update path, using the filterId from the request as
     * the list.
     */
    @Override
    public OperationResponse modifyMacFilterAddress(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            this.logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            MacAddressInfo macAddressInfo = (MacAddressInfo) JSONObject.toBean(params, MacAddressInfo.class);
            OperationResponse res = BeanValidator.validate(this.validator, macAddressInfo);
            if (!res.success()) {
                return res;
            } else {
                Integer filterId = macAddressInfo.getFilterId();
                MacAddress macAddress = this.getMacAddressById(macAddressInfo.getAddressId());
                if (macAddress == null) {
                    return new OperationResponse(ResErrorCode.MAC_ADDRESS_NOT_EXIST);
                } else {
                    macAddress.setAddress(macAddressInfo.getAddress());
                    macAddress.setDescription(macAddressInfo.getDescription());
                    return this.editMacAddress(filterId, macAddress);
                }
            }
        }
    }

    /**
     * Checks the list exists before calling delMacAddress, which checks the list and the address
     * again inside the site lock.
     */
    @Override
    public OperationResponse deleteMacFilterAddress(ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            MacAddressInfo macAddressInfo = (MacAddressInfo) JSONObject.toBean(params, MacAddressInfo.class);
            OperationResponse res = BeanValidator.validate(this.validator, macAddressInfo);
            if (!res.success()) {
                return res;
            } else {
                StationMacList macList = this.getById(macAddressInfo.getFilterId());
                if (macList == null) {
                    return new OperationResponse(ResErrorCode.MAC_ADDRESS_DELETE_FAILED);
                } else {
                    return delMacAddress(macAddressInfo.getFilterId(), macAddressInfo.getAddressId());
                }
            }
        }
    }

    /**
     * Builds id-and-name pairs from the lazily loaded lists of the thread's site. When there are
     * no lists, "data" is an empty list.
     */
    @Override
    public OperationResponse getMacFilterGroupList(ControlType controlType, JSONObject paramsJson) {
        List<MacFilterInfo> macFilterInfos = new ArrayList();
        List<StationMacList> macLists = getAllWithLazyLoad();
        Map<String, Object> resultData = new HashMap();
        if (macLists != null) {
            Iterator macListIterator = macLists.iterator();

            while (macListIterator.hasNext()) {
                StationMacList macList = (StationMacList) macListIterator.next();
                MacFilterInfo filterInfo = new MacFilterInfo();
                filterInfo.setId(macList.getId());
                filterInfo.setName(macList.getName());
                macFilterInfos.add(filterInfo);
            }
        }

        resultData.put("data", macFilterInfos);
        return new OperationResponse(ResErrorCode.SUCCESS, resultData);
    }

    /**
     * Requires a multipart request with a part named "file". A ".csv" extension is read as CSV,
     * and any other extension goes to the spreadsheet reader. Rows become addresses in
     * parseAddressFile, are checked against the 50,000 bound, and are each sent through
     * editMacAddress.
     */
    @Override
    public OperationResponse uploadFilterAddressFile(HttpServletRequest req, HttpServletResponse res,
                                                     ControlType controlType, JSONObject paramsJson) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            Integer filterId = params.getInt("filterId");
            // The cast fails with a ClassCastException if the request is not multipart.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) req;
            List<String[]> rowList = null;
            MultipartFile multipartFile = multipartRequest.getFile("file");
            if (multipartFile.isEmpty()) {
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
            } else {
                try {
                    InputStream in = multipartFile.getInputStream();
                    String fileName = multipartFile.getOriginalFilename();
                    // A file name without a dot makes lastIndexOf return -1, and substring(-1)
                    // throws. The catch turns that into UPLOAD_FILE_PROC_FAILED. The ".csv" match
                    // is case-sensitive.
                    String fileType = fileName.substring(fileName.lastIndexOf("."));
                    if (fileType.equals(".csv")) {
                        rowList = CsvReader.read(in);
                    } else {
                        rowList = (new ExcelUtil()).readRows(in, multipartFile.getOriginalFilename(), 2);
                    }

                    in.close();
                } catch (Exception e) {
                    this.logger.warn(e.toString(), e);
                    this.logger.error("Proc upload file failed!");
                    return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROC_FAILED);
                }

                List<MacAddress> macAddresses = this.parseAddressFile(rowList, filterId);
                if (macAddresses == null) {
                    return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROC_FAILED);
                } else if (macAddresses.size() < rowList.size()) {
                    return new OperationResponse(ResErrorCode.UPLOAD_FILE_INVALID_MAC);
                } else if (!CollectionUtils.isEmpty(macAddresses)) {
                    int repeatNum = 0;
                    Iterator addressIterator = macAddresses.iterator();

                    while (addressIterator.hasNext()) {
                        MacAddress macAddress = (MacAddress) addressIterator.next();
                        // A non-null id was copied from an address already in this list, so that
                        // row will update rather than add.
                        if (macAddress.getId() != null) {
                            ++repeatNum;
                        }
                    }

                    // Only new rows count toward the bound. For example, 100 rows with 30 already
                    // stored and 49,950 entries in the list gives 70 + 49,950 = 50,020, which
                    // exceeds 50,000.
                    if (macAddresses.size() - (long) repeatNum + macAddressRepository.countByFilterId(filterId) > maxAddressSize) {
                        Map<String, Object> msgData = new HashMap();
                        msgData.put("data", "over");
                        return new OperationResponse(ResErrorCode.UPLOAD_MAC_NUM_OVER_LIMIT, msgData);
                    } else {
                        addressIterator = macAddresses.iterator();

                        while (addressIterator.hasNext()) {
                            MacAddress macAddress = (MacAddress) addressIterator.next();
                            // Each row goes through editMacAddress on its own, taking the lock and
                            // refreshing the record per row. A failure other than
                            // MAC_ADDRESS_EXIST, such as MAC_ADDRESS_NUM_LIMIT, stops the loop,
                            // and rows already handled stay saved.
                            OperationResponse editResponse = editMacAddress(filterId, macAddress);
                            // A row repeated in the file is already in the list, so it is not a failure.
                            if (!editResponse.success() && editResponse.getErrorCode() != ResErrorCode.MAC_ADDRESS_EXIST.getErrCode()) {
                                return editResponse;
                            }
                        }

                        return new OperationResponse(ResErrorCode.SUCCESS, "Success", null);
                    }
                } else {
                    this.logger.error("Empty Mac address file.");
                    return new OperationResponse(ResErrorCode.UPLOAD_FILE_NO_MAC);
                }
            }
        }
    }

    /**
     * Same pipeline as the multipart variant, but the file arrives as a byte array with its name.
     * An empty array returns UPLOAD_FILE_EMPTY before the filterId is read.
     */
    @Override
    public OperationResponse uploadFilterAddressFile(ControlType controlType, JSONObject paramsJson, String fileName,
                                                     byte[] data) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else if (data.length <= 0) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
        } else {
            Integer filterId = params.getInt("filterId");
            List<String[]> rowList = null;

            try {
                // As in the multipart variant, a name without a dot throws here and ends as
                // UPLOAD_FILE_PROC_FAILED.
                String fileType = fileName.substring(fileName.lastIndexOf("."));
                if (fileType.equals(".csv")) {
                    rowList = CsvReader.read(new ByteArrayInputStream(data));
                } else {
                    rowList = (new ExcelUtil()).readRows(new ByteArrayInputStream(data), fileName, 2);
                }
            } catch (Exception e) {
                this.logger.warn(e.toString(), e);
                this.logger.error("Proc upload file failed!");
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROC_FAILED);
            }

            List<MacAddress> macAddresses = this.parseAddressFile(rowList, filterId);
            if (macAddresses == null) {
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROC_FAILED);
            } else if (macAddresses.size() < rowList.size()) {
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_INVALID_MAC);
            } else if (!CollectionUtils.isEmpty(macAddresses)) {
                int repeatNum = 0;
                Iterator addressIterator = macAddresses.iterator();

                while (addressIterator.hasNext()) {
                    MacAddress macAddress = (MacAddress) addressIterator.next();
                    if (macAddress.getId() != null) {
                        ++repeatNum;
                    }
                }

                // Same bound as the multipart variant: new rows plus the stored count must not
                // exceed 50,000.
                if ((long) macAddresses.size() - (long) repeatNum + this.macAddressRepository.countByFilterId(filterId) > maxAddressSize) {
                    Map<String, Object> msgData = new HashMap();
                    msgData.put("data", "over");
                    return new OperationResponse(ResErrorCode.UPLOAD_MAC_NUM_OVER_LIMIT, msgData);
                } else {
                    addressIterator = macAddresses.iterator();

                    while (addressIterator.hasNext()) {
                        MacAddress macAddress = (MacAddress) addressIterator.next();
                        OperationResponse editResponse = editMacAddress(filterId, macAddress);
                        // A row repeated in the file is already in the list, so it is not a failure.
                        if (!editResponse.success() && editResponse.getErrorCode() != ResErrorCode.MAC_ADDRESS_EXIST.getErrCode()) {
                            return editResponse;
                        }
                    }

                    return new OperationResponse(ResErrorCode.SUCCESS, "Success", null);
                }
            } else {
                this.logger.error("Empty Mac address file.");
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_NO_MAC);
            }
        }
    }

    /**
     * Writes the list's addresses as a spreadsheet attachment named "MacFilter_", then the site,
     * then the time as yyyy-MM-dd-HH-mm, with ".xls" added. Missing params set status 404. An
     * unknown filterId writes nothing and sets no status.
     */
    @Override
    public void downloadFilterAddressFile(HttpServletResponse res, ControlType controlType, JSONObject paramsJson) {
        JSONObject paramsJson1 = paramsJson.optJSONObject("params");
        if (paramsJson1 == null) {
            logger.warn("Invalid request, params is null.");
            res.setStatus(404);
        } else {
            Integer filterId = paramsJson1.getInt("filterId");
            InputStream inputStream = null;
            String fileName = null;
            StationMacList macFilter = this.getById(filterId);
            if (null != macFilter) {
                fileName = ("MacFilter_" + SiteHolder.getThreadSite() + "_").concat(
                        (new SimpleDateFormat("yyyy-MM-dd-HH-mm")).format(new Date()).toString());
                List<Map<String, Object>> maps = this.toRowMaps(macFilter.getAddresseList());
                String[] chNames = new String[]{"Mac Address", "Description"};
                String[] keys = new String[]{"mac_address", "description"};
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                try {
                    // The workbook is written to memory first. If that write fails, the exception
                    // is only logged and whatever bytes were written are still sent below.
                    ExcelUtil.createWorkbook(maps, keys, chNames).write(outputStream);
                } catch (IOException e) {
                    this.logger.warn(e.toString(), e);
                }

                BufferedInputStream inStream = null;
                BufferedOutputStream outputStream1 = null;

                try {
                    byte[] buffer = outputStream.toByteArray();
                    InputStream in = new ByteArrayInputStream(buffer);
                    // reset clears any buffered body and headers, so it has to come before the
                    // content type and disposition are set.
                    res.reset();
                    res.setContentType("application/vnd.ms-excel;charset=utf-8");
                    res.setHeader("Content-Disposition",
                            "attachment;filename=" + new String((fileName + ".xls").getBytes(), "iso-8859-1"));
                    ServletOutputStream out = res.getOutputStream();
                    int len = 0;
                    inStream = new BufferedInputStream(in);
                    outputStream1 = new BufferedOutputStream(out);
                    byte[] tempBuf = new byte[2048];

                    // Copies in 2048-byte chunks until read returns -1. Each pass writes exactly
                    // the len bytes just read.
                    while (-1 != (len = inStream.read(tempBuf, 0, tempBuf.length))) {
                        outputStream1.write(tempBuf, 0, len);
                    }
                } catch (IOException e) {
                    res.setStatus(404);
                } finally {
                    // Closing the buffered output stream also flushes its last partial chunk to
                    // the servlet output stream.
                    try {
                        if (inStream != null) {
                            inStream.close();
                        }

                        if (outputStream1 != null) {
                            outputStream1.close();
                        }
                    } catch (IOException e) {
                        res.setStatus(404);
                    }
                }
            }
        }

    }

    /**
     * Sends the same spreadsheet through the proxy channel as a complete HTTP 200 response. The
     * body is base64-encoded and tagged with the transfer id, "Encode: base64" and the attachment
     * name. An unknown list or a failed workbook write returns FAILURE, and SUCCESS is returned
     * once the response has been handed to writeAndFlush.
     */
    @Override
    public OperationResponse downloadFilterAddressFile(String transId, ControlType controlType, JSONObject paramsJson,
                                                       ChannelHandlerContext ctx) {
        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        } else {
            Integer filterId = params.getInt("filterId");
            InputStream inputStream = null;
            String fileName = null;
            StationMacList macFilter = this.getById(filterId);
            if (null != macFilter) {
                fileName = ("MacFilter_" + SiteHolder.getThreadSite() + "_").concat(
                        (new SimpleDateFormat("yyyy-MM-dd-HH-mm")).format(new Date()).toString());
                List<Map<String, Object>> maps = this.toRowMaps(macFilter.getAddresseList());
                String[] chNames = new String[]{"Mac Address", "Description"};
                String[] keys = new String[]{"mac_address", "description"};
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                try {
                    ExcelUtil.createWorkbook(maps, keys, chNames).write(outputStream);
                    byte[] buffer = outputStream.toByteArray();
                    byte[] baseEncodeData = Base64.getEncoder().encode(buffer);
                    ByteBuf httpBody = Unpooled.wrappedBuffer(baseEncodeData);
                    HttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                            httpBody);
                    httpResponse.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
                    httpResponse.headers().set("X-Transfer-Id", transId);
                    httpResponse.headers().set("Encode", "base64");
                    httpResponse.headers().set("Content-Disposition",
                            "attachment;filename=" + new String((fileName + ".xls").getBytes(), "iso-8859-1"));
                    // The length is that of the base64 bytes, not the raw workbook. For example, a
                    // 3000-byte workbook encodes to 4000 bytes.
                    httpResponse.headers().set(HttpHeaders.Names.CONTENT_LENGTH, baseEncodeData.length);
                    ProxyServerHolder.writeAndFlush(ctx, httpResponse);
                    return CommonResponses.SUCCESS;
                } catch (IOException e) {
                    this.logger.warn(e.toString(), e);
                    return CommonResponses.FAILURE;
                }
            } else {
                return CommonResponses.FAILURE;
            }
        }
    }

    /**
     * Uses the same >= MAX_MAC_ADDRESS_NUM comparison as the add path of editMacAddress, so true
     * means the next single add to this list would be refused. The flag is returned under "data".
     */
    @Override
    public OperationResponse checkMacFilterOverLimit(ControlType controlType, JSONObject paramsJson) {

        JSONObject params = paramsJson.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        int filterId = params.getInt("filterId");
        long filterAddressCount = macAddressRepository.countByFilterId(filterId);

        boolean isOverLimit = filterAddressCount >= CommonResponses.MAX_MAC_ADDRESS_NUM;
        Map<String, Object> resultData = new HashMap();
        resultData.put("data", isOverLimit);
        return new OperationResponse(ResErrorCode.SUCCESS, resultData);
    }

    //解析excel文件
    private List<MacAddress> parseAddressFile(List<String[]> rowList, Integer filterId) {
        // Turns file rows into MacAddress objects. A null row list returns null, and so does any
        // exception while parsing, such as a row with no cells or a null first cell. Callers map
        // null to UPLOAD_FILE_PROC_FAILED.
        if (rowList == null) {
            return null;
        } else {
            // Six two-digit hex pairs separated by "-" or ":", with separators allowed to mix.
            // matches() is used below, so the whole trimmed cell must fit: "AA:bb-CC:dd:EE:ff"
            // passes, while "AABBCCDDEEFF" does not.
            Pattern p = Pattern.compile("([A-Fa-f0-9]{2}[-:]){5}[A-Fa-f0-9]{2}");

            String site = SiteHolder.getThreadSite();
            List<MacAddress> macAddresses = new ArrayList<>();
            try {

                for (int i = 0; i < rowList.size(); i++) {
                    String[] rowData = rowList.get(i);
                    MacAddress macAddress = new MacAddress();
                    // Rows whose first cell is blank are skipped without being added, which makes
                    // the result shorter than the row list.
                    if (rowData[0].trim().equals("")) {
                            continue;
                    }

                    Matcher m = p.matcher(rowData[0].trim());
                    if (m.matches()) {
                        macAddress.setAddress(CommonUtils.toDashMac(String.valueOf(rowData[0].trim())));
                        // The second column, trimmed, becomes the description; rows with one
                        // column get a null description.
                        macAddress.setDescription(rowData.length > 1 ? rowData[1].trim() : null);
                        macAddress.setSite(site);

                        // Looks up the normalised address in the target list. A match copies its
                        // id and filterId, so editMacAddress treats the row as an update and the
                        // upload counts it as already stored.
                        MacAddress resMac = macAddressRepository.findByAddressAndFilterId(macAddress.getAddress(), filterId);

                        if (resMac != null) {
                            macAddress.setFilterId(resMac.getFilterId());
                            macAddress.setId(resMac.getId());
                        }
                        macAddresses.add(macAddress);
                    } else {
                        // Non-matching rows are logged and dropped, so the caller's size
                        // comparison rejects the whole file.
                        logger.error("Not a macaddress = " + rowData[0].trim());
                    }
                }

                return macAddresses;
            } catch (Exception e) {
                logger.error("proc mac address failed!");
                e.printStackTrace();
                return null;
            }

        }
    }


    /**
     * Turns addresses into row maps keyed "mac_address" and "description", the same keys the
     * download methods pass to createWorkbook. A null list returns null and an empty list returns
     * an empty list.
     */
    private List<Map<String, Object>> toRowMaps(List<MacAddress> macAddresses) {
        if (macAddresses == null) {
            return null;
        } else {
            List<Map<String, Object>> recodList = new ArrayList();
            List<Map<String, Object>> mapList = null;

            for (int i = 0; i < macAddresses.size(); ++i) {
                MacAddress macAddress = macAddresses.get(i);
                Map<String, Object> recodMap = new HashMap();
                recodMap.put("mac_address", macAddress.getAddress());
                recodMap.put("description", macAddress.getDescription());
                recodList.add(recodMap);
            }

            return recodList;
        }
    }

}
