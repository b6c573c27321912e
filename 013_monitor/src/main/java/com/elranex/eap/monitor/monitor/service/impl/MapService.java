/*
 * Manages map records and their picture files for each site. It lists, selects, renames and scales
 * maps, creates them from HTTP multipart or cloud byte uploads, serves their pictures, and deletes
 * them together with their GridFS files and Ap placements. Most lookups use the current thread's
 * site from SiteHolder, and findSiteMap limits id lookups to that site. The JSON handlers unpack
 * reqData's "params" object, validate it, and then call plain methods such as getMap, refreshMap,
 * deleteMap and setSelectMap. Picture storage goes through the portal web UI element service, and
 * per-Ap client counts come from the client service.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryFilter.FilterType;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.monitor.model.MapAp;
import com.elranex.eap.monitor.monitor.model.MapApDetail;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.monitor.service.ClientServiceI;
import com.elranex.eap.monitor.monitor.service.MapServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import io.netty.channel.ChannelHandlerContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@KeepClass
public class MapService implements MapServiceI {

    /**
     * Repository for map documents; queried by site, by selection flag, or in full for the count
     * limit and bulk operations.
     */
    @Autowired
    private MapRepository mapRepo;

    /**
     * Used only by deleteMap, to find Ap records whose location points at a removed map and detach
     * them.
     */
    @Autowired
    private ApRepository apRepo;

    private ApServiceI apService;

    private ClientServiceI clientService;

    private PortalWebUIElementServiceI portalWebUIElementService;

    /**
     * Shared class-wide logger; logs invalid params, failed picture loads and failed saves.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(MapService.class);

    public void setMapRepo(MapRepository mapRepo) {
        this.mapRepo = mapRepo;
    }

    public void setApRepo(ApRepository apRepo) {
        this.apRepo = apRepo;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    public void setClientService(ClientServiceI clientService) {
        this.clientService = clientService;
    }

    public void setPortalWebUIElementService(
            PortalWebUIElementServiceI portalWebUIElementService) {
        this.portalWebUIElementService = portalWebUIElementService;
    }

    /**
     * Returns the current site's maps under the key "data". A site with no maps first gets a
     * selected "Default" map from addDefaultMap and is then queried again, so the first listing of
     * a new site never comes back empty unless that save fails.
     */
    @Override
    public OperationResponse getMapList(ControlType controlType, JSONObject reqData) {
        List<Map> maps = mapRepo.findBySite(SiteHolder.getThreadSite());
        if (CollectionUtils.isEmpty(maps)) {
            addDefaultMap(SiteHolder.getThreadSite());
            maps = mapRepo.findBySite(SiteHolder.getThreadSite());
        }
        java.util.Map<String, Object> rspData = new HashMap<>(2);
        rspData.put("data", maps);
        return new OperationResponse(ResErrorCode.SUCCESS, rspData);
    }

    /**
     * Unwrapped list of the current site's maps, used by deleteMap to pick a replacement
     * selection.
     */
    @Override
    public List<Map> getMaps() {
        return mapRepo.findBySite(SiteHolder.getThreadSite());
    }

    /**
     * Looks up the current site's maps flagged as selected.
     */
    @Override
    public Map getSelectMap() {
        List<Map> maps = mapRepo.findByIsSelectedAndSite(true, SiteHolder.getThreadSite());
        // Zero selected maps and two or more selected maps both give null, so callers only get a
        // map when exactly one is selected.
        if (maps == null || maps.isEmpty() || maps.size() != 1) {
            return null;
        }
        return maps.get(0);
    }

    /**
     * Marks mapId as the site's selected map and returns false only when mapId is not among the
     * current site's maps. The status argument does not affect the outcome.
     */
    @Override
    public boolean setSelectMap(String mapId, boolean status) {
        Map selectedMap = getSelectMap();
        Map map = findSiteMap(mapId);
        if (map == null) {
            return false;
        }
        // Selecting the map that is already the single selected map changes nothing and still
        // returns true.
        if (selectedMap != null && selectedMap.getId().equals(mapId)) {
            return true;
        }
        // The old selection is cleared and saved before the new one is set. This keeps
        // getSelectMap at exactly one match, since two selected maps would make it return null.
        if (selectedMap != null) {
            selectedMap.setSelected(false);
            mapRepo.save(selectedMap);
        }
        map.setSelected(true);
        mapRepo.save(map);
        return true;
    }

    /**
     * Stamps the current thread's site on the map before saving, so uploaded maps always belong to
     * the caller's site; returns the saved entity, or null for null input.
     */
    @Override
    public Map addMap(Map map) {
        if (map == null) {
            return null;
        }
        map.setSite(SiteHolder.getThreadSite());
        return mapRepo.save(map);
    }

    /**
     * Deletes one map of the current site and cleans up after it. The steps are: remove the
     * record, remove its GridFS picture, detach every Ap placed on it, and, if it was the selected
     * map, select the first map the site still has.
     */
    @Override
    public OperationResponse deleteMap(String mapId) {
        if (mapId == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        Map map = findSiteMap(mapId);
        if (map == null) {
            return new OperationResponse(ResErrorCode.DELETE_MAP_NOT_EXIST);
        }
        // The map object is still held after the repository delete, so its fileId and selected
        // flag can be read below.
        mapRepo.delete(map);

        String fileId = map.getFileId();

        if (null != fileId) {
            // fileId must be a valid ObjectId hex string here, because the ObjectId constructor
            // throws on anything else.
            portalWebUIElementService.delGridFSFileById(new ObjectId(fileId));
        }

        // Each Ap on the removed map is reset to unlocated, unlocked and mapless, which leaves it
        // to show up in getUnLocatedAps on later listings.
        List<Ap> apsOnMap = apRepo.findByLocation_mapId(mapId);
        if (apsOnMap != null && !apsOnMap.isEmpty()) {
            int size = apsOnMap.size();
            Ap ap = null;
            for (int index = 0; index < size; ++index) {
                ap = apsOnMap.get(index);
                ap.getLocation().setLocated(false);
                ap.getLocation().setLocked(false);
                ap.getLocation().setMapId(null);
                apRepo.save(ap);
            }
        }
        // Because the deleted record is already gone, getMaps returns only the survivors. If none
        // remain, the site is left with no selected map until getMapList adds a default.
        if (map.isSelected()) {
            List<Map> maps = getMaps();
            if (maps != null && !maps.isEmpty()) {
                Map newMap = maps.get(0);
                newMap.setSelected(true);
                mapRepo.save(newMap);
            }
        }
        return CommonResponses.SUCCESS;
    }

    /**
     * Saves the given map as is, without re-stamping the site; used after in-place edits by
     * modifyMap and setMapPpm.
     */
    @Override
    public OperationResponse refreshMap(Map map) {
        if (map == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        mapRepo.save(map);
        return CommonResponses.SUCCESS;
    }

    /**
     * Removes every map of the given site and the GridFS picture of each that has a non-empty
     * fileId. Unlike deleteMap, it does not touch Ap locations or selection.
     */
    @Override
    public void deleteBySite(String site) {
        List<Map> mapList = mapRepo.findBySite(site);
        if (!CollectionUtils.isEmpty(mapList)) {
            for (Map map : mapList) {
                mapRepo.delete(map);
                if (!StringUtil.isEmpty(map.getFileId())) {
                    portalWebUIElementService.delGridFSFileById(new ObjectId(
                            map.getFileId()));
                }
            }
        }
    }

    /**
     * Public id lookup limited to the current site; a valid id that belongs to another site
     * returns null.
     */
    @Override
    public Map getMap(String mapId) {
        if (mapId == null) {
            return null;
        }
        return findSiteMap(mapId);
    }

    /**
     * Loads all of the current site's maps and scans them for a matching id, so the cost grows
     * with the number of maps on the site. This is what enforces the site restriction for getMap,
     * setSelectMap and deleteMap.
     */
    private Map findSiteMap(String mapId) {
        if (mapId == null) {
            return null;
        }
        List<Map> maps = mapRepo.findBySite(SiteHolder.getThreadSite());
        if (maps != null) {
            for (Map map : maps) {
                if (map != null && mapId.equals(map.getId())) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Builds the Ap list for one map. Opening the list also selects that map as a side effect,
     * through setSelectMap.
     */
    @Override
    public OperationResponse getMapApList(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // optString gives "" when mapId is absent. setSelectMap then returns false without
        // changing anything, and the lists below are still built for that id.
        String mapId = params.optString("mapId");
        setSelectMap(mapId, true);
        List<Ap> apList = apService.getMapAps(mapId);
        // Result order: Ap records placed on this map come first, then every unlocated Ap, each
        // wrapped by toMapAp; null entries from toMapAp are skipped.
        List<MapAp> mapApList = new ArrayList<>();
        if (apList != null) {
            for (int count = 0; count < apList.size(); ++count) {
                MapAp mapAp = toMapAp(apList.get(count));
                if (mapAp != null) {
                    mapApList.add(mapAp);
                }
            }
        }
        apList = apService.getUnLocatedAps();
        if (apList != null) {
            for (int count = 0; count < apList.size(); ++count) {
                MapAp mapAp = toMapAp(apList.get(count));
                if (mapAp != null) {
                    mapApList.add(mapAp);
                }
            }
        }
        java.util.Map<String, Object> rspData = new HashMap<String, Object>();
        rspData.put("data", mapApList);
        return new OperationResponse(ResErrorCode.SUCCESS, rspData);
    }

    /**
     * Renames a map. A missing key is turned into null rather than optString's "" so that both the
     * absent and the empty case fail StringUtil.isEmpty.
     */
    @Override
    public OperationResponse modifyMap(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String mapId = JsonUtils.hasKey(params, "mapId")
                ? params.optString("mapId") : null;
        String name = JsonUtils.hasKey(params, "name")
                ? params.optString("name") : null;
        // mapId is checked before name, so a request missing both reports INVALID_PARAMS rather
        // than MAP_NAME_EMPTY.
        if (StringUtil.isEmpty(mapId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.MAP_NAME_EMPTY);
        }
        Map map = getMap(mapId);
        if (map == null) {
            return new OperationResponse(ResErrorCode.MODIFY_MAP_NOT_EXIST);
        }
        map.setName(name);
        return refreshMap(map);
    }

    /**
     * JSON entry for deleteMap; the null default makes an absent mapId fail the emptiness check
     * instead of reaching the lookup.
     */
    @Override
    public OperationResponse deleteMap(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String mapId = params.optString("mapId", null);
        if (StringUtil.isEmpty(mapId)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        return deleteMap(mapId);
    }

    /**
     * Sets the map's scale (ppm) and unit (dimension). ppm must be a JSON number greater than
     * zero; for example 12.5 passes, while 0, -3 or the string "12.5" give INVALID_PARAMS.
     */
    @Override
    public OperationResponse setMapPpm(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String mapId = params.optString("mapId", null);
        // The instanceof check rejects numeric strings before getDouble, which would otherwise
        // convert them.
        if (!JsonUtils.hasKey(params, "ppm") || !(params.get("ppm") instanceof Number)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        double ppm = params.getDouble("ppm");
        String dimension = null;
        if (!JsonUtils.hasKey(params, "dimension")) {
            return CommonResponses.INVALID_PARAMS;
        }
        dimension = params.optString("dimension");
        if (StringUtil.isEmpty(mapId) || ppm <= 0 || StringUtil.isEmpty(dimension)) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }

        // An id that is not in the current site also reports INVALID_PARAMS, unlike modifyMap's
        // MODIFY_MAP_NOT_EXIST.
        Map map = getMap(mapId);
        if (map == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMS);
        }
        map.setPpm(ppm);
        map.setDimension(dimension);
        // refreshMap cannot fail here because map is non-null, so its result is not needed.
        refreshMap(map);
        return CommonResponses.SUCCESS;
    }

    /**
     * Wraps setSelectMap: an empty id and an id not found in the current site both give
     * INVALID_PARAMS.
     */
    @Override
    public OperationResponse selectMap(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String mapId = params.optString("mapId", null);
        if (StringUtil.isEmpty(mapId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (setSelectMap(mapId, true)) {
            return CommonResponses.SUCCESS;
        } else {
            return CommonResponses.INVALID_PARAMS;
        }
    }

    /**
     * Streams the map picture straight into the servlet response. A missing params object or mapId
     * returns without setting any status, while an unknown map, a missing fileId, a failed load or
     * any exception sets 404.
     */
    @Override
    public void getMapFile(HttpServletResponse response, ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return;
        }
        String mapId = params.optString("mapId");
        if (StringUtil.isEmpty(mapId)) {
            return;
        }
        Map currentMap = getMap(mapId);
        if (currentMap == null) {
            logger.warn("map is null");
            response.setStatus(404);
            return;
        }
        String fileId = currentMap.getFileId();
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            response.setStatus(404);
            return;
        }
        logger.debug("Load: fileId {}", fileId);
        try {
            // The portal service writes the picture into response itself; false means nothing
            // usable was written.
            boolean ret = portalWebUIElementService.getPictureFileFromGridfs(
                    fileId, response);
            if (!ret) {
                logger.warn("Load picture falied {}", fileId);
                response.setStatus(404);
            }
        } catch (Exception exception) {
            logger.warn(exception.toString(), exception);
            response.setStatus(404);
        }
    }

    /**
     * Cloud variant of getMapFile. The picture is sent over the Netty channel ctx and tagged with
     * reqID, while the returned response only reports SUCCESS or LOAD_FAILED. Lookup failures give
     * INVALID_PARAMS instead of a 404.
     */
    @Override
    public OperationResponse getMapFile(String reqID, ControlType controlType, JSONObject reqData, ChannelHandlerContext ctx) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String mapId = params.optString("mapId");
        if (StringUtil.isEmpty(mapId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        Map currentMap = getMap(mapId);
        if (currentMap == null) {
            logger.warn("map is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String fileId = currentMap.getFileId();
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return CommonResponses.INVALID_PARAMS;
        }
        logger.debug("Load: fileId {}", fileId);
        try {
            boolean ret = portalWebUIElementService.getFileFromGridfsByCloud(
                    fileId, ctx, reqID);
            if (ret) {
                logger.debug("Load picture by cloud success {}", fileId);
                return CommonResponses.SUCCESS;
            }
            else {
                logger.warn("Load map picture by cloud falied {}", fileId);
                return CommonResponses.LOAD_FAILED;
            }
        } catch (Exception exception) {
            logger.warn(exception.toString(), exception);
            return CommonResponses.LOAD_FAILED;
        }
    }

    /**
     * Creates a map from an HTTP multipart upload. Checks run in this order: params present, fewer
     * than 500 maps, GridFS below its size cap, non-empty name, then the upload itself.
     */
    @Override
    public OperationResponse addMap(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject reqData) throws Exception {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // count() covers every map in the repository, not only the current site's, so the 500 cap
        // is shared across all sites; checkMapOverLimit uses the same test.
        if (mapRepo.count() >= 500L) {
            logger.debug("map size {} has reached maximum",
                    mapRepo.count());
            return new OperationResponse(ResErrorCode.MAP_NUM_LIMIT_REACHED);
        }
        if (portalWebUIElementService.checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
        }
        String name = params.optString("name");
        response.setCharacterEncoding("UTF-8");
        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.MAP_NAME_EMPTY);
        }
        try {
            // 12582912 bytes is 12 × 1024 × 1024, a 12 MiB cap. A 13,000,000-byte file makes the
            // helper return "large".
            String fileId = addPictureFileToGridfs(request,
                    12582912L);
            if (null == fileId) {
                return CommonResponses.SAVE_FAILED;
            }
            // "large" is a sentinel string, not a file id, and maps to MAP_FILE_TOO_LARGE; a null
            // id, which covers non-multipart requests, unreadable pictures and save errors, maps
            // to SAVE_FAILED.
            if (fileId.equals("large")) {
                return new OperationResponse(
                        ResErrorCode.MAP_FILE_TOO_LARGE);
            }
            // New maps start unscaled (ppm 0) with type 1, and not selected; addMap(Map) then
            // assigns the current site.
            Map map = new Map();
            map.setName(name);
            map.setFileId(fileId);
            map.setPpm(0.0);
            map.setType(1);
            Map newMap = addMap(map);
            return new OperationResponse(ResErrorCode.SUCCESS, newMap);
        } catch (Exception e) {
            logger.error("Map picture save file failed!");
            return CommonResponses.SAVE_FAILED;
        }
    }

    /**
     * Cloud upload variant: the picture arrives as fileName plus raw bytes. This path checks
     * GridFS capacity before params, and it reports a picture FileUtil rejects as
     * INVALID_MAP_FILE, whereas the multipart path reports it as SAVE_FAILED.
     */
    @Override
    public OperationResponse addMap(ControlType controlType, JSONObject reqData, String fileName, byte[] fileContent) {
        if (portalWebUIElementService.checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
        }
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        if (mapRepo.count() >= 500L) {
            logger.debug("map size {} has reached maximum",
                    mapRepo.count());
            return new OperationResponse(ResErrorCode.MAP_NUM_LIMIT_REACHED);
        }
        String name = params.optString("name");
        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.MAP_NAME_EMPTY);
        }
        try {
            // Same 12 MiB cap as the multipart path, compared against the byte array length; a
            // null fileContent would throw here and end up as SAVE_FAILED.
            if (fileContent.length > 12582912L) {
                logger.warn("Too large({}) map file", fileContent.length);
                return new OperationResponse(
                        ResErrorCode.MAP_FILE_TOO_LARGE);
            }
            InputStream inputStream = FileUtil.toPictureStream(fileName,
                    new ByteArrayInputStream(fileContent));
            if (inputStream == null) {
                return new OperationResponse(
                        ResErrorCode.INVALID_MAP_FILE);
            }
            GridFSInputFile fileSaved = portalWebUIElementService
                    .saveGridFSFile(inputStream);
            if (fileSaved == null) {
                logger.warn("Failed to saveGridFSFile for map from cloud");
                return CommonResponses.SAVE_FAILED;
            }
            Map map = new Map();
            map.setName(name);
            // The GridFS id is stored as its string form, which deleteMap later turns back into an
            // ObjectId.
            map.setFileId(fileSaved.getId().toString());
            map.setPpm(0.0);
            map.setType(1);
            Map newMap = addMap(map);
            logger.debug("add map success");
            return new OperationResponse(ResErrorCode.SUCCESS, newMap);
        } catch (Exception e) {
            logger.error("Cloud map picture save file failed!");
            return CommonResponses.SAVE_FAILED;
        }
    }

    /**
     * Returns the selected map directly as the payload, which is null when the site has no
     * selected map or has more than one.
     */
    @Override
    public OperationResponse getSelectedMap(ControlType controlType, JSONObject reqData) {
        return new OperationResponse(ResErrorCode.SUCCESS, getSelectMap());
    }

    /**
     * Reports only whether the shared 500-map cap is reached, under "data", so a client can check
     * before uploading.
     */
    @Override
    public OperationResponse checkMapOverLimit(ControlType controlType, JSONObject reqData) {
        boolean overLimit = mapRepo.count() >= 500L;
        java.util.Map<String, Object> rspData = new HashMap<String, Object>();
        rspData.put("data", overLimit);
        return new OperationResponse(ResErrorCode.SUCCESS, rspData);
    }

    /**
     * Every map across all sites, converted from the repository's iterable.
     */
    @Override
    public List<Map> getAllMaps() {
        return CollectionUtil.toList(mapRepo.findAll());
    }

    /**
     * Bulk save as given: unlike addMap(Map), no site is stamped, so each map keeps whatever site
     * it already carries.
     */
    @Override
    public void addMaps(List<Map> maps) {
        mapRepo.save(maps);
    }

    /**
     * Clears all sites: it first deletes each map's GridFS picture while the records can still be
     * read, then removes every map record in one call.
     */
    @Override
    public void deleteAll() {
        List<Map> mapList = CollectionUtil.toList(mapRepo.findAll());
        if (!CollectionUtils.isEmpty(mapList)) {
            for (Map map : mapList) {
                String fileId = map.getFileId();

                if (null != fileId) {
                    portalWebUIElementService.delGridFSFileById(new ObjectId(
                            fileId));
                }
            }
        }
        mapRepo.deleteAll();
    }

    /**
     * Builds the fallback map pointing at a bundled theme image with no GridFS fileId, unscaled,
     * in metres, and already selected so the new site has a selection.
     */
    @Override
    public void addDefaultMap(String site) {
        Map map = new Map();
        map.setFile("./theme/img/map-demo.png");
        map.setFilePath("");
        map.setName("Default");
        map.setPpm(0.0);
        map.setDimension("m");
        map.setSelected(true);
        map.setSite(site);
        mapRepo.save(map);
    }

    /**
     * Converts one Ap into the list entry used by getMapApList. For an adopted Ap the entry gets
     * live channel text and client counts, and the flag is true. For any other Ap the channel is
     * "-", the counts are zero, and the flag is false.
     */
    private MapAp toMapAp(Ap ap) {
        if (ap == null) {
            return null;
        }
        if (ap.isAdopted()) {
            // Count active non-guest clients, then swap the last filter to count guests
            List<QueryFilter> filterList = new ArrayList<QueryFilter>();
            filterList.add(new QueryFilter("apMac",
                    ap.getMac(), FilterType.eq));
            filterList.add(new QueryFilter("isActive", true,
                    FilterType.eq));
            filterList.add(new QueryFilter("isGuest",
                    false, FilterType.eq));
            long clientCount = this.clientService.count(filterList, null);
            filterList.remove(2);
            filterList.add(new QueryFilter("isGuest", true,
                    FilterType.eq));
            long guestCount = this.clientService.count(filterList, null);
            // The client service counts are longs narrowed to int for MapApDetail.
            MapApDetail apDetail = new MapApDetail(ap.getName(), ap.getMac(),
                    ap.getIp(), getChannelDescription(ap), (int) clientCount,
                    (int) guestCount, ap.getModel(), ap.getModelVersion());
            return new MapAp(ap, apDetail, true);
        } else {
            MapApDetail apDetail = new MapApDetail(ap.getName(), ap.getMac(),
                    ap.getIp(), "-", 0, 0, ap.getModel(),
                    ap.getModelVersion());
            return new MapAp(ap, apDetail, false);
        }
    }

    /**
     * Builds channel text only when ap.getStatus() is 1. Each band needs both its radio object and
     * its wp object. With 2.4 GHz channel "6" and 5 GHz channel "36" the result is "6(2.4GHz),
     * 36(5GHz)"; with neither available it is "-".
     */
    private String getChannelDescription(Ap ap) {
        String channel = "";
        int radio2gStatus = ap.getStatus();
        if (radio2gStatus == 1) {
            if (ap.getRadio() != null && ap.getWp2g() != null) {
                String tmpChannel2g = extractChannel(ap.getWp2g()
                        .getActualChannel());
                if (!StringUtil.isEmpty(tmpChannel2g)) {
                    channel = tmpChannel2g + "(2.4GHz)";
                }
            }
            if (ap.getRadio5g() != null && ap.getWp5g() != null) {
                String tmpChannel5g = extractChannel(ap.getWp5g()
                        .getActualChannel());
                if (!StringUtil.isEmpty(tmpChannel5g)) {
                    // The separator is added only when a 2.4 GHz part already exists, so a 5
                    // GHz-only result has no leading comma.
                    if (!StringUtil.isEmpty(channel)) {
                        channel += ", ";
                    }
                    channel += tmpChannel5g + "(5GHz)";
                }
            }
        }

        if (StringUtil.isEmpty(channel)) {
            channel = "-";
        }
        return channel;
    }

    /**
     * Keeps the text before the first "/". For "36/80" the split gives ["36","80"] and "36" is
     * returned. Empty input or "N/A" gives "", which the caller then skips.
     */
    private String extractChannel(String fullChannel) {
        if (StringUtil.isEmpty(fullChannel)
                || fullChannel.equals("N/A")) {
            return "";
        }
        String[] strs = fullChannel.split("/");
        int strLen = strs.length;
        // A string made only of separators, such as "/", splits to an empty array and yields
        // "N/A".
        if (strLen <= 0) {
            return "N/A";
        }
        return strs[0].trim();
    }

    /**
     * Saves the first uploaded file part to GridFS.
     * Returns the stored file id, "large" when the file exceeds the size limit, or null on failure.
     */
    public String addPictureFileToGridfs(HttpServletRequest request,
                                         long pictureSizeMax) {
        // The resolver is used only for its isMultipart test on the incoming request. The cast
        // below relies on the caller having passed an already parsed multipart request.
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
                request.getSession().getServletContext());
        String fileId = "";

        if (multipartResolver.isMultipart(request)) {
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator<String> fileNames = multiRequest.getFileNames();

            // Parts whose getFile result is null are skipped. The first non-null part decides the
            // outcome, since every branch inside returns, so any later files are ignored.
            while (fileNames.hasNext()) {
                String fileName = fileNames.next();
                MultipartFile file = multiRequest.getFile(fileName);

                if (file != null) {
                    String realFileName = file.getOriginalFilename();
                    try {
                        // The size is checked before the stream is opened, so an oversized upload
                        // is rejected without being read.
                        if (file.getSize() > pictureSizeMax) {
                            return "large";
                        }
                        // FileUtil.toPictureStream returns null when it cannot produce a picture
                        // stream from the name and content; that is reported as null, the same as
                        // a failed save.
                        InputStream inputStream = FileUtil.toPictureStream(realFileName,
                                file.getInputStream());
                        if (inputStream == null) {
                            return null;
                        }
                        GridFSInputFile fileSaved = portalWebUIElementService
                                .saveGridFSFile(inputStream);
                        if (fileSaved != null) {
                            return fileSaved.getId().toString();
                        } else {
                            logger.error("saveGridFSFile failed!");
                            return null;
                        }
                    } catch (IllegalStateException e) {
                        logger.error("Exception occured!");
                        return null;
                    } catch (IOException e) {
                        logger.error("Exception occured!");
                        return null;
                    }
                }
            }
            // Reached when the request is multipart but contains no non-null file part.
            logger.error("Not found any part?");
            return null;
        } else {
            logger.error("Not Multipart!");
            return null;
        }
    }

}
