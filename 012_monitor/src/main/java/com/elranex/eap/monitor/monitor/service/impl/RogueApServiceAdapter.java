/*
 * Adapts RogueServiceI to RogueApService. Reads pass straight through, while trust, untrust,
 * delete, delete-all and import wrap their OperationResult with toResponse. The request overloads
 * take a JSONObject whose "params" object holds the arguments, check it, and then call the same
 * public methods that direct callers use, so both kinds of caller share one path into
 * rogueService. Export writes the trusted list in one of two ways: to a servlet response, or
 * Base64-encoded as a Netty response pushed to a proxy channel. Import decodes uploaded bytes as
 * UTF-8, and importMode chooses between replacing the list and adding to it.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.monitor.monitor.service.RogueApService;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.file.FileUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * RogueApService, as the 012 backup service and the request dispatcher use it, handed on to the
 * built rogue service ("rogueService", a RogueServiceI). Trust, untrust, import and delete give its
 * OperationResult as an OperationResponse. The request overloads read "params" and export or
 * import the trusted-AP file (Trusted_Ap_List(time).cfg).
 */
@Service("rogueApServiceAdapter")
public class RogueApServiceAdapter implements RogueApService {

    /**
     * Both export overloads share this prefix through exportFileName, so the servlet download and
     * the proxy download carry the same file name.
     */
    private static final String ROGUE_TRUST_FILENAME = "Trusted_Ap_List";

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Every operation ends in this delegate; the adapter keeps no rogue state of its own.
     */
    @Autowired
    private RogueServiceI rogueService;

    @Override
    public List<RogueAp> getList(QueryPage queryPage) {
        return rogueService.getList(queryPage);
    }

    @Override
    public List<RogueAp> getList(QueryPage queryPage, QuerySort sort) {
        return rogueService.getList(queryPage, sort);
    }

