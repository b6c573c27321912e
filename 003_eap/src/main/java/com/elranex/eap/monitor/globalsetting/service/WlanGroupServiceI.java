package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;

import java.util.List;

/**
 * The interface wlan group operation service.
 * Interface Name: WlanGroupServiceI
 *
 */
public interface WlanGroupServiceI {
    /**
     * get all wlan group setting object
     * @return get all wlan group of the current site
     */
    List<WlanGroup> getAll();


    /**
     * Filters wlan groups by radio. Only a radio id is passed, unlike getBySiteAndRadioIdAndName,
     * which also takes the site id.
     */
    List<WlanGroup> getBySiteAndRadioId(Integer radioId);


    /**
     * according to wlan group id, return the detail a wlan group object
     *
     * @param wlanId wlan group id
     * @return a wlan group object if success
     */
    WlanGroup getWlanGroup(String wlanId);

    /**
     * Returns the default wlan group of one radio as a single object rather than a list.
     */
    WlanGroup getDefWlanByRadioId(Integer radioId);

    /**
     * save the setting data of the class WlanGroup, and it is store local and send message to the device right now.
     *
     * @param wlanGroup the wlan group to save
     */
    OperationResult saveWlanGroup(WlanGroup wlanGroup);


    /**
     * delete a wlan which is not refreshed to ap. it is store local and send message to the device right now.
     *
     * @param wlanId      the wlan id to remove
     * @param needRefresh remove the wlan goupId to the site settings and update eap bradcast options (support wlan seperation).
     * @return an empty data object if success
     */
    OperationResult deleteWlanGroup(String wlanId, boolean needRefresh);

    /**
     * delete all wlan of the current site if the site is not "default".
     *
     * @return an empty data object if success, and it will also remove the ssids that use the old wlan
     */
    OperationResult deleteBySite();


    /**
     * get all wlan groups of the current site only with names and ids and siteId.
     * while there is "support wlan seperation" or controller_config.wlan_support is true.
     * <br> On one hand, eap broadcast options should be added with wlan group data in config_message.
     * <br> On the other hand, the wlan list option will be displayed in several pages of view refresh.
     * @return all wlan groups of the current site
     */
    List<WlanGroup> getAllBySite();

    /**
     * Takes the same wlanId key as getWlanGroup.
     */
    WlanGroup getByWlanId(String wlanId);


    /**
     * Takes the site id explicitly, where getBySiteAndRadioId passes only a radio id.
     */
    WlanGroup getBySiteAndRadioIdAndName(String siteId,Integer radioId,String name);
}
