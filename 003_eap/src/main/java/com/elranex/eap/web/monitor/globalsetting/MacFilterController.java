/*
 * Manages MAC filter lists and the addresses in them. It creates, renames and deletes lists, adds,
 * edits and deletes single addresses, imports addresses in bulk from CSV or Excel, exports them to
 * an .xls file, and fills paged tables. An upload goes through a file reader into
 * createMacAddressList, which keeps rows whose first cell is a hyphen-separated MAC. Each kept row
 * then goes to the same editMacAddress service call that single edits use. A download runs the
 * other way: createRecord turns the list's addresses into maps keyed by the names handed to the
 * workbook builder. The address edit, delete and table handlers first confirm that the parent list
 * exists.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.MacAddress;
import com.elranex.eap.domain.globalsetting.StationMacList;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.globalsetting.service.MacAddressServiceI;
import com.elranex.eap.monitor.globalsetting.service.StationMacListServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.util.csv.CsvUtils;
import com.elranex.eap.util.excel.ExcelUtil;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.MacAddressInfo;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.MacFilterInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping("/globalsetting")
public class MacFilterController {
    @Autowired
    private StationMacListServiceI stationMacListService;
    @Autowired
    private MacAddressServiceI macAddressService;

    private static Logger logger = LoggerFactory.getLogger(MacFilterController.class);


    @RequestMapping(value = "editFilterName", method = RequestMethod.POST)
    public @ResponseBody OperationResult  editFilterName(@Valid MacFilterInfo entry, BindingResult br) {

        //validate before update or add, if invalid, return error message
        if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
            // Validation messages are returned before the service is reached.
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        // A missing id means a new list with this name; an id that is present renames that list.
        if (entry.getId() == null) {  //add
            return stationMacListService.addMacListName(entry.getName());
        } else {  //edit
            return stationMacListService.editMacListName(entry.getId(), entry.getName());
        }
    }

    @RequestMapping(value = "editFilterAddress", method = RequestMethod.POST)
    public @ResponseBody OperationResult  editFilterAddress(@Valid MacAddressInfo entry,BindingResult br){
        if(entry == null){
            return ConstVar.PARAM_ERROR_OR;
        }
        if(br.getAllErrors() != null && !br.getAllErrors().isEmpty()){
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        // Every address belongs to a list, so a request without a filter id is rejected before any
        // lookup.
        Integer filterId = entry.getFilterId();
        if(filterId==null){
            return ConstVar.PARAM_ERROR_OR;
        }
        // The parent list is checked before the address, so an unknown list gives its own message
        // even when an address id is also sent.
        StationMacList stationMacList = stationMacListService.getById(filterId);
        if(stationMacList == null){
            return  new OperationResult(false,"Filter entry is not existed.");
        }
        MacAddress address = null;
        // A missing addressId adds a new address, and an addressId that is present edits that
        // stored address, which must exist.
        if(entry.getAddressId()==null){// add
            address = new MacAddress();
        }else {  //edit
            address = stationMacListService.getMacAddressById(entry.getAddressId());
            if(address == null){
                return  new OperationResult(false,"Entry to edit is not existed.");
            }
        }
        address.setAddress(entry.getAddress());
        address.setDescription(entry.getDescription());
        // Adding and editing both go through the same service call with the parent list's id.
        return stationMacListService.editMacAddress(filterId,address);
    }



    /**
     * Builds MAC address entries from imported rows; rows without a valid MAC address are skipped.
     */
    private List<MacAddress> createMacAddressList(List<String[]> listob) {
        // A null row list gives null, which the upload handler treats the same as an empty import.
        if (listob == null) {
            return null;
        }

        // Only six hyphen-separated hex pairs pass. For example "00-1A-2b-3C-4D-5E" matches, but
        // "00:1A:2B:3C:4D:5E" and "001A2B3C4D5E" are logged and skipped.
        Pattern isMac = Pattern.compile("([A-Fa-f0-9]{2}-){5}[A-Fa-f0-9]{2}");

        SiteHolder.getThreadSite();
        List<MacAddress> macAddressList = new ArrayList<>();

        try {
            for (int i = 0; i < listob.size(); i++) {

                String[] lo = listob.get(i);
                // Cell 0 holds the address and cell 1 the description; shorter rows are skipped.
                if (lo.length < 2) {
                    continue;
                }
                MacAddress macAddress = new MacAddress();

                // A blank address cell is skipped silently, whereas a non-blank cell that fails
                // the pattern is logged.
                if (lo[0].trim().equals("")) {
                    continue;
                }

                Matcher ma = isMac.matcher(lo[0].trim());

                //check whether is  a mac address
                if (ma.matches()) {
                    macAddress.setAddress(String.valueOf(lo[0].trim()));
                    // A null description cell is stored as an empty string so every kept entry has
                    // a description.
                    macAddress.setDescription(lo[1] == null ? "" : lo[1].trim());
                    macAddressList.add(macAddress);
                } else {
                    logger.error("Not a macaddress = " + lo[0].trim());
                }
            }

            return macAddressList;

        } catch (Exception e) {
            logger.error("proc mac address failed!");
            e.printStackTrace();
        }
        return null;
    }

    @RequestMapping(value = "uploadFilterAddressFile", method = RequestMethod.POST)
    public @ResponseBody
    OperationResult uploadFilterAddressFile(HttpServletRequest request, HttpServletResponse response) {
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;

        Integer filterId = 0;
        OperationResult result = null;
        result = new OperationResult(false, "Some entries failed to be imported due to incorrect content or format.");

        InputStream in = null;
        List<String[]> listob = new ArrayList<String[]>();

        //get filter id
        String filterIdString = multipartRequest.getParameter("name_filterId");
        // The target list's id is read from the form field name_filterId sent along with the file.
        filterId = Integer.valueOf(filterIdString);

        MultipartFile file = multipartRequest.getFile("uploadFile");
        if (file.isEmpty()) {
            return new OperationResult(false, "File is empty!");
        }

        try {
            in = file.getInputStream();

            String fileName = file.getOriginalFilename();
            // Only a name ending exactly in ".csv" uses the CSV reader, and every other extension
            // goes to the Excel reader. A name without a dot throws inside the try and returns the
            // upload failure message.
            if (fileName.substring(fileName.lastIndexOf(".")).equals(".csv")) {
                listob = CsvUtils.readCsv(in);
            } else {
                listob = new ExcelUtil().readExcel(in, file.getOriginalFilename(), 15);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Proc upload file failed!");
            return new OperationResult(false, "Proce upload file failed!");

        }
        // Rows that are too short, blank or not MAC addresses have already been dropped here.
        List<MacAddress> macAddressList = createMacAddressList(listob);
        // Entries are saved one at a time in file order through the same call used for single
        // edits.
        if (!CollectionUtils.isEmpty(macAddressList)) {
            //save to database
            for (MacAddress address : macAddressList) {
                OperationResult or = stationMacListService.editMacAddress(filterId, address);
                // An address already listed is left as it is; any other failure, such as the
                // list's limit, stops the upload.
                if (!or.isSuccess() && !or.getMessage().contains("already existed")) {
                    return or;
                }
            }
            // Success is reported even when some rows were skipped as invalid or were already in
            // the list.
            return new OperationResult(true, "Success");
        } else {
            logger.error("Empty Mac address file.");
            return new OperationResult(false, "No import any entries!");
        }
    }

    /**********************************download address file begin************************************/

    private List<Map<String, Object>> createRecord(List<MacAddress> projects) {
        // A null address list gives null rows for the workbook.
        if (projects == null) {
            return null;
        }
        List<Map<String, Object>> listmap = new ArrayList<>();
        MacAddress project = null;

        for (int j = 0; j < projects.size(); j++) {
            project = projects.get(j);
            Map<String, Object> mapValue = new HashMap<>();
            // These keys must match the keys array passed to createWorkbook, or the columns come
            // out empty.
            mapValue.put("mac_address", project.getAddress());
            mapValue.put("description", project.getDescription());
            listmap.add(mapValue);
        }

        return listmap;
    }

    @RequestMapping(value = "downloadFilterAddressFile", method = RequestMethod.GET)
    public @ResponseBody
    void downloadFilterAddressFile(String filterId, HttpServletResponse response) {
        // A missing filterId gives 404, and an unknown id writes nothing.
        if (null == filterId) {
            response.setStatus(404);
            return;
        }
        Integer fId = Integer.valueOf(filterId);
        StationMacList stationMacList = null;
        //get out of database
        stationMacList = stationMacListService.getById(fId);

//        写入文件
        if (null != stationMacList) {
            // The file name is "MacFilter_", the current thread's site and the time to the minute
            // in yyyy-MM-dd-HH-mm form, with ".xls" appended below.
            String fileName = "MacFilter_" + SiteHolder.getThreadSite() + "_";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
            fileName = fileName.concat(sdf.format(new Date()).toString());

            List<MacAddress> projects = stationMacList.getAddresseList();
            List<Map<String, Object>> list = createRecord(projects);

            String[] columnNames = {"Mac Address", "Description"};
            String[] keys = {"mac_address", "description"};
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // The workbook is written to memory first so the whole file exists before any
                // response header is set. A write failure is only printed and leaves whatever
                // bytes were written.
                ExcelUtil.createWorkbook(list, keys, columnNames).write(os);
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;


            try {
                byte[] content = os.toByteArray();
                InputStream is = new ByteArrayInputStream(content);

                // reset clears any headers and buffered output already set, so only the Excel type
                // and attachment name go out.
                response.reset();
                response.setContentType("application/vnd.ms-excel;charset=utf-8");
                // The name's bytes in the default charset are re-read as ISO-8859-1 for the
                // Content-Disposition header.
                response.setHeader("Content-Disposition", "attachment;" + "filename=" + new String((fileName + ".xls").getBytes(), "iso-8859-1"));

                ServletOutputStream out = response.getOutputStream();
                bis = new BufferedInputStream(is);
                bos = new BufferedOutputStream(out);
                byte[] buff = new byte[2048];
                int bytesRead;
                // Simple read/write loop.
                while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
                    bos.write(buff, 0, bytesRead);
                }
            } catch (IOException e) {
                // Read or write failures while streaming, including failures on close, set status
                // 404.
                response.setStatus(404);
            } finally {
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

    }

    /**********************************download address file end***************************************/


    /**
     * @api {POST} /globalsetting/deleteFilterName Delete Filter List
     * @apiDescription 删除Filter List
     * @apiName deleteFilterName
     * @apiGroup Global Setting
     * @apiParam {Integer} id 过滤器名称id
     */
    @RequestMapping(value = "deleteFilterName", method = RequestMethod.POST)
    public @ResponseBody
    OperationResult deleteFilterName(Integer id) {
        // Negative ids are rejected, while zero and positive ids go to the service.
        if (id == null || id < 0) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return stationMacListService.delMacList(id);
    }

    /**
     * @api {POST} /globalsetting/deleteMacAddress Delete Filter Address
     * @apiDescription Deletes a MAC address from a filter list
     * @apiName deleteMacAddress
     * @apiGroup Global Setting
     */
    @RequestMapping(value = "deleteMacAddress", method = RequestMethod.POST)
    public @ResponseBody
    OperationResult deleteMacAddress(@Valid @RequestBody MacAddressInfo entry) {
        if (entry == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        // The parent list must exist; the address id is passed to the service as sent.
        StationMacList stationMacList = stationMacListService.getById(entry.getFilterId());
        if(stationMacList==null){
            return new OperationResult(false,"MAC address entry to delete is not existed.");
        }
        return stationMacListService.delMacAddress(entry.getFilterId(), entry.getAddressId());
    }


    //-------------------------for query begin-------------------------


    @RequestMapping(value = "stationMacList", method = RequestMethod.POST)
    public @ResponseBody
    Grid<StationMacList> getStationMacList(QueryData data) {

        Grid<StationMacList> grid = null;
        if(data==null){
            grid = new Grid(data);
            return grid;
        }
        // With no sort column given, rows are sorted by id.
        if (data.getSortName() == null || data.getSortName().equals("")) {
            data.setSortName("id");
        }
        grid = new Grid(data);
        grid.initFilters(data.getFilters());
        // The total is counted with the same filters before the page is fetched, so the grid can
        // show the full row count.
        long counts = stationMacListService.count(grid.getFilters(), grid.getSearchFilters());
        grid.setTotalRows(counts);
        List<StationMacList> stationMacLists = stationMacListService.getList(grid);
        if(stationMacLists==null || stationMacLists.isEmpty()){
            return grid;
        }
        ArrayList<StationMacList> rows = new ArrayList<>();

        for(StationMacList tmp : stationMacLists){
            // Each list's addresses are cleared so the table payload carries only list-level
            // fields; the addresses come from macAddressList.
            tmp.setAddresseList(null);
            rows.add(tmp);
        }

        grid.setData(rows);
        return grid;
    }

    @RequestMapping(value = "macAddressList", method = RequestMethod.POST)
    public @ResponseBody
    Grid<MacAddressInfo> getMacAddressList(QueryData data){
        Grid<MacAddressInfo> grid = new Grid(data);
        Integer filterId = null;
        try{
            // A missing filterId or one that is not an integer returns the empty grid before any
            // query.
            filterId = Integer.parseInt(data.getFilters().get("filterId").toString());
        }catch (Exception e){
            return grid;
        }
        // The parsed Integer replaces the raw filter value so the service filters on a number.
        data.getFilters().put("filterId",filterId);
        grid.initFilters(data.getFilters());
        // The search key is matched against the address column only.
        grid.initSearch(data.getSearchKey(), new String[]{"address"});
        Long counts = macAddressService.count(grid);

        if(filterId==null){
            return grid;
        }
        // An unknown list returns the grid with no rows and no total.
        StationMacList macList = stationMacListService.getById(filterId);
        if(macList==null){
            return grid;
        }
        grid.setTotalRows(counts);
        List<MacAddress> macAddressList= macAddressService.getList(grid);
        if(macAddressList==null){
            return grid;
        }
        ArrayList<MacAddressInfo> rows = new ArrayList<>();
        int pageNum = data.getCurrentPage();
        int pageSize = data.getCurrentPageSize();
        // The index counts across pages. For example, page 3 with 10 rows per page gives an offset
        // of 20, so rows are numbered 21 to 30.
        int idoffset = (pageNum - 1) * pageSize;
        for(int i=0;i<macAddressList.size();i++){
            MacAddress address = macAddressList.get(i);
            MacAddressInfo info = new MacAddressInfo();
            info.setIndex(i+1+idoffset);
            info.setAddress(address.getAddress());
            info.setDescription(address.getDescription());
            info.setFilterId(filterId);
            info.setFilterName(macList.getName());
            info.setAddressId(address.getId());
            rows.add(info);
        }
        grid.setData(rows);
        return grid;

    }

    @RequestMapping(value = "getMacFilterList", method = RequestMethod.GET)
    public @ResponseBody List<MacFilterInfo> getMacFilterList(){
        List<MacFilterInfo> infos = new ArrayList<>();
        // Only each list's id and name are copied out. A null from the service returns null, and
        // an empty result returns an empty list.
        List<StationMacList> stationMacLists = stationMacListService.getAllWithLazyLoad();
        if(stationMacLists==null){
            return null;
        }
        for(StationMacList stationMacList:stationMacLists){
            MacFilterInfo info = new MacFilterInfo();
            info.setId(stationMacList.getId());
            info.setName(stationMacList.getName());
            infos.add(info);
        }
        return infos;
    }
}