    @Override
    public List<RogueAp> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return rogueService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<RogueAp> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
                                 List<QueryFilter> orFilters) {
        return rogueService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public List<RogueAp> getList(Grid<?> grid) {
        return rogueService.getList(grid);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return rogueService.count(andFilters, orFilters);
    }

    @Override
    public long count(Grid<?> grid) {
        return rogueService.count(grid);
    }

    /**
     * Passes the delegate's method name and result through unchanged.
     */
    @Override
    public List<RogueAp> getRougeAps() {
        return rogueService.getRougeAps();
    }

    @Override
    public RogueAp getSiteRogueByMac(String bssid) {
        return rogueService.getSiteRogueByMac(bssid);
    }

    @Override
    public RogueAp getRogue(String bssid) {
        return rogueService.getRogue(bssid);
    }

    @Override
    public OperationResponse trust(String bssid) {
        // The result goes through toResponse, so a null result becomes GENERAL_ERROR and a failure
        // message is mapped back to a matching ResErrorCode where one exists.
        return toResponse(rogueService.trust(bssid));
    }

    @Override
    public OperationResponse unTrust(String bssid) {
        return toResponse(rogueService.unTrust(bssid));
    }

    @Override
    public boolean refreshRogueAps(List<RogueAp> rogueApList) {
        // Returns the delegate's boolean as it is, unlike trust and delete, which wrap their
        // result.
        return rogueService.refreshRogueAps(rogueApList);
    }

    /**
     * The trusted entries of the current thread's site.
     */
    @Override
    public List<RogueAp> getThreadSiteTrustList() {
        return rogueService.getTrustList();
    }

    @Override
    public void exportTrustList(OutputStream out) {
        // The delegate writes straight into the given stream; both rogueExport overloads rely on
        // this.
        rogueService.exportTrustList(out);
    }

    /**
     * Like the built service and its callers, true replaces the trusted list, false adds to it.
     */
    @Override
    public OperationResponse importTrustList(String contents, boolean replace) {
        return toResponse(rogueService.importTrustList(contents, replace));
    }

    @Override
    public OperationResponse delete(String bssid) {
        return toResponse(rogueService.delete(bssid));
    }

    /**
     * Deletes the trusted (or untrusted) entries of the current thread's site.
     */
    @Override
    public OperationResponse deleteThreadSiteAll(boolean trust) {
        return toResponse(rogueService.deleteAll(trust));
    }

    /**
     * A page of rogue APs; the optional "isTrusted" filter limits it to trusted or untrusted ones.
     */
    @Override
    public OperationResponse getGridRogues(ControlType controlType, JSONObject reqObj) {
        // A missing reqObj, or a "params" value that is not an object, both end here as
        // INVALID_PARAMS.
        JSONObject params = params(reqObj);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // The params JSON is rebound to QueryData; if that gives null, the request is rejected
        // before any query runs.
        QueryData query = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (query == null) {
            return CommonResponses.INVALID_PARAMS;
        }
        Grid<RogueAp> grid = new Grid<>(query);
        // Reads the filter from the raw filters map, so its value can be a Boolean or a String.
        // Boolean.valueOf turns "true" (in any case) into true and anything else, such as "1",
        // into false.
        Object trusted = query.getFilters() == null ? null : query.getFilters().get("isTrusted");
        if (trusted != null) {
            grid.initFilters("isTrusted", Boolean.valueOf(trusted.toString()), QueryFilter.FilterType.eq);
        }
        // The search key is matched against the ssid, mac and apMac fields.
        grid.initSearch(query.getSearchKey(), "ssid", "mac", "apMac");
        // The total is counted before the page is fetched, with the grid's filters as and-filters
        // and its search filters as or-filters.
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
        grid.setData(getList(grid));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Clears the site's untrusted entries, or its trusted ones when "isTrust" is true.
     */
    @Override
    public OperationResponse rogueClear(ControlType controlType, JSONObject reqObj) {
        JSONObject params = params(reqObj);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // optBoolean yields false when "isTrust" is missing, so a request without it clears the
        // untrusted entries.
        return deleteThreadSiteAll(params.optBoolean("isTrust"));
    }

    @Override
    public OperationResponse untrust(ControlType controlType, JSONObject reqObj) {
        // A missing params object and a missing or empty id both reach this branch, and both
        // answer PARAM_EMPTY rather than INVALID_PARAMS.
        String rogueId = rogueId(reqObj);
        if (rogueId == null) {
            return new OperationResponse(ResErrorCode.PARAM_EMPTY);
        }
        return unTrust(rogueId);
    }

    @Override
    public OperationResponse trust(ControlType controlType, JSONObject reqObj) {
        String rogueId = rogueId(reqObj);
        if (rogueId == null) {
            return new OperationResponse(ResErrorCode.PARAM_EMPTY);
        }
        return trust(rogueId);
    }

    @Override
    public OperationResponse rogueDelete(ControlType controlType, JSONObject reqObj) {
        String rogueId = rogueId(reqObj);
        if (rogueId == null) {
            return new OperationResponse(ResErrorCode.PARAM_EMPTY);
        }
        return delete(rogueId);
    }

    /**
     * Writes the trusted list as a file download to the servlet response.
     */
    @Override
    public void rogueExport(HttpServletResponse response, ControlType controlType, JSONObject reqObj) {
        try {
            // Reset drops any headers or buffered body set earlier, so it must come before the
            // headers below and before the output stream is opened.
            response.reset();
            response.setCharacterEncoding("utf-8");
            response.setHeader("Cache-Control", "max-age:3");
            response.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment;fileName=" + exportFileName());
            // The body is streamed while the response is being written. An IOException is only
            // logged, so the caller sees no error.
            exportTrustList(response.getOutputStream());
        } catch (IOException e) {
            log.warn("exception .", e);
        }
    }

    /**
     * Sends the trusted list over the proxy channel: Base64 of the file (header Encode: base64),
     * with the transfer id echoed in X-Transfer-Id.
     */
    @Override
    public OperationResponse rogueExport(String path, ControlType controlType, JSONObject reqObj,
                                         ChannelHandlerContext ctx) {
        // The whole list is buffered in memory first, because Content-Length must be known before
        // the response is built.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exportTrustList(out);
        // Base64 grows the data by a third, for example 300 file bytes become 400 body bytes.
        byte[] data = Base64.getEncoder().encode(out.toByteArray());
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(data));
        response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        // The caller's path is echoed as the transfer id.
        response.headers().set("X-Transfer-Id", path);
        response.headers().set("Encode", "base64");
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/octet-stream;charset=UTF-8");
        response.headers().set(HttpHeaderNames.CONTENT_DISPOSITION, "attachment;fileName=" + exportFileName());
        // This is the length of the encoded body, not of the raw file.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, data.length);
        // The response is handed to the proxy channel here, and SUCCESS is returned without
        // waiting on delivery.
        ProxyStateManager.sendToContext(ctx, response);
        return CommonResponses.SUCCESS;
    }

    /**
     * Imports the uploaded trusted list; "importMode" 0 replaces the list, 1 adds to it.
     */
    @Override
    public OperationResponse rogueImport(HttpServletRequest request, HttpServletResponse response,
                                         ControlType controlType, JSONObject reqObj) throws Exception {
        JSONObject params = params(reqObj);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // When "importMode" is missing, the default of -1 makes the range check below reject the
        // request.
        int importMode = params.optInt("importMode", -1);
        response.setCharacterEncoding("UTF-8");
        // Only 0 and 1 pass; a value such as 2 gives INVALID_PARAMS. The encoding on the line
        // above is set even when the request is rejected.
        if (importMode < 0 || importMode > 1) {
            return CommonResponses.INVALID_PARAMS;
        }
        // If no upload bytes can be read, the answer is ROGUE_TRUST_FILE_INVALID and the list is
        // left untouched.
        byte[] content = FileUtil.getUploadBytes(request);
        if (content == null) {
            return new OperationResponse(ResErrorCode.ROGUE_TRUST_FILE_INVALID);
        }
        // The file is decoded as UTF-8, and importMode 0 maps to replace=true.
        return importTrustList(new String(content, StandardCharsets.UTF_8), importMode == 0);
    }

    @Override
    public OperationResponse rogueImport(ControlType controlType, JSONObject reqObj, String filePath, byte[] fileBytes) {
        // Applies the same params and importMode rules as the servlet overload, but the file bytes
        // are passed in already read.
        JSONObject params = params(reqObj);
        if (params == null) {
            log.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        int importMode = params.optInt("importMode", -1);
        if (importMode < 0 || importMode > 1) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (fileBytes == null) {
            return new OperationResponse(ResErrorCode.ROGUE_TRUST_FILE_INVALID);
        }
        return importTrustList(new String(fileBytes, StandardCharsets.UTF_8), importMode == 0);
    }

    private static JSONObject params(JSONObject reqObj) {
        // Gives null when reqObj is null, or when "params" is absent or is not a JSON object.
        return reqObj == null ? null : reqObj.optJSONObject("params");
    }

    /**
     * The request's "rogueId", or null when params or the id is missing.
     */
    private static String rogueId(JSONObject reqObj) {
        JSONObject params = params(reqObj);
        // json-lib's optString gives an empty string for a missing key, and that empty value is
        // turned into null on the next line.
        String rogueId = params == null ? null : params.optString("rogueId");
        return StringUtil.isEmpty(rogueId) ? null : rogueId;
    }

    private static String exportFileName() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // time is taken in the JVM's default zone.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        return ROGUE_TRUST_FILENAME + "(" + time + ").cfg";
    }

    /**
     * The built service's OperationResult as a response: its value on success; on failure the
     * error code whose message it carries, else GENERAL_ERROR with that message.
     */
    private static OperationResponse toResponse(OperationResult result) {
        if (result == null) {
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        if (result.isSuccess()) {
            return new OperationResponse(ResErrorCode.SUCCESS, result.getValue());
        }
        // Messages are compared with one trailing period removed on each side, so a result message
        // "X." matches a code whose message is "X".
        String msg = stripDot(result.getMessage());
        // The first matching code in enum order wins, and SUCCESS is skipped. A null message
        // becomes empty, so it can match only a code whose message is null or empty.
        for (ResErrorCode code : ResErrorCode.values()) {
            if (code != ResErrorCode.SUCCESS && stripDot(code.getMsg()).equals(msg)) {
                return new OperationResponse(code);
            }
        }
        // When no code matches, the original message and value are kept under GENERAL_ERROR.
        return new OperationResponse(ResErrorCode.GENERAL_ERROR, result.getMessage(), result.getValue());
    }

    private static String stripDot(String msg) {
        if (msg == null) {
            return "";
        }
        // Only one period is removed, so "a.." becomes "a.".
        return msg.endsWith(".") ? msg.substring(0, msg.length() - 1) : msg;
    }
}
