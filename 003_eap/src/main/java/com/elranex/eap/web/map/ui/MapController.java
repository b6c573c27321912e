/*
 * Serves the map pages: uploading floor-plan images, listing, renaming, selecting and deleting
 * maps, and placing access points on them. An upload is written to disk by FileUtil and stored
 * through mapService, and the stored map then points at getMapFile with its id so the browser can
 * fetch the image back. getMaps adds a default map when none exist, so the page always has one to
 * show. getMapAps first marks the requested map as selected. It then turns the APs on that map,
 * followed by the unlocated APs, into MapAp views, each with client counts and a channel summary
 * built by calcChannel and formateChannel.
 */
package com.elranex.eap.web.map.ui;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.eap.bean.Location;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.MapServiceI;
import com.elranex.eap.monitor.util.WriteUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.monitor.monitor.model.MapAp;
import com.elranex.eap.monitor.monitor.model.MapApDetail;
import com.elranex.eap.web.monitor.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/map")
public class MapController {
	@Autowired
	private MapServiceI mapService;
	@Autowired
	private ApServiceI apService;
	@Autowired
	private ClientServiceI clientService;
	@Autowired
	private RegionServiceI regionService;

	/**
	 * Puts the optional selectedApMac into the model, or null when the parameter is absent, and
	 * returns the "map/index" view name.
	 */
	@RequestMapping("/index")
	public String mapIndex(@RequestParam(value = "selectedApMac", required = false) String apMac, ModelMap mm) {
		mm.addAttribute("selectedApMac", apMac);
		return "map/index";
	}

	/**
	 * Answers through the response writer with WriteUtil output tagged "printUploadResult" instead
	 * of a response body. The steps run in order (name check, save, size check, store), and each
	 * failure writes its message and returns early.
	 */
	@RequestMapping(value = "addMap", method = RequestMethod.POST)
	public void addMap(String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		if (name == null) {
			writer.write(WriteUtil.writeResult(new OperationResult(false, "Map name can not be null."),
					"printUploadResult"));
			return;
		}

		String file = FileUtil.saveFile(request);
		if (file == null) {
			writer.write(WriteUtil.writeResult(new OperationResult(false, "Failed to save map file."),
					"printUploadResult"));
			return;
		}

		File mapFile = new File(file);
		// The limit is 12 * 1024 * 1024 = 12,582,912 bytes, so a file of exactly that size passes
		// and one byte more is rejected. The check runs after FileUtil has already written the
		// file.
		if (mapFile.length() > 12 * 1024 * 1024) {
			writer.write(WriteUtil.writeResult(new OperationResult(false, "Map file is too large, max size is 12M."),
					"printUploadResult"));
			return;
		}

		Map map = new Map();
		map.setName(name);
		map.setFilePath(file);
		// A new map starts with a ppm of 0.0; setMapPpm later accepts only values above zero.
		map.setPpm(0.0);
		// Reassigned because the map returned by addMap carries the id that the next line needs.
		map = mapService.addMap(map);
		// The file URL contains the id, which exists only after addMap, so refreshMap stores the
		// map a second time with the URL filled in.
		map.setFile("/map/getMapFile?mapId=" + map.getId());
		mapService.refreshMap(map);
		writer.write(WriteUtil.writeResult(map, "printUploadResult"));
	}

	@RequestMapping(value = "getMaps", method = RequestMethod.POST)
	@ResponseBody
	public List<Map> getMaps() {
		List<Map> maps = mapService.getMaps();
		// After the default map is added, the list is read again so the response includes it.
		if (CollectionUtils.isEmpty(maps)) {
			// 如果map列表为空，则增加一个默认地图
			addDefaultMap();
		}
		return mapService.getMaps();
	}

	@RequestMapping(value = "getSelectedMap", method = RequestMethod.POST)
	@ResponseBody
	public Map getSelectedMap() {
		return mapService.getSelectMap();
	}

