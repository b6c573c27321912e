/*
 * Spring MVC endpoints under /monitor list detected rogue APs, mark them trusted or untrusted,
 * delete them, and export or import the trusted list as a file, all through RogueServiceI. The
 * listing builds a Grid from the request and filters on trust status. It searches ssid, mac and
 * apMac, counts from the grid's filter lists, then fetches the page. Export and import write
 * straight to the servlet response rather than returning a @ResponseBody value.
 */
package com.elranex.eap.web.monitor.monitor;

import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.monitor.util.WriteUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.web.monitor.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/monitor")
public class RogueController {

	@Autowired
	private RogueServiceI rogueService;

	private static final Logger logger = LoggerFactory
			.getLogger(RogueController.class);
	/**
	 * This is the base of the exported file name; rogueExport appends a timestamp and .cfg to it.
	 */
	private static final String ROGUE_TRUST_FILENAME = "Trusted_Ap_List";

	@RequestMapping(value = "allRogues", method = RequestMethod.POST)
	@ResponseBody
	public Grid<RogueAp> getRogueList(QueryData data) {
		Grid<RogueAp> grid = new Grid<RogueAp>(data);
		String status = (String) data.getFilters().get("isTrusted");
		// Any present isTrusted value other than "true" in any case lists untrusted APs. With no
		// key, both trusted and untrusted APs are listed.
		if (status != null) {
			if(status.equalsIgnoreCase("true")){
				grid.initFilters("isTrusted", Boolean.valueOf(true), QueryFilter.FilterType.eq);
			}else{
				grid.initFilters("isTrusted", Boolean.valueOf(false), QueryFilter.FilterType.eq);
			}
		}

		grid.initSearch(data.getSearchKey(),
				new String[] { "ssid", "mac", "apMac" });

		// Filters and search filters go to count separately, while getList receives the whole
		// grid.
		long total = rogueService.count(grid.getFilters(),
				grid.getSearchFilters());
		grid.setTotalRows(total);

		List<RogueAp> rogueList = rogueService.getList(grid);
		// The page rows are copied into a new ArrayList before they are set on the grid.
		grid.setData(new ArrayList<RogueAp>(rogueList));
		return grid;
	}

	@RequestMapping(value = "trust", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult trust(String rogueId) {
		if (rogueId != null) {
			return rogueService.trust(rogueId);
		}
		return ConstVar.PARAM_ERROR_OR;
	}
	

	@RequestMapping(value = "untrust", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult untrust(String rogueId) {
		if (rogueId != null) {
			return rogueService.unTrust(rogueId);
		}
		return ConstVar.PARAM_ERROR_OR;
	}
	
	
	@RequestMapping("rogueExport")
	public void rogueExport(HttpServletResponse response){
		try {
			OutputStream os = response.getOutputStream();
			// 获取系统当前时间作为文件名称的一部分
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String date = formatter.format(System.currentTimeMillis());
			// Colons become dashes and the space becomes an underscore, which gives a name of the
			// form Trusted_Ap_List(yyyy-MM-dd_HH-mm-ss).cfg.
			date = date.replace(":", "-");
			date = date.replace(" ", "_");
			String fileName = ROGUE_TRUST_FILENAME + "(" + date + ")" + ".cfg"; // 设置文件名称
			// reset clears any buffered content, the status and the headers before the download
			// headers are set. The service then writes the trust list into the stream obtained
			// above.
			response.reset();
			response.setCharacterEncoding("utf-8"); // 设置字符编码
			response.setHeader("Cache-Control", "max-age:3"); // 设置缓存时间
			response.setHeader("Content-Disposition", "attachment;fileName="
					+ new String(fileName.getBytes("UTF-8"), "UTF-8"));

			rogueService.exportTrustList(os);
		} catch (IOException e) {
			logger.warn("exception .", e);
		}
	}
	
	@RequestMapping(value = "rogueImport", method = RequestMethod.POST)
	public void rogueImport(int importMode, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setCharacterEncoding("UTF-8");
		// Only modes 0 and 1 are accepted; any other value writes the parameter-error result under
		// the importResult key and returns before the upload is read.
		PrintWriter writer = response.getWriter();
		// importMode: 0 = 替换, 1 = 追加
		if(importMode < 0 || importMode > 1) {
			writer.write(WriteUtil.writeResult( ConstVar.PARAM_ERROR_OR, "importResult"));
			return;
		}
		// The uploaded bytes are turned into a string using the platform default charset. Mode 0
		// passes true to importTrustList to replace the list, and mode 1 passes false to append to
		// it.
		String trustXml = new String(FileUtil.upload(request));
		writer.write(WriteUtil.writeResult(rogueService.importTrustList(trustXml, importMode == 0), "importResult"));
	}
	
	@RequestMapping(value = "rogueDelete", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult deleteRogue(@RequestParam String rogueId){
		// rogueId is a required request parameter, so Spring rejects a request without it before
		// this method runs.
		return rogueService.delete(rogueId);
	}
	
	@RequestMapping(value="rogueClear", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult deleteAllRogues(@RequestParam Boolean isTrust){
		// isTrust is passed straight to deleteAll, which decides from it which rogue APs are
		// removed.
		return rogueService.deleteAll(isTrust);
	}
}
