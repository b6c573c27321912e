/*
 * Manages the per-site map records kept in MapRepository, their picture files held by the
 * GridFS-backed picture service, and the access points placed on them. Request handlers read a
 * JSONObject whose "params" object carries the inputs, validate it, and delegate to the plain
 * methods getMap, addMap, refreshMap, deleteMap and setSelectMap, which do the repository work.
 * Site-scoped reads use SiteHolder.getThreadSite() and addMap(Map) stamps that same site on new
 * records, so a site must be bound to the calling thread first. Only a single selected map per
 * site counts as selected: getSelectMap treats zero or several flagged maps as none. Picture
 * uploads are refused once mapRepository.count() reaches 500 or a file exceeds 12582912 bytes (12
 * × 1024 × 1024).
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.monitor.model.MapAp;
import com.elranex.eap.monitor.monitor.model.MapApDetail;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.monitor.service.ClientService;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.region.CountryCode;
import com.elranex.eap.util.region.RegionUtil;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.image.ImageConverter;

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

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Registered as the bean "mapService"; it shares its simple name with the interface it implements
 * and with the domain Map type, which is why both appear fully qualified in places.
 */
@Component("mapService")
public class MapService implements com.elranex.eap.monitor.monitor.service.MapService {

    @Autowired
    private MapRepository mapRepository;
    @Autowired
    private ApRepository apRepository;
    /**
     * Supplies the access points placed on a given map and those not placed on any map, both
     * listed by getMapApList.
     */
    @Autowired
    private ApService2 apLocationService;
    /**
     * Used only by toMapAp to count connected clients per access point.
     */
    @Autowired
    private ClientService apQueryService;
    /**
     * Stores, streams and deletes the picture files that maps refer to by fileId, and reports when
     * the store is full.
     */
    @Autowired
    private PortalPictureService gridFsService;

    private final static Logger logger = LoggerFactory.getLogger(MapService.class);

    /**
     * Lazily seeds a site with a default map the first time its list is requested, so the returned
     * list is never empty after a successful save.
     */
    @Override
    public OperationResponse getMapList(ControlType controlType, JSONObject reqData) {


        List<Map> mapList = mapRepository.findBySite(SiteHolder.getThreadSite());
        if (CollectionUtils.isEmpty(mapList)) {
            addDefaultMap();
            // Re-queried after the insert so the response holds the record as stored rather than
            // the local object.
            mapList = mapRepository.findBySite(SiteHolder.getThreadSite());
        }

        // The list is wrapped under the key "data" inside the response payload.
        HashMap<String, Object> data = new HashMap<>();
        data.put("data", mapList);

        return new OperationResponse(ResErrorCode.SUCCESS, data);

    }

    /**
     * Unlike getMapList, this creates no default map and may return an empty list.
     */
    @Override
    public List<com.elranex.eap.domain.eap.Map> getMaps() {
        List<Map> mapList = mapRepository.findBySite(SiteHolder.getThreadSite());
        return mapList;
    }

    @Override
    public com.elranex.eap.domain.eap.Map getSelectMap() {

        // Only maps of the current thread's site are considered.
        List<Map> mapList = mapRepository.findByIsSelectedAndSite(true, SiteHolder.getThreadSite());
        // Zero or several flagged maps both yield null; for example, with two maps flagged
        // selected, null is returned and setSelectMap then flags the target without clearing
        // either.
        if (mapList == null || mapList.isEmpty() || mapList.size() != 1) {
            return null;
        } else {
            return mapList.get(0);
        }
    }

    /**
     * Returns false only when mapId matches no record; every other path ends with the target
     * flagged selected. Clearing the old map and flagging the new one are two separate saves, so a
     * failure between them leaves no map selected.
     */
    @Override
    public boolean setSelectMap(String mapId, boolean flag) {
        Map selectedMap = getSelectMap();
        // Looked up by id alone, without a site check.
        Map selectThis = mapRepository.findOne(mapId);

        if (selectThis == null) {
            return false;
        } else {
            if (selectedMap == null) {
                selectThis.setSelected(true);
                mapRepository.save(selectThis);
                return true;
            }
            // Already selected: nothing is written.
            if (selectedMap.getId().equals(mapId)) {
                return true;
            }

            selectedMap.setSelected(false);
            mapRepository.save(selectedMap);

            selectThis.setSelected(true);
            mapRepository.save(selectThis);

            return true;
        }
    }

