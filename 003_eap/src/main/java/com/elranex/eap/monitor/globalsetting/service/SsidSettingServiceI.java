package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SsidRateLimit;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * SSIDs are split by radio, as 2g and 5g lists, and by wlan group. Lookups accept a String id, an
 * Integer id, or a name together with a vid and a radio id.
 */
public interface SsidSettingServiceI extends FilterServiceI<Ssid> {

    List<Ssid> getSsid2gList();

    List<Ssid> getSsid5gList();

    List<Ssid> getAll();

    /**
     * get ssid setting object by id
     * @param id the Entity primary key and it is global unique.
     * @return the ssid setting object.
     */
    Ssid getSsid(String id);

    /**
     * Gets ssid by real id integer.
     *
     * @param id the id
     * @return the the Entity primary key and it is global unique int if success.
     */
    Ssid getSsid(Integer id);


    /**
     * Matches on name, vid and radioId together. vid is a String here, while createSsidConfig
     * takes an int vid.
     */
    Ssid getSsidByName(String ssidName, String vid,Integer radioId);

    /**
     *
     * Add ssid setting to db
     * @param ssid the ssid object to add
     * @param needRefresh is or not a refresh event
     * @param addMore mark more ssid options to include or not include
     */
    OperationResult saveSsid(Ssid ssid, int addMore, boolean needRefresh, String vid);

    /**
     * delete a ssid depend on id when it refreshed to ap
     * @param id the id of ssid setting
     * @param needRefresh is or not a refresh event
     */
    OperationResult delSsid(String id,boolean needRefresh);

    /**
     * delete all  SsidSetting in controller(NOT message send to ap here), and it is for ssid group.
     * @return true of false be used by ssid.
     */
    boolean deleteAll(boolean needRefresh);

    /**
     * 判断给定ssid是支持11n协议(包括仅支持wep/tkip)无线模式
     * @param radioId the wireless radio id
     * @param ssidName the wireless ssid name
     * @return true if the ssid supports 11n protocol
     */
    boolean isTkipConfigured(int radioId, String ssidName);

    /**
     * 判断给定ssid是支持11n协议(wep加密)无线模式
     * @param radioId the wireless radio id
     * @param ssidName the wireless ssid name
     * @return true if the ssid supports 11n protocol
     */
    boolean isWepConfigured(int radioId, String ssidName);

    /**
     * find ssids by site id
     * @param siteId the site name
     * @return ssidList
     */
    List<Ssid> getAllBySite(String siteId);

    /**
     * delete ssids by site id
     */
    void deleteBySite();

    /**
     * delete ssids by wlan id
     * @param wlanId wlan id
     */
    void deleteBySiteAndWlan(String wlanId);

    /**
     * Default SSIDs of one radio. getSsidsByRadioIdAndWlanId below narrows to one wlan group
     * instead.
     */
    List<Ssid> getDefSsidsByRadioId(Integer radioId);

    List<Ssid> getSsidsByRadioIdAndWlanId(Integer radioId, String wlanId);

    /**
     * 检查修改ssid的无线模式时，当前AP支持何种无线模式。
     *
     * @param radioId 无线频带ID，范围：1~2
     * @param mode 无线模式，范围：0~31。
     * @param symble AP的mac或wanIp
     * @return 无线模式，范围：0~31。
     */
    OperationResult checkApRadioMode(int radioId, int mode , String symble);

    /**
     * refresh the ssidGroup rate limit record by apMac because apChange
     * @param ap the target ap object
     * @param ssidRateLimit the target ssid's ratelimit
     * @param radioId radioId
     */
    void refreshRateLimitRecordByAp(Ap ap, SsidRateLimit ssidRateLimit, int radioId);

    /**
     * get ssidName list by portal id
     * the portalId can be null
     * @param portalId portalId
     * @return ssidName list
     */
    List<String> getSsidNameByPortalIdWithNull(String portalId);

    /**
     * The SSIDs that use the portal.
     * @param portalId portal id
     * @return ssid list
     */
    List<Ssid> getSsidListByPortalId(String portalId);
}
