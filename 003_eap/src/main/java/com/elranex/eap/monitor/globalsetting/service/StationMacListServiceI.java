package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * MAC lists addressed by Integer id, each holding MacAddress entries that have Integer ids of
 * their own.
 */
public interface StationMacListServiceI extends FilterServiceI<StationMacList> {

    /**
     * get all list name
     * @return list name
     */
    List<StationMacList> getAll();

    List<StationMacList> getAllWithLazyLoad();
    
    /**
     * get target macList
     *
     * @param macListId macList id
     * @return StationMacList object
     */
    StationMacList getById(Integer macListId);

    /**
     * Finds a single MAC address by its own id, without the list id that delMacAddress also
     * requires.
     */
    MacAddress getMacAddressById(Integer id);

    /**
     * add macList
     *
     * @param macListName macList name
     */
    OperationResult addMacListName(String macListName);

    /**
     * edit macList name
     *
     * @param macListId   macList id
     * @param macListName macList name
     */
    OperationResult editMacListName(Integer macListId, String macListName);

    /**
     * delete  macList by id
     *
     * @param macListId macList id
     */
    OperationResult delMacList(Integer macListId);

    /**
     * edit mac address
     *
     * @param macListId   the macList id
     * @param macAddress  the mac address
     */
    OperationResult editMacAddress(Integer macListId, MacAddress macAddress);

    /**
     * delete mac address
     *
     * @param macListId macList id
     * @param macId     mac address id
     */
    OperationResult delMacAddress(Integer macListId, Integer macId);

    OperationResult saveStationMacList(StationMacList stationMacListTemp);

    /**
     * Returns a boolean, while deleteBySite returns nothing.
     */
    boolean deleteAll();

    /**
     * Saves several lists in one call and returns a single OperationResult for all of them.
     */
    OperationResult saveBatchSationMacList(List<StationMacList> stationMacLists);

    void deleteBySite();

    List<StationMacList> getAllBySite(String siteId);
}