    /**
     * Stamps the thread's site before saving and returns the saved entity; a null map returns null
     * without touching the repository.
     */
    @Override
    public Map addMap(Map map) {
        if (map == null)
            return null;

        map.setSite(SiteHolder.getThreadSite());
        return mapRepository.save(map);
    }

    /**
     * Steps run in a fixed order: the record is deleted, then its picture file if it has one, then
     * every access point placed on it is unplaced, and finally the selection is passed on if the
     * deleted map held it.
     */
    @Override
    public OperationResponse deleteMap(String mapId) {
        if (mapId == null)
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);

        Map mapToBeDeleted = mapRepository.findOne(mapId);
        if (mapToBeDeleted == null)
            return new OperationResponse(ResErrorCode.ERROR_MAP_NOT_EXIST);

        mapRepository.delete(mapToBeDeleted);
        String fileId = mapToBeDeleted.getFileId();
        if (null != fileId) {
            // new ObjectId throws IllegalArgumentException when fileId is not a valid hex object
            // id; maps created by addDefaultMap set no fileId and skip this step.
            gridFsService.delGridFSFileById(new ObjectId(fileId));
        }

        List<Ap> apList = apRepository.findByLocation_mapId(mapId);
        if (apList != null && !apList.isEmpty()) {
            for (int i = 0; i < apList.size(); ++i) {
                Ap ap = apList.get(i);
                // Located, locked and the map reference are all cleared so the access point
                // appears among the unlocated ones in getMapApList.
                ap.getLocation().setLocated(false);
                ap.getLocation().setLocked(false);
                ap.getLocation().setMapId(null);

                apRepository.save(ap);
            }
        }

        if (mapToBeDeleted.isSelected()) {
            // Make the first remaining map the selected one
            List<Map> maps = getMaps();
            if (maps != null && !maps.isEmpty()) {
                Map m = maps.get(0);
                m.setSelected(true);
                mapRepository.save(m);
            }
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Saves the whole object as given, overwriting the stored record; callers change fields on a
     * loaded map and then pass it here.
     */
    @Override
    public OperationResponse refreshMap(Map map) {
        if (map == null) {
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);
        }

        mapRepository.save(map);
        return CommonResponses.SUCCESS;
    }


    @Override
    public void deleteBySite() {
        List<Map> maps = mapRepository.findBySite(SiteHolder.getThreadSite());
        if (!CollectionUtils.isEmpty(maps)) {
            mapRepository.delete(maps);
        }
    }

    @Override
    public com.elranex.eap.domain.eap.Map getMap(String mapId) {
        if (mapId == null)
            return null;

        return mapRepository.findOne(mapId);
    }

