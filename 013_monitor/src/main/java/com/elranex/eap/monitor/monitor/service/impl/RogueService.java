/*
 * Manages detected rogue access points and their trust state, backed by RogueRepository, with many
 * operations scoped to the site that SiteHolder holds for the current thread. Reported scans come
 * in through refreshRogueAps, which merges them into stored entries and then trims the store.
 * Trust changes come from single-id calls or an XML file import. Each change is saved, then queued
 * as a RogueApConfig under the rogueApSetting key of every adopted AP's session payload, under
 * that AP's lock, and persisted through recordService. The trust list is exported as XML, either
 * to a servlet response or base64-encoded over a Netty channel.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eapsetting.RogueApConfig;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.session.cache.SessionCache;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.monitor.kickout.MapUtils;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.common.XmlUtils;
import com.elranex.eap.util.http.MultipartRequestUtil;
import com.elranex.eap.util.validation.IpValidator;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.xml.sax.InputSource;

/**
 * Also serves as the filter service for RogueAp, so the count and getList overloads below are the
 * query path that grids and the trust limit check use.
 */
@KeepClass
public class RogueService extends AbstractFilterService<RogueAp> implements RogueServiceI {
    @Autowired
    private RogueRepository rogueRepo;
    @Autowired
    private ApRepository apRepo;
    /**
     * Not autowired like the two repositories, so it stays null unless setRecordService is called;
     * pushRogueConfig and saveRogueApSettings both need it.
     */
    private RecordServiceI recordService;
    Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Root element name written by exportTrustList and required by isTrustXmlRoot on import, so an
     * exported file can be imported back unchanged.
     */
    private static final String TRUST_XML_ROOT = "trustedAps";

    /**
     * Base of the download name; the export methods append a timestamp in parentheses and a .cfg
     * suffix.
     */
    private static final String ROGUE_TRUST_FILENAME = "Trusted_Ap_List";

    public void setRogueRepo(RogueRepository rogueRepo) {
        this.rogueRepo = rogueRepo;
    }

    public void setApRepo(ApRepository apRepo) {
        this.apRepo = apRepo;
    }

    public void setRecordService(RecordServiceI recordService) {
        this.recordService = recordService;
    }

    @Override
    public List<RogueAp> getRougeAps() {
        // Returns entries of every site, not just the thread site.
        return CollectionUtil.toList(rogueRepo.findAll());
    }

