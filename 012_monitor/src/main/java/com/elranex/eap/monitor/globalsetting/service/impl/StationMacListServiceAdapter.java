/*
 * Adapts a MAC filter service to the StationMacListService contract. The plain list, lookup and
 * edit methods pass straight to stationMacListService, and its OperationResult is wrapped as an
 * OperationResponse. The control handlers read a "params" object from the request JSON, reject bad
 * ids, names and addresses, and then call those same pass-through methods, so checking happens
 * here before the delegate sees any input. Address grids are read through macAddressService,
 * filtered on the list id. Uploads are parsed as CSV or Excel, checked against the repository's
 * stored count and saved one address at a time. Downloads build an Excel workbook from a list's
 * addresses and send it through the servlet response or a Netty channel.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;
import com.elranex.eap.monitor.globalsetting.repo.MacAddressRepository;
import com.elranex.eap.monitor.globalsetting.service.MacAddressServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListService;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.csv.CsvUtils;
import com.elranex.eap.util.excel.ExcelUtil;
import com.elranex.eap.util.validation.IpValidator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.MacAddressInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.MacFilterInfo;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * StationMacListService, as the backup service and the dispatcher use it, handed on to the MAC
 * filter service ("StationMacListService"), whose OperationResults are given as
 * OperationResponses. Addresses are listed through the MAC address service; address files are
 * read as CSV or Excel and written as Excel.
 */