	@RequestMapping(value = "updateMap", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult updateMap(String mapId, String name) {
		// Both fields are required; the shared ConstVar.PARAM_ERROR_OR result is returned when
		// either is null.
		if (mapId == null || name == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		Map map = mapService.getMap(mapId);
		if (map == null) {
			return new OperationResult(false, "Map to update is not existed.");
		}
		map.setName(name);
		return mapService.refreshMap(map);
	}

	@RequestMapping(value = "selectMap", method = RequestMethod.POST)
	@ResponseBody
	public boolean changeSelectMap(String mapId) {
		return selectMap(mapId);
	}

	@RequestMapping(value = "deleteMap", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult deleteMap(String mapId) {
		if (mapId == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		return mapService.deleteMap(mapId);
	}

	@RequestMapping(value = "setMapPpm", method = RequestMethod.POST)
	@ResponseBody
	public boolean setMapPpm(String mapId, double ppm, String dimension) {
		// Rejects a null mapId or dimension and any ppm of zero or below; an unknown mapId also
		// yields false.
		if (StringUtil.isNull(mapId) || ppm <= 0 || StringUtil.isNull(dimension)) {
			return false;
		}
		Map map = mapService.getMap(mapId);
		if (map == null) {
			return false;
		}
		map.setPpm(ppm);
		map.setDimension(dimension);
		mapService.refreshMap(map);
		return true;
	}

	@RequestMapping(value = "locate", method = RequestMethod.POST)
	@ResponseBody
	public boolean locate(String apMac, String mapId, Double x, Double y) {
		if (apMac == null || mapId == null) {
			return false;
		}

		// Updates the AP's existing Location object (located flag, map and coordinates) and saves
		// it through apService.locate.
		Location location = apService.getApDetail(apMac).getLocation();
		location.setLocated(true);
		location.setMapId(mapId);
		location.setPosX(x);
		location.setPosY(y);
		return apService.locate(apMac, location);
	}

	@RequestMapping(value = "unlocate")
	@ResponseBody
	public boolean unlocate(String apMac) {
		if (apMac == null) {
			return false;
		}
		return apService.unLocate(apMac);
	}

	/**
	 * lock and unlock share apService.lock and differ only in the flag passed (true or false).
	 */
	@RequestMapping(value = "lock")
	@ResponseBody
	public boolean lock(String apMac) {
		if (apMac == null) {
			return false;
		}
		return apService.lock(apMac, true);
	}

	@RequestMapping(value = "unlock")
	@ResponseBody
	public boolean unlock(String apMac) {
		if (apMac == null) {
			return false;
		}
		return apService.lock(apMac, false);
	}

	@RequestMapping(value = "getMapAps", method = RequestMethod.POST)
	@ResponseBody
	public List<MapAp> getMapAps(String mapId) {
		// The selection is a side effect of loading a map's APs; its boolean result is not used
		// here.
		selectMap(mapId);

		List<Ap> aps = apService.getMapAps(mapId);
		List<MapAp> mapAps = new ArrayList<MapAp>();
		if (aps != null) {
			// APs placed on this map come first in the result and unlocated APs follow; null
			// entries from generateMapAp are skipped.
			for (int i = 0; i < aps.size(); i++) {
				MapAp mapAp = generateMapAp(aps.get(i));
				if (mapAp != null) {
					mapAps.add(mapAp);
				}
			}
		}

		aps = apService.getUnLocatedAps();
		if (aps != null) {
			for (int i = 0; i < aps.size(); i++) {
				MapAp mapAp = generateMapAp(aps.get(i));
				if (mapAp != null) {
					mapAps.add(mapAp);
				}
			}
		}
		return mapAps;
	}

	@RequestMapping(value = "getMapFile")
	public void getMapFile(String mapId, HttpServletResponse response) throws Exception {
		if (mapId == null)
			return;

		// The whole file is read into a buffer sized from the file's length. The loop stops when
		// the buffer is full or read returns -1. For example, a 1000-byte file read as 600 bytes
		// and then 400 bytes ends with offset 1000, so it is written out; a short read throws an
		// IOException.
		Map map = mapService.getMap(mapId);
		File file = new File(map.getFilePath());
		FileInputStream fi = new FileInputStream(file);
		byte[] buffer = new byte[(int) file.length()];
		int offset = 0;
		int numRead = 0;
		while ((offset < buffer.length) && ((numRead = fi.read(buffer, offset, buffer.length - offset)) >= 0)) {
			offset += numRead;
		}
		if (offset != buffer.length) {
			fi.close();
			throw new IOException("Could not completely read file " + file.getName());
		}
		fi.close();
		response.getOutputStream().write(buffer);
	}

	private boolean selectMap(String mapId) {
		if (mapId == null)
			return false;
		return mapService.setSelectMap(mapId, true);
	}

	/**
	 * For an adopted AP, counts its active clients twice, once as non-guest and once as guest. For
	 * any other AP, builds the detail with "N/A" as the channel and zero counts, and the MapAp
	 * flag false.
	 */
	private MapAp generateMapAp(Ap ap) {
		if (ap == null) {
			return null;
		}
		if (ap.isAdopted()) {
			// ap正常接入
			List<QueryFilter> filters = new ArrayList<QueryFilter>();
			filters.add(new QueryFilter("apMac", ap.getMac(), QueryFilter.FilterType.eq));
			filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
			filters.add(new QueryFilter("isGuest", false, QueryFilter.FilterType.eq));
			long users = clientService.count(filters, null);
			// Index 2 is the isGuest=false filter added third. Removing it and adding isGuest=true
			// makes the second count differ only in the guest flag, so the order of the adds above
			// matters.
			filters.remove(2);
			filters.add(new QueryFilter("isGuest", true, QueryFilter.FilterType.eq));
			long guests = clientService.count(filters, null);

			// The counts are cast from long to int for MapApDetail.
			MapApDetail detail = new MapApDetail(ap.getName(), ap.getMac(), ap.getIp(), calcChannel(ap),
					(int) users, (int) guests);
			MapAp mapAp = new MapAp(ap, detail, true);
			return mapAp;
		} else {
			// ap未正常接入
			MapApDetail detail = new MapApDetail(ap.getName(), ap.getMac(), ap.getIp(), "N/A", 0, 0);
			MapAp mapAp = new MapAp(ap, detail, false);
			return mapAp;
		}
	}

	/**
	 * The default map points its file at a bundled static image rather than getMapFile, has an
	 * empty filePath and is marked selected, with dimension "m".
	 */
	private void addDefaultMap() {
		Map defaultMap = new Map();
		defaultMap.setFile("./css/images/map-demo.png");
		defaultMap.setFilePath("");
		defaultMap.setName("Default");
		defaultMap.setPpm(0.0);
		defaultMap.setDimension("m");
		defaultMap.setSelected(true);
		mapService.addMap(defaultMap);
	}

	/**
	 * Builds text such as "6(2.4GHz), 36(5GHz)". A configured channel of "0" means the actual
	 * channel is read from wp2g or wp5g. Any other value is looked up by RegionUtil using the
	 * device's region, with the flag true for 2.4 GHz and false for 5 GHz. When the 2.4 GHz part
	 * stays "N/A", a 5 GHz part is appended to it, giving for example "N/A, 36(5GHz)".
	 */
	private String calcChannel(Ap ap) {
		String channel = "N/A";
		String configChannel = "";
		if (ap.getRadio() != null) {
			configChannel = ap.getRadio().getChannel();
			if (!configChannel.equals("0")) {
				String channelName = RegionUtil.getChannelByRegionAndValue(
						CountryCode.getCountry(ap.getDeviceMisc().getCustomizeRegion()), Integer.parseInt(configChannel),
						true);

				if (channelName != null) {
					String formatted = formateChannel(channelName);
					if (!formatted.equals("N/A")) {
						channel = formatted + "(2.4GHz)";
					}
				}
			} else if (ap.getWp2g() != null) {
				// 如果2G设置为自动信道
				configChannel = formateChannel(ap.getWp2g().getActualChannel());
				if (!configChannel.equals("N/A")) {
					channel = configChannel + "(2.4GHz)";
				}
			}
		}

		if (ap.getRadio5g() != null) {
			configChannel = ap.getRadio5g().getChannel();
			if (!configChannel.equals("0")) {
				String channelName = RegionUtil.getChannelByRegionAndValue(
						CountryCode.getCountry(ap.getDeviceMisc().getCustomizeRegion()), Integer.parseInt(configChannel),
						false);
				if (channelName != null) {
					String formatted = formateChannel(channelName);
					if (!formatted.equals("N/A")) {
						channel = channel + ", " + formatted + "(5GHz)";
					}
				}
			} else if (ap.getWp5g() != null) {
				// 如果5G设置为自动信道
				configChannel = formateChannel(ap.getWp5g().getActualChannel());
				if (!configChannel.equals("N/A")) {
					channel = channel + ", " + configChannel + "(5GHz)";
				}
			}
		}
		return channel;
	}

	/**
	 * Returns "N/A" unchanged, and otherwise the trimmed text before the first "/": for example,
	 * "36 / 5180" gives "36". An input of "/" splits into an empty array and returns "N/A".
	 */
	private String formateChannel(String channel) {
		if (channel.equals("N/A")) {
			return channel;
		}
		String[] strs = channel.split("/");
		if (strs.length <= 0)
			return "N/A";
		return strs[0].trim();
	}
}
