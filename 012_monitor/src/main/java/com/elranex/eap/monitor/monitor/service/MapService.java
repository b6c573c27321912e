/*
 * Declares the map service contract over Map records, without extending FilterServiceI. Besides
 * plain list, select, add and delete methods, it offers ControlType/JSONObject handlers. File
 * transfer uses two transports: servlet request and response objects, or a Netty
 * ChannelHandlerContext with a channel id.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public interface MapService{


    public OperationResponse getMapList(ControlType controlType, JSONObject request);

    public List<Map> getMaps();

    public Map getSelectMap();

    public Map getMap(String mapId);

    boolean setSelectMap(String selectedMapId, boolean selected);

    Map addMap(Map map);

    /**
     * deleteMap is overloaded: this form takes the selected map id directly, while the other takes
     * a JSON request.
     */
    OperationResponse deleteMap(String selectedMapId);

    OperationResponse refreshMap(Map map);

    void deleteBySite();

    OperationResponse getMapApList(ControlType controlType, JSONObject request);

    OperationResponse modifyMap(ControlType controlType, JSONObject request);

    OperationResponse deleteMap(ControlType controlType, JSONObject request);

    OperationResponse setMapPpm(ControlType controlType, JSONObject request);

    OperationResponse selectMap(ControlType controlType, JSONObject requestJSON);

    void getMapFile(HttpServletResponse servletResponse, ControlType controlType, JSONObject request);

    OperationResponse getMapFile(String channelId, ControlType controlType, JSONObject request, ChannelHandlerContext ctx);

    /**
     * Only this addMap form declares a checked Exception. The localFile and byte-array form
     * declares none, so its failures must come back through the OperationResponse or as unchecked
     * exceptions.
     */
    OperationResponse addMap(HttpServletRequest req, HttpServletResponse servletResponse, ControlType controlType, JSONObject request) throws Exception;

    OperationResponse addMap(ControlType controlType, JSONObject requestJSON, String localFile, byte[] file);

    OperationResponse getSelectedMap(ControlType controlType, JSONObject request);

    OperationResponse checkMapOverLimit(ControlType controlType, JSONObject request);

    List<Map> getAllMaps();

    void addMaps(List<Map> maps);

    void deleteAll();
}