    /**
     * Viewing a map also makes it the selected map; the boolean from setSelectMap is ignored, so
     * an unknown mapId still returns the unlocated access points.
     */
    @Override
    public OperationResponse getMapApList(ControlType controlType, JSONObject reqData) {
        //get the params
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        // optString without a default gives an empty string when mapId is absent, and that empty
        // id is passed on unchanged.
        String mapId = params.optString("mapId");

        setSelectMap(mapId, true);

        // Placed access points come first in the result, followed by the unlocated ones; entries
        // that toMapAp turns into null are dropped.
        List<Ap> apList = apLocationService.getMapAps(mapId);
        List<MapAp> localAps = new ArrayList<>();
        if (apList != null) {
            for (int i = 0; i < apList.size(); ++i) {
                MapAp ap = toMapAp(apList.get(i));
                if (ap != null)
                    localAps.add(ap);
            }
        }

        List<Ap> upapList = apLocationService.getUnLocatedAps();
        if (upapList != null) {
            for (int i = 0; i < upapList.size(); ++i) {
                MapAp ap = toMapAp(upapList.get(i));
                if (ap != null)
                    localAps.add(ap);
            }
        }

        java.util.Map<String, Object> data = new HashMap<>();
        data.put("data", localAps);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse modifyMap(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        // An explicit JSON null is turned into Java null before the emptiness checks rather than
        // going through optString.
        String mapId = (params.opt("mapId") instanceof JSONNull) ? null : params.optString("mapId");
        String name = (params.opt("name") instanceof JSONNull) ? null : params.optString("name");
        if (StringUtil.isEmpty(mapId)) {
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);
        }

        // An empty or missing name is reported with the name-length error code.
        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.ERROR_EXCEED_MAX_MAP_NAME_LENGTH);
        }

        // Only the name changes; refreshMap then writes the whole record back.
        com.elranex.eap.domain.eap.Map map = getMap(mapId);
        if (map == null) {
            return new OperationResponse(ResErrorCode.ERROR_MAP_NOT_FOUND);
        }

        map.setName(name);
        return refreshMap(map);
    }

    @Override
    public OperationResponse deleteMap(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        // The null default makes a missing mapId fail the emptiness check below.
        String mapId = params.optString("mapId", null);
        if (StringUtil.isEmpty(mapId)) {
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);
        }

        return deleteMap(mapId);
    }

    @Override
    public OperationResponse setMapPpm(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        String mapId = params.optString("mapId", null);
        // ppm must be present and a JSON number; a numeric string such as "2.5" is rejected here
        // before getDouble could parse it.
        if (!params.containsKey("ppm") || !(params.get("ppm") instanceof Number)) {
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);
        }

        double ppm = params.getDouble("ppm");
        String dimension = null;

        // A missing or JSON-null dimension returns INVALID_REQUEST, whereas an empty one fails the
        // next check with ERROR_PARAMS_EXCEPTION.
        if (!params.containsKey("dimension") || params.get("dimension") instanceof JSONNull) {
            return CommonResponses.INVALID_REQUEST;
        } else {
            dimension = params.optString("dimension");
        }

        // ppm must be strictly positive: 0 or -1 is rejected, while ppm 12.5 with dimension "m" is
        // stored.
        if (StringUtil.isEmpty(mapId) || ppm <= 0 || StringUtil.isEmpty(dimension)) {
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);
        }

        Map map = getMap(mapId);
        // An unknown map is reported with the generic parameter error, not a not-found code.
        if (map == null)
            return new OperationResponse(ResErrorCode.ERROR_PARAMS_EXCEPTION);

        map.setPpm(ppm);
        map.setDimension(dimension);

        // The map is known to be non-null here, so refreshMap cannot fail its own check and its
        // result is not needed.
        refreshMap(map);

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse selectMap(ControlType controlType, JSONObject reqData) {
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        String mapId = params.optString("mapId", null);

        if (StringUtil.isEmpty(mapId)) {
            return CommonResponses.INVALID_REQUEST;
        }

        // setSelectMap fails only when mapId matches no record.
        if (setSelectMap(mapId, true))
            return CommonResponses.SUCCESS;
        else
            return CommonResponses.INVALID_REQUEST;
    }

    /**
     * Writes the picture straight into the HTTP response. A missing params object or mapId returns
     * without setting any status; a map without a fileId, a failed load or any exception sets 404.
     */
    @Override
    public void getMapFile(HttpServletResponse response, ControlType controlType, JSONObject reqData) {
        //get the params
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return;
        }

        String mapId = params.optString("mapId");

        if (StringUtil.isEmpty(mapId)) {
            return;
        }

        com.elranex.eap.domain.eap.Map map = getMap(mapId);
        String fileId = map.getFileId();

        // Maps created by addDefaultMap point at a bundled image path and have no fileId, so they
        // end here with 404.
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        logger.debug("Load: fileId {}", fileId);
        try {
            boolean loadResult = gridFsService.getPictureFileFromGridfs(fileId, response);
            if (!loadResult) {
                logger.warn("Load picture falied {}", fileId);
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Same lookup as the HTTP variant, but the file is sent over the given Netty channel under
     * transferId, and failures are returned as responses instead of HTTP statuses.
     */
    @Override
    public OperationResponse getMapFile(String transferId, ControlType controlType, JSONObject reqData, ChannelHandlerContext ctx) {
        //get the params
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        String mapId = params.optString("mapId");

        if (StringUtil.isEmpty(mapId)) {
            return CommonResponses.INVALID_REQUEST;
        }

        com.elranex.eap.domain.eap.Map map = getMap(mapId);
        String fileId = map.getFileId();

        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return CommonResponses.INVALID_REQUEST;
        }

        logger.debug("Load: fileId {}", fileId);
        try {
            // SUCCESS is returned only when the service reports the file as sent; false and
            // exceptions both map to LOAD_FILE_FAILED.
            boolean loadResult = gridFsService.getFileFromGridfsByCloud(fileId, ctx, transferId);
            if (loadResult) {
                logger.debug("Load picture by cloud success {}", fileId);
            } else {
                logger.warn("Load map picture by cloud falied {}", fileId);
                return CommonResponses.LOAD_FILE_FAILED;
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return CommonResponses.LOAD_FILE_FAILED;
        }

        return CommonResponses.SUCCESS;
    }

    /**
     * Checks run in this order: params present, total map count below 500, GridFS not full, name
     * non-empty, then the upload itself. Only after the file is stored is the map record created.
     */
    @Override
    public OperationResponse addMap(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject reqData) throws Exception {
        //get the params
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        // count() takes no site, so the 500 limit applies to the whole repository; count() is
        // queried again just for the log line.
        if (mapRepository.count() >= 500L) {
            logger.debug("map size {} has reached maximum", mapRepository.count());
            return new OperationResponse(ResErrorCode.ERROR_MAP_LIMITED);
        }

        if (gridFsService.checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.ERROR_GRIDFS_IS_FULL);
        }

        String name = params.optString("name");
        response.setCharacterEncoding("UTF-8");

        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.ERROR_EXCEED_MAX_MAP_NAME_LENGTH);
        }

        try {
            // 12582912 bytes is 12 MiB. addPictureFileToGridfs returns null on any failure and the
            // text "large" when the file is over the limit, so both are handled before the id is
            // used.
            String fileId = addPictureFileToGridfs(request, 12582912L);
            if (null == fileId) {
                return CommonResponses.SAVE_FILE_FAILED;
            } else if (fileId.equals("large")) {
                return new OperationResponse(ResErrorCode.ERROR_MAP_FILE_TOO_LARGE);
            }

            Map map = new Map();
            map.setName(name);
            map.setFileId(fileId);
            // New maps start with ppm 0 and type 1 and are not flagged selected; setMapPpm
            // supplies the scale later.
            map.setPpm(0);
            map.setType(1);

            Map result = addMap(map);

            return new OperationResponse(ResErrorCode.SUCCESS, result);
        } catch (Exception e) {
            logger.error("Map picture save file failed!");

            return CommonResponses.SAVE_FILE_FAILED;
        }
    }

    /**
     * Cloud upload path that receives the picture as a byte array; unlike the HTTP variant, the
     * GridFS-full check comes before params validation.
     */
    @Override
    public OperationResponse addMap(ControlType controlType, JSONObject reqData, String fileName, byte[] content) {
        if (gridFsService.checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.ERROR_GRIDFS_IS_FULL);
        }

        //get the params
        JSONObject params = reqData.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST;
        }

        if (mapRepository.count() >= 500L) {
            logger.debug("map size {} has reached maximum", mapRepository.count());
            return new OperationResponse(ResErrorCode.ERROR_MAP_LIMITED);
        }

        String name = params.optString("name");
        if (StringUtil.isEmpty(name)) {
            return new OperationResponse(ResErrorCode.ERROR_EXCEED_MAX_MAP_NAME_LENGTH);
        }

        try {
            // Same 12582912-byte limit as the HTTP path, checked on the array length; a null
            // content array throws here and is caught below as SAVE_FILE_FAILED.
            if (content.length > 12582912L) {
                logger.warn("Too large({}) map file", content.length);
                return new OperationResponse(ResErrorCode.ERROR_MAP_FILE_TOO_LARGE);
            }

            // The converter receives the file name along with the bytes; a null stream is reported
            // as an illegal image file.
            InputStream inputStream = ImageConverter.convertTiffStream(fileName, new ByteArrayInputStream(content));
            if (inputStream == null) {
                return new OperationResponse(ResErrorCode.ERROR_ILLEGAL_IMAGE_FILE);
            }

            GridFSInputFile ginputFile = gridFsService.saveGridFSFile(inputStream);
            if (ginputFile == null) {
                logger.warn("Failed to saveGridFSFile for map from cloud");
                return CommonResponses.SAVE_FILE_FAILED;
            }

            Map map = new Map();
            map.setName(name);
            // The stored file's id becomes the map's fileId, which getMapFile and deleteMap later
            // use to find the file.
            map.setFileId(ginputFile.getId().toString());
            map.setPpm(0);
            map.setType(1);

            Map result = addMap(map);

            logger.debug("add map success");


            return new OperationResponse(ResErrorCode.SUCCESS, result);
        } catch (Exception e) {
            logger.error("Cloud map picture save file failed!");

            return CommonResponses.SAVE_FILE_FAILED;
        }
    }

    @Override
    public OperationResponse getSelectedMap(ControlType controlType, JSONObject reqData) {
        // The payload is null when the site has no map or several maps flagged selected.
        return new OperationResponse(ResErrorCode.SUCCESS, getSelectMap());
    }

    @Override
    public OperationResponse checkMapOverLimit( ControlType controlType, JSONObject reqData) {
        java.util.Map<String, Object> data = new HashMap<>();
        // Uses the same 500 threshold as both addMap variants, so true means further uploads will
        // be refused.
        data.put("data", mapRepository.count() >= 500L);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public List<Map> getAllMaps() {
        return CollectionUtil.toList(mapRepository.findAll());
    }

    @Override
    public void addMaps(List<Map> maps) {
        mapRepository.save(maps);
    }

    @Override
    public void deleteAll() {
        mapRepository.deleteAll();
    }

    /**
     * Builds the seed map used by getMapList: it references a bundled image path instead of a
     * GridFS fileId and is flagged selected, so a fresh site starts with a selection; addMap
     * supplies the site.
     */
    private void addDefaultMap() {
        Map map = new Map();
        map.setFile("./theme/img/map-demo.png");
        map.setFilePath("");
        map.setName("Default");
        map.setPpm(0);
        map.setDimension("m");
        map.setSelected(true);
        addMap(map);
    }

    /**
     * Adopted access points get live client counts and a channel description; others get "N/A" and
     * zero counts. The boolean passed to MapAp mirrors the adopted state.
     */
    private MapAp toMapAp(Ap ap) {
        if (ap == null) {
            return null;
        }

        if (ap.isAdopted()) {
            List<QueryFilter> filters = new ArrayList<>();
            filters.add(new QueryFilter("apMac", ap.getMac(), QueryFilter.FilterType.eq));
            filters.add(new QueryFilter("isActive", true, QueryFilter.FilterType.eq));
            filters.add(new QueryFilter("isGuest", false, QueryFilter.FilterType.eq));

            // Counts active non-guest clients on this access point.
            long clientNum = apQueryService.count(filters, null);

            // Index 2 is the isGuest=false filter, so the list order built above matters; swapping
            // it for isGuest=true reuses the other two filters to count guests.
            filters.remove(2);
            filters.add(new QueryFilter("isGuest", true, QueryFilter.FilterType.eq));

            long guestClientNum = apQueryService.count(filters, null);

            MapApDetail mapApDetail = new MapApDetail(ap.getName(), ap.getMac(), ap.getIp(),
                    describeChannels(ap), (int) clientNum, (int) guestClientNum,
                    ap.getModel(), ap.getModelVersion());

            return new MapAp(ap, mapApDetail, true);
        } else {
            MapApDetail mapApDetail = new MapApDetail(ap.getName(), ap.getMac(), ap.getIp(),
                    "N/A", 0, 0, ap.getModel(), ap.getModelVersion());

            return new MapAp(ap, mapApDetail, false);
        }
    }

    /**
     * Builds a text such as "6(2.4GHz), 36(5GHz)". For each band, a configured channel other than
     * "0" is resolved through RegionUtil with the access point's customized region; a configured
     * "0" falls back to the actual channel reported for that band. A non-numeric channel makes
     * Integer.parseInt throw out of toMapAp.
     */
    private String describeChannels(Ap ap) {
        String config2g = "N/A";
        String actualChannel2g;
        String config5g = "N/A";
        String actualChannel5g;

        actualChannel2g = "";
        if (ap.getRadio() != null) {
            String channel = ap.getRadio().getChannel();
            if (!channel.equals("0")) {
                // true selects the 2.4 GHz lookup; the 5 GHz call below passes false.
                String frequency2g = RegionUtil.getChannelByRegionAndValue(
                        CountryCode.getCountry(ap.getDeviceMisc().getCustomizeRegion()),
                        Integer.parseInt(channel), true);
                if (frequency2g != null) {
                    frequency2g = firstChannelPart(frequency2g);
                    if (!frequency2g.equals("N/A"))
                        config2g = frequency2g + "(2.4GHz)";
                }
            } else if (ap.getWp2g() != null) {
                actualChannel2g = ap.getWp2g().getActualChannel();
                actualChannel2g = firstChannelPart(actualChannel2g);
                if (!actualChannel2g.equals("N/A"))
                    config2g = actualChannel2g + "(2.4GHz)";
            }
        }

        actualChannel5g = "";
        if (ap.getRadio5g() != null) {
            String channel5g = ap.getRadio5g().getChannel();
            if (!channel5g.equals("0")) {
                String frequency5g = RegionUtil.getChannelByRegionAndValue(
                        CountryCode.getCountry(ap.getDeviceMisc().getCustomizeRegion()), Integer.parseInt(channel5g), false);
                if (frequency5g != null) {
                    frequency5g = firstChannelPart(frequency5g);
                    if (!frequency5g.equals("N/A"))
                        config5g = frequency5g + "(5GHz)";
                }
            } else if (ap.getWp5g() != null) {
                actualChannel5g = ap.getWp5g().getActualChannel();
                actualChannel5g = firstChannelPart(actualChannel5g);
                if (!actualChannel5g.equals("N/A"))
                    config5g = actualChannel5g + "(5GHz)";
            }
        }
        // When the 5 GHz band gives nothing, only the 2.4 GHz text is returned, which may itself
        // be "N/A".
        if (config5g.equals("N/A"))
            return config2g;
        else
            return config2g + ", " + config5g;
    }

    /**
     * Returns the trimmed text before the first slash: "149 / 153" gives "149". "N/A" passes
     * through unchanged, "/" splits into an empty array and gives "N/A", and an empty string gives
     * an empty string.
     */
    private String firstChannelPart(String channel) {
        if (channel.equals("N/A"))
            return channel;
        String[] parts = channel.split("/");
        if (parts.length <= 0)
            return "N/A";

        return parts[0].trim();
    }

    /**
     * Stores only the first non-null file part of a multipart request and returns its GridFS id.
     * It returns "large" when that part exceeds maxSize, and null when the request is not
     * multipart, has no file part, or conversion, storage or reading fails.
     */
    public String addPictureFileToGridfs(HttpServletRequest request, long maxSize) {
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());
        String fileId = "";

        if (multipartResolver.isMultipart(request)) {
            // The cast requires the container to have wrapped the request already; isMultipart
            // only looks at the request itself.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;

            Iterator<String> iter = multipartRequest.getFileNames();

            while (iter.hasNext()) {
                MultipartFile file = multipartRequest.getFile(iter.next());

                if (file != null) {
                    String fileName = file.getOriginalFilename();

                    try
                    {
                        // Checked before conversion: with maxSize 12582912, a 12582913-byte file
                        // returns "large" while exactly 12582912 bytes is accepted.
                        if( file.getSize() > maxSize )
                        {
                            return "large";
                        }

                        InputStream inputStream = ImageConverter.convertTiffStream(fileName, file.getInputStream());
                        if (inputStream == null) {
                            return null;
                        }
                        GridFSInputFile ginputFile = gridFsService.saveGridFSFile(inputStream);
                        if (ginputFile == null) {
                            logger.error("saveGridFSFile failed!");
                            return null;
                        }
                        fileId = ginputFile.getId().toString();
                    }catch(IllegalStateException  | IOException e)
                    {
                        logger.error("Exception occured!");
                        return null;
                    }
                    //only support 1 picture
                    return fileId;
                }
            }

            // Reached only when every named part was null.
            logger.error("Not found any part?");
            return null;
        } else {
            logger.error("Not Multipart!");
            return null;
        }
    }
}