    @Override
    public OperationResponse trust(String rogueId) {
        if (rogueId == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        // Counts all entries whose isTrusted field equals true, through the filter-service count.
        List<QueryFilter> filters = Collections.singletonList(
                new QueryFilter("isTrusted", true, QueryFilter.FilterType.eq));
        long trustNum = count(filters, null);

        // The limit is checked before the lookup, so once it is reached this returns the limit
        // error even for an unknown id or an AP that is already trusted.
        if (trustNum >= CommonResponses.MAX_TRUSTED_ROGUE_NUM) {
            return new OperationResponse(ResErrorCode.ROGUE_TRUST_LIMIT_REACHED);
        }

        RogueAp rogueAp = rogueRepo.findOne(rogueId);
        if (rogueAp == null) {
            return new OperationResponse(ResErrorCode.ROGUE_TO_TRUST_NOT_FOUND);
        }
        rogueAp.setTrusted(true);
        rogueRepo.save(rogueAp);

        // If no site is bound to the thread, the entry is still saved and pushRogueConfig still
        // runs with a null site; only the settings refresh is skipped.
        String site = SiteHolder.getThreadSite();
        if (site != null) {
            SiteHolder.needRefreshGlobalSetting(site);
        } else {
            logger.error("Miss thread site while do trust");
        }

        RogueApConfig rogueApConfig = new RogueApConfig();
        rogueApConfig.setMac(rogueAp.getMac());
        rogueApConfig.setTrust(true);

        // The config carries only the MAC and the new trust flag; pushRogueConfig merges it into
        // each AP's pending list.
        pushRogueConfig(rogueApConfig);

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse trust(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String rogueId = params.optString("rogueId");
        if (StringUtil.isEmpty(rogueId)) {
            return new OperationResponse(ResErrorCode.PARAM_EMPTY);
        }

        return trust(rogueId);
    }


    @Override
    public OperationResponse unTrust(String rogueId) {
        if (rogueId == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        RogueAp rogueAp = rogueRepo.findOne(rogueId);
        if (rogueAp == null) {
            return new OperationResponse(ResErrorCode.ROGUE_TO_UNTRUST_NOT_FOUND);
        }
        rogueAp.setTrusted(false);
        rogueRepo.save(rogueAp);


        String site = SiteHolder.getThreadSite();
        if (site != null) {
            SiteHolder.needRefreshGlobalSetting(site);
        } else {
            logger.error("Miss thread site while do trust");
        }

        RogueApConfig rogueApConfig = new RogueApConfig();
        rogueApConfig.setMac(rogueAp.getMac());
        rogueApConfig.setTrust(false);

        pushRogueConfig(rogueApConfig);

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse untrust(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String rogueId = params.optString("rogueId");
        if (StringUtil.isEmpty(rogueId)) {
            return new OperationResponse(ResErrorCode.PARAM_EMPTY);
        }

        return unTrust(rogueId);
    }

    @Override
    public boolean refreshRogueAps(List<RogueAp> rogueAps) {
        if (rogueAps == null || rogueAps.isEmpty()) {
            return true;
        }

        for (int i = 0; i < rogueAps.size(); i++) {
            RogueAp r = rogueAps.get(i);
            RogueAp existRogueAp = rogueRepo.findByMacAndSite(r.getMac(),
                    r.getSite());
            if (existRogueAp != null) {
                // A report with an SSID always replaces the stored entry.
                if (!StringUtil.isEmpty(r.getSsid())) {

                    r.setId(existRogueAp.getId());
                    r.setTrusted(existRogueAp.isTrusted());
                } else {
                    // An untrusted report without an SSID still replaces the stored entry; the
                    // stored trust flag is kept.
                    if (!r.isTrusted()) {

                        r.setId(existRogueAp.getId());
                        r.setTrusted(existRogueAp.isTrusted());
                    } else {
                        // a trusted entry without scan data does not overwrite the stored one
                        if (r.getChannel() == null || r.getChannel() == -1) {
                            continue;
                        } else {
                            r.setId(existRogueAp.getId());
                            r.setTrusted(existRogueAp.isTrusted());
                        }
                    }
                }
            } else {
                // New entries are created only from untrusted reports.
                if (r.isTrusted()) {
                    continue;
                }
            }
            rogueRepo.save(r);
        }
        // Trimming runs once after the whole batch, not per entry.
        trimRogueAps();

        return true;
    }

    @Override
    public RogueAp getSiteRogueByMac(String mac) {
        // Looks up within the thread site only; getRogue below finds an entry by id in any site.
        if (mac == null) {
            return null;
        }
        return rogueRepo.findByMacAndSite(mac, SiteHolder.getThreadSite());
    }

    @Override
    public RogueAp getRogue(String id) {
        if (id == null) {
            return null;
        }
        return rogueRepo.findOne(id);
    }


    /**
     * Each getList overload passes nulls for the parts it lacks to the four-argument form, which
     * delegates to the repository.
     */
    public List<RogueAp> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<RogueAp> getList(QueryPage queryPage, List<QueryFilter> filters,
                                 List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    public List<RogueAp> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters,
                                 List<QueryFilter> searchFilters) {
        return rogueRepo.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    public List<RogueAp> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return rogueRepo.countByFilters(filters, searchFilters);
    }

    @Override
    public List<RogueAp> getThreadSiteTrustList() {
        // A null site is passed to the repository as is.
        String site = SiteHolder.getThreadSite();
        return rogueRepo.findByIsTrustedAndSite(true, site);
    }


    @Override
    public void exportTrustList(OutputStream stream) {
        // Set once any mac element has been written from the stored list.
        boolean isTrusted = false;
        Element root = XmlUtils.createRootElement(TRUST_XML_ROOT);
        List<RogueAp> trustedRogues = getThreadSiteTrustList();

        if (trustedRogues != null && !trustedRogues.isEmpty()) {
            for (RogueAp rogueAp : trustedRogues) {
                Element macEle = root.addElement("mac");
                macEle.addText(rogueAp.getMac());
                isTrusted = true;
            }
        }

        if (!isTrusted) {
            Element macEle = root.addElement("mac");
            macEle.addText("00:00:00:00:00:00(Please change it to AP MAC to be trusted.)");
        }

        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            format.setIndent(true);
            format.setIndent("  ");
            XMLWriter writer = new XMLWriter(stream, format);
            writer.write(root);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            logger.warn("exception .", e);
        }
    }

    @Override
    public OperationResponse importTrustList(String xmlReq, boolean isClearTrusted) {

        if (xmlReq == null || xmlReq.equals("")) {
            return new OperationResponse(ResErrorCode.ROGUE_TRUST_FILE_INVALID);
        }

        return applyTrustXml(xmlReq, isClearTrusted);
    }

    private OperationResponse applyTrustXml(String xmlReq, boolean isClearTrusted) {
        // Captured once for new entries and the adopted-AP lookup, while the per-MAC lookups below
        // read the thread site again.
        String site = SiteHolder.getThreadSite();
        // Despite its name, holds every MAC already settled in this import, either kept trusted or
        // newly trusted, so repeated MACs in the file are skipped.
        Map<String, Boolean> untrustRogueMap = new HashMap<>();

        try {
            SAXReader reader = new SAXReader();
            // external entities resolve to nothing
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = reader.read(new StringReader(xmlReq));
            Element rootElement = doc.getRootElement();
            if (!isTrustXmlRoot(rootElement)) {

                return new OperationResponse(ResErrorCode.ROGUE_TRUST_FILE_INVALID);
            }


            // Filled only in clear mode, so in merge mode no existing trust is removed.
            List<String> trustRogueMacs = new ArrayList<>();
            if (isClearTrusted) {
                List<RogueAp> currentRogues = getThreadSiteTrustList();

                if (!CollectionUtils.isEmpty(currentRogues)) {
                    for (RogueAp rogueAp : currentRogues) {
                        trustRogueMacs.add(rogueAp.getMac());
                    }
                }
            }

            List<Element> elements = rootElement.elements("mac");
            List<String> macs = new ArrayList<>();
            if (elements != null && !elements.isEmpty()) {
                for (Element element : elements) {
                    // Each MAC is trimmed and put through CommonUtils.toDashMac so it matches the
                    // form used in stored entries and in isValidMac below.
                    macs.add(CommonUtils.toDashMac(element.getText().trim()));
                }
            }


            // macs both already trusted and listed in the file are kept as they are
            if (!trustRogueMacs.isEmpty()) {
                // Example in clear mode with trusted A and B and a file listing B, C and C: B is
                // found, removed from macs and recorded, leaving trustRogueMacs as A and macs as C
                // and C; A is then removed below and only C gets trusted.
                for (int i = 0; i < trustRogueMacs.size(); i++) {
                    String value = trustRogueMacs.get(i);
                    boolean contained = false;
                    if (!macs.isEmpty()) {
                        for (int j = 0; j < macs.size(); j++) {
                            if (macs.get(j).equals(value)) {
                                contained = true;

                                // Removes only the first matching occurrence; any later duplicate
                                // of the same MAC is skipped through untrustRogueMap.
                                macs.remove(j);

                                untrustRogueMap.put(value, true);
                                break;
                            }
                        }
                    }
                    if (contained) {

                        trustRogueMacs.remove(i);
                        // Steps back so the element shifted into index i is not skipped.
                        i--;
                    }
                }
            }

            List<RogueApConfig> configs = new ArrayList<>();

            if (!trustRogueMacs.isEmpty()) {

                for (String value : trustRogueMacs) {
                    RogueAp existRogueAp = rogueRepo.findByMacAndSite(value, SiteHolder.getThreadSite());
                    if (existRogueAp != null) {

                        // The stored entry is deleted outright rather than flagged untrusted, and
                        // an untrust config is queued for the APs.
                        rogueRepo.delete(existRogueAp);

                        RogueApConfig rogueApConfig = new RogueApConfig();
                        rogueApConfig.setMac(value);
                        rogueApConfig.setTrust(false);
                        configs.add(rogueApConfig);

                    }
                }
            }

            List<QueryFilter> filters = Collections.singletonList(
                    new QueryFilter("isTrusted", true,
                            QueryFilter.FilterType.eq));

            for (String w : macs) {

                // Rechecked on each pass because every save below raises the trusted count; MACs
                // past the limit are dropped silently and the import still reports success.
                if ((count(filters, null) >= CommonResponses.MAX_TRUSTED_ROGUE_NUM)) {
                    break;
                }

                // Invalid MACs and MACs already handled in this import are skipped without an
                // error.
                if (!IpValidator.isValidMac(w) || untrustRogueMap.get(w) != null) {
                    continue;
                }
                RogueAp existRogueAp = rogueRepo.findByMacAndSite(w, SiteHolder.getThreadSite());
                if (existRogueAp == null) {
                    // A MAC not yet seen gets a new entry with no scan fields, tied to the site
                    // captured at the start.
                    existRogueAp = new RogueAp();
                    existRogueAp.setMac(w);
                    existRogueAp.setChannel(null);
                    existRogueAp.setBand(null);
                    existRogueAp.setSecurity(null);
                    existRogueAp.setSsid(null);


                    existRogueAp.setSite(site);
                }
                existRogueAp.setTrusted(true);
                // Beacon and signal are cleared and lastSeen set to now on both new and existing
                // entries.
                existRogueAp.setBeacon(null);
                existRogueAp.setSignal(null);

                existRogueAp.setLastSeen(System.currentTimeMillis());
                rogueRepo.save(existRogueAp);


                RogueApConfig rogueApConfig = new RogueApConfig();
                rogueApConfig.setMac(w);
                rogueApConfig.setTrust(true);
                configs.add(rogueApConfig);

                untrustRogueMap.put(w, true);
            }




            // The same configs list is merged into each adopted AP's pending rogueApSetting.
            List<Ap> adoptedAps = apRepo.findBySiteAndAdopted(site, true);
            // Runs even when configs is empty, in which case each AP's pending list is rewritten
            // unchanged.
            if (!CollectionUtils.isEmpty(adoptedAps)) {
                for (Ap ap : adoptedAps) {
                    saveRogueApSettings(ap.getMac(), configs);
                }
            }

            return CommonResponses.SUCCESS;
        } catch (DocumentException e) {
            logger.warn("failed to resolve trusted ap file.", e);
            return new OperationResponse(ResErrorCode.ROGUE_TRUST_FILE_INVALID);
        }
    }

    private boolean isTrustXmlRoot(Element rootElement) {
        // The match is exact and case-sensitive.
        if (!rootElement.getName().equals(TRUST_XML_ROOT)) {
            return false;
        }
        return true;
    }

    /**
     * Queues one config for every adopted AP of the thread site. Each AP's pending list is edited
     * under the lock from LockRegistry for its MAC, so concurrent changes to the same AP's payload
     * do not interleave.
     */
    private void pushRogueConfig(RogueApConfig rogue) {
        if (rogue == null) {
            logger.warn("rogueApConfig to set is null");
        }


        List<Ap> aps = apRepo.findBySiteAndAdopted(SiteHolder.getThreadSite(), true);
        if (CollectionUtils.isEmpty(aps)) {
            logger.debug("No need to refreshRogueApConfig as no adopt aps found");
            return;
        }


        for (Ap ap : aps) {
            String mac = ap.getMac();
            synchronized (LockRegistry.getLock(mac)) {
                Map<String, Object> osData = SessionCache.getPayload(mac);


                // With no session payload, a new map holding only this config is recorded; nothing
                // from an earlier payload is carried over.
                if (osData == null) {
                    Map<String, Object> setMap = new HashMap<>(2);
                    List<RogueApConfig> rogueApConfigs = new ArrayList<>();
                    rogueApConfigs.add(rogue);
                    setMap.put("rogueApSetting", rogueApConfigs);

                    recordService.saveRecord(mac, setMap);

                } else {
                    List<RogueApConfig> rogueApConfigs = (List<RogueApConfig>) MapUtils.getValue(osData,
                            "rogueApSetting");

                    // A missing or empty pending list is replaced by a new list holding just this
                    // config.
                    if (CollectionUtils.isEmpty(rogueApConfigs)) {
                        List<RogueApConfig> configs = new ArrayList<>();
                        configs.add(rogue);
                        osData.put("rogueApSetting", configs);
                    } else {
                        rogueApConfigs = mergeRogueConfig(rogueApConfigs, rogue);
                        // An empty list after merging means this change cancelled the only pending
                        // entry, so the key is removed rather than left empty.
                        if (rogueApConfigs.isEmpty()) {
                            osData.remove("rogueApSetting");
                        } else {
                            osData.put("rogueApSetting", rogueApConfigs);
                        }
                    }

                    recordService.saveRecord(mac, osData);
                }
            }
        }
    }

    // a pending config with the opposite trust state for the same mac is dropped instead of added
    private List<RogueApConfig> mergeRogueConfig(List<RogueApConfig> rogueApConfigs, RogueApConfig rogueConfig) {
        // Mutates and returns the list passed in. Example: pending A trusted plus new A untrusted
        // removes A; pending A trusted plus new A trusted leaves the list unchanged; a MAC not
        // present is appended. Only the first entry with a matching MAC is looked at.
        boolean contained = false;
        // Iterating a copy is safe here because the loop breaks right after the single removal, so
        // index i points to the same element in both lists.
        List<RogueApConfig> rogueApConfigsCopy = new ArrayList<>(rogueApConfigs);

        for (int i = 0; i < rogueApConfigsCopy.size(); i++) {
            RogueApConfig rogueApConfig = rogueApConfigsCopy.get(i);
            if (rogueApConfig.getMac().equals(rogueConfig.getMac())) {
                contained = true;
                if (!rogueApConfig.getTrust().equals(rogueConfig.getTrust())) {
                    rogueApConfigs.remove(i);
                }
                break;
            }
        }

        if (!contained) {
            rogueApConfigs.add(rogueConfig);
        }

        return rogueApConfigs;
    }

    @Override
    public OperationResponse delete(String id) {

        if (id == null) {
            return CommonResponses.INVALID_PARAMS;
        }

        RogueAp rogueAp = rogueRepo.findOne(id);
        if (rogueAp == null) {
            return new OperationResponse(ResErrorCode.ROGUE_TO_DELETE_NOT_FOUND);
        }

        rogueRepo.delete(rogueAp);
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse deleteThreadSiteAll(boolean isTrust) {
        String site = SiteHolder.getThreadSite();
        List<RogueAp> rogueAps = rogueRepo.findByIsTrustedAndSite(isTrust, site);
        if (!CollectionUtils.isEmpty(rogueAps)) {
            rogueRepo.delete(rogueAps);
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse getGridRogues(ControlType controlType, JSONObject data) {
        // Returns a page of rogues with the total count; an isTrusted value in the query filters
        // becomes an equality filter, and the search key is matched against ssid, mac and apMac.
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        QueryData query = JsonUtils.fromJson(params.toString(), QueryData.class);
        Grid<RogueAp> qGrid = new Grid<>(query);

        // The filters map must be present; the value is cast to Boolean, so only a boolean value
        // or no value is expected here.
        Boolean isTrustFilterV = (Boolean) query.getFilters().get("isTrusted");
        if (isTrustFilterV != null) {
            if (isTrustFilterV) {
                qGrid.initFilters("isTrusted", true, QueryFilter.FilterType.eq);
            } else {
                qGrid.initFilters("isTrusted", false, QueryFilter.FilterType.eq);
            }
        }

        qGrid.initSearch(query.getSearchKey(), new String[]{"ssid", "mac", "apMac"});

        // The total comes from count, not from the page size, so the grid can show the full number
        // of matches across pages.
        long totalRecords = count(qGrid.getFilters(), qGrid.getSearchFilters());
        qGrid.setTotalRows(totalRecords);
        List<RogueAp> rogueList = getList(qGrid);

        qGrid.setData(new ArrayList<>(rogueList));

        return new OperationResponse(ResErrorCode.SUCCESS, qGrid);
    }

    @Override
    public OperationResponse rogueClear(ControlType controlType, JSONObject data) {

        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }


        // optBoolean gives false when isTrust is absent, so a request without it clears the
        // untrusted entries.
        return deleteThreadSiteAll(params.optBoolean("isTrust"));
    }

    @Override
    public void rogueExport(HttpServletResponse response, ControlType controlType, JSONObject data) {
        try {
            ServletOutputStream outputStream = response.getOutputStream();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(System.currentTimeMillis());
            time = time.replace(":", "-");
            time = time.replace(" ", "_");

            String fileNameExcludeSuffix = ROGUE_TRUST_FILENAME + "(" + time + ")";
            String fileName = fileNameExcludeSuffix + ".cfg";

            // Headers are set after reset and before any bytes are written by exportTrustList;
            // errors are logged and the method returns normally.
            response.reset();
            response.setCharacterEncoding("utf-8");
            response.setHeader("Cache-Control", "max-age:3");
            response.setHeader("Content-Type", "application/octet-stream;charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment;fileName=" + new String(fileName
                    .getBytes("UTF-8"), "UTF-8"));

            exportTrustList(outputStream);
        } catch (IOException e) {
            logger.warn("exception .", e);
        }
    }

    @Override
    public OperationResponse rogueExport(String id, ControlType controlType, JSONObject data, ChannelHandlerContext ctx) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(System.currentTimeMillis());
            time = time.replace(":", "-");
            time = time.replace(" ", "_");

            String fileNameExcludeSuffix = ROGUE_TRUST_FILENAME + "(" + time + ")";
            String fileName = fileNameExcludeSuffix + ".cfg";
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            exportTrustList(byteArrayOutputStream);

            byte[] responseData = Base64.getEncoder().encode(byteArrayOutputStream.toByteArray());
            ByteBuf buf = Unpooled.wrappedBuffer(responseData);
            HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.OK, buf);
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
            response.headers().set("X-Transfer-Id", id);
            response.headers().set("Encode", "base64");
            response.headers().set("Content-Type", "application/octet-stream;charset=UTF-8");
            response.headers().set(
                    "Content-Disposition",
                    "attachment;fileName="
                            + new String(fileName.getBytes("UTF-8"), "UTF-8"));
            response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, responseData.length);
            ProxyStateManager.sendToContext(ctx, response);

        } catch (IOException e) {
            logger.warn("exception .", e);
            return CommonResponses.FAILED;
        }

        return CommonResponses.SUCCESS;
    }

    @Override
    public OperationResponse rogueImport(HttpServletRequest request, HttpServletResponse response, ControlType controlType, JSONObject data) throws Exception {
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        // getInt throws a JSONException when importMode is missing or not numeric, and the method
        // declares Exception for that.
        Integer importMode = params.getInt("importMode");

        response.setCharacterEncoding("UTF-8");
        if (importMode < 0 || importMode > 1) {

            return CommonResponses.INVALID_PARAMS;
        }
        // Decodes the bytes with the platform default charset.
        String file = new String(MultipartRequestUtil.readContent(request));
        return importTrustList(file, importMode == 0);
    }

    @Override
    public OperationResponse rogueImport(ControlType controlType, JSONObject data, String fileName, byte[] content) {
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        Integer importMode = params.getInt("importMode");
        if (importMode < 0 || importMode > 1) {
            return CommonResponses.INVALID_PARAMS;
        }

        String result = new String(content);
        return importTrustList(result, importMode == 0);
    }

    @Override
    public OperationResponse rogueDelete(ControlType controlType, JSONObject data) {
        JSONObject params = data.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }
        String id = params.optString("rogueId");
        if (StringUtil.isEmpty(id)) {
            return new OperationResponse(ResErrorCode.PARAM_EMPTY);
        }

        return delete(id);
    }

