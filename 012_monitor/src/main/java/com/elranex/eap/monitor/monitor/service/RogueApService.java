/*
 * Declares the operations on rogue access points, each record keyed by BSSID: lookup, trusting and
 * untrusting, refreshing from a list, deleting, and moving the trust list in and out. Paged
 * listing comes through the inherited FilterServiceI<RogueAp> contract. Most operations come in
 * two forms: one takes a BSSID or plain arguments and returns its result directly, and the other
 * takes a ControlType with a JSONObject request and returns an OperationResponse. Export and
 * import also have servlet, output-stream and file-path forms, and the path-based export
 * additionally receives a netty ChannelHandlerContext.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import io.netty.channel.ChannelHandlerContext;

import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface RogueApService extends FilterServiceI<RogueAp> {
    List<RogueAp> getRougeAps();

    RogueAp getSiteRogueByMac(String bssid);

    RogueAp getRogue(String bssid);

    /**
     * trust
     */
    OperationResponse trust(String bssid);

    /**
     * untrust
     */
    OperationResponse unTrust(String bssid);

    /**
     * refresh rogue APs
     */
    boolean refreshRogueAps(List<RogueAp> rogueApList);

    /**
     * get trust list
     */
    List<RogueAp> getThreadSiteTrustList();

    /**
     * export
     */
    void exportTrustList(OutputStream out);

    /**
     * import
     */
    OperationResponse importTrustList(String contents, boolean append);


    /**
     * delete
     */
    OperationResponse delete(String bssid);

    /**
     * delete all
     */
    OperationResponse deleteThreadSiteAll(boolean trust);

    /**
     * get grid
     */
    OperationResponse getGridRogues(ControlType controlType, JSONObject reqObj);

    /**
     * clear rogue
     */
    OperationResponse rogueClear(ControlType controlType, JSONObject reqObj);

    /**
     * untrust
     */
    OperationResponse untrust(ControlType controlType, JSONObject reqObj);

    /**
     * trust
     */
    OperationResponse trust(ControlType controlType, JSONObject reqObj);

    /**
     * delete
     */
    OperationResponse rogueDelete(ControlType controlType, JSONObject reqObj);

    /**
     * 导出文件
     */
    void rogueExport(HttpServletResponse response, ControlType controlType, JSONObject reqObj);

    /**
     * 导出文件到指定路径
     */
    OperationResponse rogueExport(String path, ControlType controlType, JSONObject reqObj, ChannelHandlerContext ctx);

    /**
     * 导入文件
     *
     * @throws Exception
     */
    OperationResponse rogueImport(HttpServletRequest request, HttpServletResponse response,
                                  ControlType controlType, JSONObject reqObj) throws Exception;

    /**
     * 从文件内容导入
     */
    OperationResponse rogueImport(ControlType controlType, JSONObject reqObj, String filePath, byte[] fileBytes);
}
