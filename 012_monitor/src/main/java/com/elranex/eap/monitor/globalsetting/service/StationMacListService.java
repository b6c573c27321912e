/*
 * Declares the station MAC list service over StationMacList records holding MacAddress entries,
 * and inherits the FilterServiceI operations for StationMacList. The first methods take ids, names
 * or entities directly. The later methods take a ControlType and a JSONObject and cover groups,
 * filter addresses and their files. File upload has two overloads: one reads from an
 * HttpServletRequest and one is handed the file name and bytes. Download has one overload that
 * writes to an HttpServletResponse and returns nothing, and one that takes a Netty
 * ChannelHandlerContext and returns an OperationResponse.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface StationMacListService extends FilterServiceI<StationMacList> {
    List<StationMacList> getAll();

    List<StationMacList> getAllWithLazyLoad();

    /**
     * Uses the same Integer id type as getMacAddressById below, but returns the whole list rather
     * than one MacAddress.
     */
    StationMacList getById(Integer id);

    MacAddress getMacAddressById(Integer id);

    OperationResponse addMacListName(String name);

    OperationResponse editMacListName(Integer id, String name);

    OperationResponse delMacList(Integer id);

    OperationResponse editMacAddress(Integer id, MacAddress mac);

    /**
     * Names the entry by both an id and a macId, while editMacAddress above takes an id and a full
     * MacAddress.
     */
    OperationResponse delMacAddress(Integer id, Integer macId);

    OperationResponse saveStationMacList(StationMacList e);

    boolean deleteAll();

    /**
     * The only method here that reports through OperationResult; the others return an
     * OperationResponse, a boolean, records or nothing.
     */
    OperationResult saveBatchSationMacList(List<StationMacList> stationList);

    /**
     * Takes no site argument, unlike getAllBySite below, which takes the site as a String.
     */
    void deleteBySite();

    List<StationMacList> getAllBySite(String site);

    /**
     * 获取组列表
     */
    OperationResponse getGridMacFilterGroups(ControlType type, JSONObject control);

    /**
     * 新建组
     */
    OperationResponse addMacFilterGroup(ControlType type, JSONObject control);

    /**
     * 修改组
     */
    OperationResponse modifyMacFilterGroup(ControlType type, JSONObject control);

    /**
     * 删除组
     */
    OperationResponse deleteMacFilterGroup(ControlType type, JSONObject control);

    /**
     * 获取过滤地址列表
     */
    OperationResponse getGridMacFilterAddresses(ControlType type, JSONObject control);

    /**
     * 添加过滤地址
     */
    OperationResponse addMacFilterAddress(ControlType type, JSONObject control);

    /**
     * 修改过滤地址
     */
    OperationResponse modifyMacFilterAddress(ControlType type, JSONObject control);

    /**
     * 删除过滤地址
     */
    OperationResponse deleteMacFilterAddress(ControlType type, JSONObject control);

    /**
     * 获取组列表
     */
    OperationResponse getMacFilterGroupList(ControlType type, JSONObject control);

    /**
     * 上传过滤地址文件
     */
    OperationResponse uploadFilterAddressFile(HttpServletRequest request, HttpServletResponse response,
                                              ControlType type, JSONObject control);

    /**
     * 上传过滤地址文件（文件名与内容已给出）
     */
    OperationResponse uploadFilterAddressFile(ControlType type, JSONObject control, String fileName, byte[] bytes);

    /**
     * 下载过滤地址文件
     */
    void downloadFilterAddressFile(HttpServletResponse response, ControlType type, JSONObject control);

    /**
     * 下载过滤地址文件
     */
    OperationResponse downloadFilterAddressFile(String type, ControlType control, JSONObject ctx,
                                                ChannelHandlerContext
                                                        ctx2);

    /**
     * 检查MAC地址过滤数目是否超限
     */
    OperationResponse checkMacFilterOverLimit(ControlType type, JSONObject control);
}