    /**
     * Skipped on software controllers. Otherwise, while the store holds 16000 entries or more, it
     * asks the repository to clear 1000 untrusted entries by lastSeen and counts again; for
     * example 16500 entries leave about 15500 after one pass, which ends the loop.
     */
    private void trimRogueAps() {
        if (CommonUtils.isSoftwareController()) {
            return;
        }
        long count = rogueRepo.count();
        while (count != 0 && count >= 16000L) {
            logger.info("Rogue AP {} reached maximum", count);
            rogueRepo.clearUntrustedTop(1000, "lastSeen");
            count = rogueRepo.count();
            logger.info("after clear num is {}", count);
        }
    }

    /**
     * Unlike pushRogueConfig, it creates a payload map when none exists and always stores the
     * merged list, even when empty. Each config is applied in order, so a later config for the
     * same MAC can cancel an earlier one.
     */
    private void saveRogueApSettings(String apMac, List<RogueApConfig> configs) {
        // Merges the given list into a copy of the pending rogueApSetting, as pushRogueConfig does.
        synchronized (LockRegistry.getLock(apMac)) {
            Map<String, Object> dsData = SessionCache.getPayload(apMac);
            if (dsData == null) {
                dsData = new HashMap<>(2);
            }
            List<RogueApConfig> pending = (List<RogueApConfig>) MapUtils.getValue(dsData, "rogueApSetting");
            List<RogueApConfig> merged = pending == null ? new ArrayList<>() : new ArrayList<>(pending);
            for (RogueApConfig config : configs) {
                merged = mergeRogueConfig(merged, config);
            }
            dsData.put("rogueApSetting", merged);
            recordService.saveRecord(apMac, dsData);
        }
    }
}