@Service("stationMacListServiceAdapter")
public class StationMacListServiceAdapter extends AbstractFilterService<StationMacList>
        implements StationMacListService {

    private static final Logger logger = LoggerFactory.getLogger(StationMacListServiceAdapter.class);

    /** A MAC address as AA-BB-CC-DD-EE-FF or aa:bb:cc:dd:ee:ff. */
    private static final Pattern MAC_PATTERN = Pattern.compile("([A-Fa-f0-9]{2}[-:]){5}[A-Fa-f0-9]{2}");

    /**
     * Delegate that does the actual list and address work; every list method and every
     * OperationResult below comes from it.
     */
    @Autowired
    private StationMacListServiceI stationMacListService;

    /**
     * Used for the paged address grid: its count and getList receive the grid carrying the
     * "filterId" filter and the address search.
     */
    @Autowired
    private MacAddressServiceI macAddressService;

    /**
     * Direct repository queries, used where the delegate is bypassed: the stored-address count for
     * limit checks, and the lookup by address and list id that the import uses to find duplicates.
     */
    @Autowired
    private MacAddressRepository macAddressRepository;

    @Override
    public List<StationMacList> getList(QueryPage queryPage) {
        return stationMacListService.getList(queryPage);
    }

    @Override
    public List<StationMacList> getList(QueryPage queryPage, QuerySort sort) {
        return stationMacListService.getList(queryPage, sort);
    }

    @Override
    public List<StationMacList> getList(QueryPage queryPage, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return stationMacListService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<StationMacList> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
            List<QueryFilter> orFilters) {
        return stationMacListService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return stationMacListService.count(andFilters, orFilters);
    }

    @Override
    public List<StationMacList> getAll() {
        return stationMacListService.getAll();
    }

    @Override
    public List<StationMacList> getAllWithLazyLoad() {
        return stationMacListService.getAllWithLazyLoad();
    }

    @Override
    public StationMacList getById(Integer id) {
        return stationMacListService.getById(id);
    }

    @Override
    public MacAddress getMacAddressById(Integer id) {
        return stationMacListService.getMacAddressById(id);
    }

    @Override
    public OperationResponse addMacListName(String name) {
        // Goes through toResponse, so a null result from the delegate becomes OPERATION_FAILED
        // instead of a response wrapping null.
        return toResponse(stationMacListService.addMacListName(name));
    }

    @Override
    public OperationResponse editMacListName(Integer id, String name) {
        return toResponse(stationMacListService.editMacListName(id, name));
    }

    @Override
    public OperationResponse delMacList(Integer id) {
        return toResponse(stationMacListService.delMacList(id));
    }

    @Override
    public OperationResponse editMacAddress(Integer id, MacAddress mac) {
        return toResponse(stationMacListService.editMacAddress(id, mac));
    }

    @Override
    public OperationResponse delMacAddress(Integer id, Integer macId) {
        return toResponse(stationMacListService.delMacAddress(id, macId));
    }

    @Override
    public OperationResponse saveStationMacList(StationMacList e) {
        return toResponse(stationMacListService.saveStationMacList(e));
    }

    @Override
    public boolean deleteAll() {
        // Unlike the single-item edits, this method and the batch save below return the delegate's
        // value as is, with no OperationResponse wrapping.
        return stationMacListService.deleteAll();
    }

    @Override
    public OperationResult saveBatchSationMacList(List<StationMacList> stationList) {
        return stationMacListService.saveBatchSationMacList(stationList);
    }

    @Override
    public void deleteBySite() {
        stationMacListService.deleteBySite();
    }

    @Override
    public List<StationMacList> getAllBySite(String site) {
        return stationMacListService.getAllBySite(site);
    }

    /**
     * One page of the lists, without their addresses.
     */
    @Override
    public OperationResponse getGridMacFilterGroups(ControlType type, JSONObject control) {
        // Every control handler takes its arguments from the "params" member; without it the
        // request fails with INVALID_REQUEST before any parsing.
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // JSONObject.toBean copies the matching params members (page, sort, filters, search key)
        // onto a new QueryData.
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        if (queryData == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Without a sort column the grid is ordered by "id", so paging gives a stable order.
        if (StringUtil.isEmpty(queryData.getSortName())) {
            queryData.setSortName("id");
        }
        Grid<StationMacList> grid = new Grid<>(queryData);
        grid.initFilters(queryData.getFilters());
        // The total is counted with the same filters and search filters the page query uses, so
        // the row count and the page agree.
        grid.setTotalRows(count(grid.getFilters(), grid.getSearchFilters()));
        // The grid itself is handed over as the page description, which carries its page, sort and
        // filters.
        List<StationMacList> macLists = getList(grid);
        if (macLists != null) {
            for (StationMacList macList : macLists) {
                // The addresses are dropped from each returned list so the rows carry only the
                // list's own fields; addresses are fetched through the separate address grid.
                macList.setAddresseList(null);
            }
            grid.setData(macLists);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse addMacFilterGroup(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // optString gives an empty string for a missing name, which then goes through the same
        // length check as any other name.
        String name = params.optString("name");
        if (!IpValidator.checkLength(name, 1, 32)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return addMacListName(name);
    }

    @Override
    public OperationResponse modifyMacFilterGroup(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // intParam yields null for a missing or non-numeric id, e.g. "abc", so such requests end
        // as INVALID_PARAMETER.
        Integer id = intParam(params, "id");
        String name = params.optString("name");
        if (id == null || !IpValidator.checkLength(name, 1, 32)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return editMacListName(id, name);
    }

    @Override
    public OperationResponse deleteMacFilterGroup(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        Integer id = intParam(params, "id");
        if (id == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        return delMacList(id);
    }

    /**
     * One page of the addresses of the list in filter "filterId", searched by address; an empty
     * grid when the list is not given or not found.
     */
    @Override
    public OperationResponse getGridMacFilterAddresses(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        QueryData queryData = (QueryData) JSONObject.toBean(params, QueryData.class);
        // The grid is built before the list is resolved, so an unknown or missing list still
        // returns SUCCESS with an empty grid and not an error.
        Grid<MacAddressInfo> grid = new Grid<>(queryData);
        Integer filterId = null;
        if (queryData != null && queryData.getFilters() != null && queryData.getFilters().get("filterId") != null) {
            // The filter value may arrive as a number or a string: 7 and " 7" both give 7, while
            // "x" gives null and leads to the empty grid.
            filterId = toInteger(queryData.getFilters().get("filterId"));
        }
        StationMacList macList = (filterId == null) ? null : getById(filterId);
        if (macList == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        // Puts the parsed Integer back in place of the raw value (e.g. the string "7" becomes 7)
        // before initFilters turns the map into query filters.
        queryData.getFilters().put("filterId", filterId);
        grid.initFilters(queryData.getFilters());
        // The search key is matched against the "address" field only, not the description.
        grid.initSearch(queryData.getSearchKey(), "address");
        grid.setTotalRows(macAddressService.count(grid));
        List<MacAddress> addresses = macAddressService.getList(grid);
        if (addresses == null) {
            return new OperationResponse(ResErrorCode.SUCCESS, grid);
        }

        List<MacAddressInfo> rows = new ArrayList<>();
        // Row numbers continue across pages: page 3 with size 10 gives offset 20, so rows are
        // numbered 21, 22, and so on; page 0 or below is clamped to offset 0.
        int offset = Math.max(queryData.getCurrentPage() - 1, 0) * queryData.getCurrentPageSize();
        for (int i = 0; i < addresses.size(); i++) {
            MacAddress address = addresses.get(i);
            MacAddressInfo info = new MacAddressInfo();
            info.setIndex(i + 1 + offset);
            info.setAddress(address.getAddress());
            info.setDescription(address.getDescription());
            // Each row repeats the list's id and name, taken from the list resolved above, so the
            // client needs no second lookup.
            info.setFilterId(filterId);
            info.setFilterName(macList.getName());
            info.setAddressId(address.getId());
            rows.add(info);
        }
        grid.setData(rows);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse addMacFilterAddress(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        MacAddressInfo info = (MacAddressInfo) JSONObject.toBean(params, MacAddressInfo.class);
        // isMac accepts six hex pairs separated by '-' or ':' and ignores surrounding spaces; the
        // separators may even be mixed, e.g. "aa-bb:cc-dd:ee-ff".
        if (info == null || info.getFilterId() == null || !isMac(info.getAddress())) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        MacAddress address = new MacAddress();
        // The trimmed input is passed through CommonUtils.toDashMac before storing, and the import
        // normalises the same way, so lookups by address compare like with like.
        address.setAddress(CommonUtils.toDashMac(info.getAddress().trim()));
        address.setDescription(info.getDescription());
        // A fresh MacAddress without an id goes to editMacAddress; the modify handler below calls
        // the same delegate method with a loaded address.
        return editMacAddress(info.getFilterId(), address);
    }

    @Override
    public OperationResponse modifyMacFilterAddress(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        MacAddressInfo info = (MacAddressInfo) JSONObject.toBean(params, MacAddressInfo.class);
        if (info == null || info.getFilterId() == null || info.getAddressId() == null || !isMac(info.getAddress())) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The stored address is loaded so its id and other fields are kept; only the address text
        // and the description are overwritten.
        MacAddress address = getMacAddressById(info.getAddressId());
        if (address == null) {
            return new OperationResponse(ResErrorCode.MAC_ADDRESS_NOT_EXIST);
        }
        address.setAddress(CommonUtils.toDashMac(info.getAddress().trim()));
        address.setDescription(info.getDescription());
        return editMacAddress(info.getFilterId(), address);
    }

    @Override
    public OperationResponse deleteMacFilterAddress(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        MacAddressInfo info = (MacAddressInfo) JSONObject.toBean(params, MacAddressInfo.class);
        if (info == null || info.getFilterId() == null || info.getAddressId() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // An unknown list is reported as MAC_ADDRESS_DELETE_FAILED; whether the address itself
        // exists is left to the delegate.
        if (getById(info.getFilterId()) == null) {
            return new OperationResponse(ResErrorCode.MAC_ADDRESS_DELETE_FAILED);
        }
        return delMacAddress(info.getFilterId(), info.getAddressId());
    }

    /**
     * Ids and names of the current site's lists, as {"data": [...]}.
     */
    @Override
    public OperationResponse getMacFilterGroupList(ControlType type, JSONObject control) {
        List<MacFilterInfo> infos = new ArrayList<>();
        // Reads no params; the result is built for the current site's lists, and a null result
        // gives "data": [] rather than leaving the key out.
        List<StationMacList> macLists = getAllWithLazyLoad();
        if (macLists != null) {
            for (StationMacList macList : macLists) {
                MacFilterInfo info = new MacFilterInfo();
                info.setId(macList.getId());
                info.setName(macList.getName());
                infos.add(info);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", infos);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Imports the addresses of the uploaded file (part "file", else the first part) into list
     * "filterId".
     */
    @Override
    public OperationResponse uploadFilterAddressFile(HttpServletRequest request, HttpServletResponse response,
            ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        // A request that is not multipart is answered as an empty upload, the same code as a
        // multipart request with no file.
        if (!(request instanceof MultipartHttpServletRequest)) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
        }
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartRequest.getFile("file");
        Iterator<String> names = multipartRequest.getFileNames();
        // The first named part is used only when no part is called "file".
        if (file == null && names.hasNext()) {
            file = multipartRequest.getFile(names.next());
        }
        if (file == null || file.isEmpty()) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
        }
        // The stream is closed after importAddressFile has read it. Parse errors are handled
        // inside the import, so this catch sees failures of opening or closing the stream.
        try (InputStream in = file.getInputStream()) {
            // A missing or non-numeric filterId becomes null here and is rejected as
            // INVALID_PARAMETER inside the import.
            return importAddressFile(intParam(params, "filterId"), file.getOriginalFilename(), in);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROC_FAILED);
        }
    }

    @Override
    public OperationResponse uploadFilterAddressFile(ControlType type, JSONObject control, String fileName,
            byte[] bytes) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        if (bytes == null || bytes.length <= 0) {
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_EMPTY);
        }
        // Same import path as the multipart upload, fed from the byte array; the file name still
        // decides between the CSV and Excel readers.
        return importAddressFile(intParam(params, "filterId"), fileName, new ByteArrayInputStream(bytes));
    }

    /**
     * Sends list "filterId" as an Excel file; 404 when the list is not found or cannot be written.
     */
    @Override
    public void downloadFilterAddressFile(HttpServletResponse response, ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        // Missing params, a missing or non-numeric id and an unknown list all end as a 404 with no
        // body.
        Integer filterId = (params == null) ? null : intParam(params, "filterId");
        StationMacList macList = (filterId == null) ? null : getById(filterId);
        if (macList == null) {
            response.setStatus(404);
            return;
        }
        try {
            // The workbook is built before reset(), so a failure while building it leaves the
            // response untouched apart from the 404 status set in the catch.
            byte[] content = exportAddressFile(macList);
            // reset() clears any status, headers or buffered output written earlier, so only the
            // Excel headers and body go out.
            response.reset();
            response.setContentType("application/vnd.ms-excel;charset=utf-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + exportFileName());
            OutputStream out = response.getOutputStream();
            out.write(content);
            out.flush();
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            response.setStatus(404);
        }
    }

    /**
     * Writes list "filterId" as an Excel file, Base64 encoded, to the Netty channel, with the
     * transfer id echoed in X-Transfer-Id.
     */
    @Override
    public OperationResponse downloadFilterAddressFile(String type, ControlType control, JSONObject ctx,
            ChannelHandlerContext ctx2) {
        // Here the request JSON arrives as ctx and the transfer id as the string type, which is
        // echoed back in X-Transfer-Id.
        JSONObject params = ctx.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        Integer filterId = intParam(params, "filterId");
        StationMacList macList = (filterId == null) ? null : getById(filterId);
        if (macList == null) {
            // Unlike the servlet variant, failures are reported as a FAILURE response and nothing
            // is written to the channel.
            return CommonResponses.FAILURE;
        }
        try {
            // The whole workbook is Base64 encoded, which the "Encode: base64" header announces;
            // Content-Length is the encoded size, e.g. a 3000 byte workbook is sent as 4000 bytes.
            byte[] body = Base64.getEncoder().encode(exportAddressFile(macList));
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.wrappedBuffer(body));
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            response.headers().set("X-Transfer-Id", type);
            response.headers().set("Encode", "base64");
            response.headers().set("Content-Disposition", "attachment;filename=" + exportFileName());
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
            // The file travels on the channel as its own HTTP response; the SUCCESS returned
            // afterwards is a separate reply to the control call.
            ProxyServerHolder.writeAndFlush(ctx2, response);
            return CommonResponses.SUCCESS;
        } catch (IOException e) {
            logger.warn(e.toString(), e);
            return CommonResponses.FAILURE;
        }
    }

    /**
     * Whether list "filterId" already holds the most addresses a list may hold, as {"data": bool}.
     */
    @Override
    public OperationResponse checkMacFilterOverLimit(ControlType type, JSONObject control) {
        JSONObject params = control.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_REQUEST;
        }
        Integer filterId = intParam(params, "filterId");
        if (filterId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Counted straight from the repository, so the answer reflects stored addresses and not a
        // cached list; a null count is read as not full.
        Long addressCount = macAddressRepository.countByFilterId(filterId);
        Map<String, Object> data = new HashMap<>();
        // Uses >= because a list already at the maximum cannot take one more: with maximum N, a
        // count of N gives true and N-1 gives false.
        data.put("data", addressCount != null && addressCount >= CommonResponses.MAX_MAC_ADDRESS_NUM);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    private static OperationResponse toResponse(OperationResult result) {
        // A null result becomes OPERATION_FAILED; otherwise the OperationResponse is built from
        // the result.
        return result == null ? CommonResponses.OPERATION_FAILED : new OperationResponse(result);
    }

    private static boolean isMac(String address) {
        // The match covers the whole trimmed string, so "AA-BB-CC-DD-EE-FF " passes but
        // "AA-BB-CC-DD-EE-FF-00" and "AABBCCDDEEFF" do not.
        return address != null && MAC_PATTERN.matcher(address.trim()).matches();
    }

    /**
     * The caller must pass a non-null value. Parsing the trimmed text gives "12 " as 12, while
     * "1.5" or "99999999999", which overflows int, throws NumberFormatException and yields null.
     */
    private static Integer toInteger(Object value) {
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An integer request parameter, or null when it is missing or not a number. */
    private static Integer intParam(JSONObject params, String key) {
        // opt returns null for a missing key, which is checked before toInteger is called.
        Object value = params.opt(key);
        return value == null ? null : toInteger(value);
    }

    /**
     * Reads a ".csv" file, or else an Excel file, whose rows hold an address and a description
     * after one header row. All addresses must be valid and the list must keep within
     * MAX_MAC_ADDRESS_NUM; addresses already in the list count once.
     */
    private OperationResponse importAddressFile(Integer filterId, String fileName, InputStream in) {
        // The list must exist before the file is read, so a bad filterId costs no parsing; an
        // empty file name gives INVALID_PARAMETER because the reader choice depends on it.
        if (filterId == null || getById(filterId) == null || StringUtil.isEmpty(fileName)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        List<String[]> rows;
        try {
            // The extension check ignores case, so "LIST.CSV" is read as CSV; every other name,
            // including ones with no extension, goes to the Excel reader.
            if (fileName.toLowerCase().endsWith(".csv")) {
                rows = CsvUtils.readCsv(in);
            } else {
                rows = new ExcelUtil().readExcel(in, fileName, 2);
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            logger.error("Proc upload file failed!");
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_PROC_FAILED);
        }

        // The thread's current site is stamped on every imported address.
        String site = SiteHolder.getThreadSite();
        List<MacAddress> addresses = new ArrayList<>();
        int newCount = 0;
        for (String[] row : rows) {
            // Rows with no first cell or a blank one are skipped rather than rejected, so blank
            // lines in the file are harmless.
            if (row.length == 0 || row[0] == null || row[0].trim().isEmpty()) {
                continue;
            }
            // The first invalid address stops the whole import before anything is saved, so a file
            // is either checked in full or not applied.
            if (!isMac(row[0])) {
                logger.error("Not a macaddress = " + row[0].trim());
                return new OperationResponse(ResErrorCode.UPLOAD_FILE_INVALID_MAC);
            }
            MacAddress address = new MacAddress();
            address.setAddress(CommonUtils.toDashMac(row[0].trim()));
            // A missing or null second column gives an empty description rather than null.
            address.setDescription(row.length > 1 && row[1] != null ? row[1].trim() : "");
            address.setSite(site);
            // An address already in this list takes over the stored id and list id, so saving it
            // updates that record and it is not counted as new.
            MacAddress stored = macAddressRepository.findByAddressAndFilterId(address.getAddress(), filterId);
            if (stored != null) {
                address.setId(stored.getId());
                address.setFilterId(stored.getFilterId());
            } else {
                newCount++;
            }
            addresses.add(address);
        }
        // A file whose rows are all blank ends here with UPLOAD_FILE_NO_MAC.
        if (addresses.isEmpty()) {
            logger.error("Empty Mac address file.");
            return new OperationResponse(ResErrorCode.UPLOAD_FILE_NO_MAC);
        }

        Long stored = macAddressRepository.countByFilterId(filterId);
        // Only new addresses are added to the stored count. If the list holds 5 fewer than
        // MAX_MAC_ADDRESS_NUM, a file with 6 new addresses is rejected while one with 5 new
        // addresses passes, however many already-stored ones it repeats.
        if (newCount + (stored == null ? 0 : stored) > CommonResponses.MAX_MAC_ADDRESS_NUM) {
            Map<String, Object> data = new HashMap<>();
            data.put("data", "over");
            return new OperationResponse(ResErrorCode.UPLOAD_MAC_NUM_OVER_LIMIT, data);
        }
        // Saving starts only after the limit check, so a rejected file saves nothing; each address
        // goes through the same delegate call as a single add or edit.
        for (MacAddress address : addresses) {
            editMacAddress(filterId, address);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, "Success", null);
    }

    /** The list's addresses as an Excel workbook (columns "Mac Address", "Description"). */
    private byte[] exportAddressFile(StationMacList macList) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A list with no addresses gives an empty row list, and the workbook is built from no
        // rows.
        if (macList.getAddresseList() != null) {
            for (MacAddress address : macList.getAddresseList()) {
                Map<String, Object> row = new HashMap<>();
                row.put("mac_address", address.getAddress());
                row.put("description", address.getDescription());
                rows.add(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The key array names the map keys used above in column order, paired by position with the
        // header titles written into the sheet.
        ExcelUtil.createWorkbook(rows, new String[] {"mac_address", "description"},
                new String[] {"Mac Address", "Description"}).write(out);
        return out.toByteArray();
    }

    /** "MacFilter_<site>_<yyyy-MM-dd-HH-mm>.xls" */
    private static String exportFileName() throws IOException {
        // The timestamp is cut to the minute, so two exports for the same site within one minute
        // get the same file name.
        String fileName = "MacFilter_" + SiteHolder.getThreadSite() + "_"
                + new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date()) + ".xls";
        // The name is encoded with the platform default charset and the bytes are read back as
        // ISO-8859-1, one char per byte, for use in the Content-Disposition header; a plain ASCII
        // name comes out unchanged.
        return new String(fileName.getBytes(), "iso-8859-1");
    }
}
