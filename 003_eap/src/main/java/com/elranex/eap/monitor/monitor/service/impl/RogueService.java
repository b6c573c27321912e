/*
 * Keeps the rogue-AP entries seen on each site, lets users trust, untrust or delete them, and
 * exports or imports the site's trusted MACs as an XML file whose root is trustedAps. Every trust
 * change is also written into a setting record for each adopted AP of the site. That record is the
 * PENDING one, or else the BACKUP one, and its EapConfigBody holds a list of RogueApConfig
 * entries. Most lookups are scoped to the site that SiteHolder holds for the calling thread. Each
 * read-modify-write of an AP's record runs under the lock that MongodbWriteLockHolder gives for
 * that AP's MAC.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.concurrent.mongo.MongodbWriteLockHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eapsetting.RogueApConfig;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.monitor.monitor.service.RogueServiceI;
import com.elranex.eap.monitor.record.service.RecordServiceI;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.common.XmlUtil;
import com.elranex.eap.util.validator.Validator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.xml.sax.SAXException;

/**
 * The getList and count overloads all go to the repository's getByFilters and countByFilters,
 * passing null for any part the caller leaves out.
 */
@Component("rogueService")
public class RogueService extends AbstractFilterService<RogueAp> implements RogueServiceI {

    @Autowired
    private RogueRepository rogueRepo;

    @Autowired
    private ApRepository apRepo;

    @Autowired
    private RecordServiceI recordService;
    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Root element name that export writes and that checkTrustFile requires on import.
     */
    private static final String TRUST_XML_ROOT = "trustedAps";

    @Override
    public List<RogueAp> getRougeAps() {
        // No site argument is passed, so this returns entries from every site, not only the
        // thread's site.
        return CollectionUtil.toList(rogueRepo.findAll());
    }

    @Override
    public OperationResult trust(String rogueId) {
        if (rogueId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        //设置信任
        QueryFilter qf = new QueryFilter("isTrusted", true, QueryFilter.FilterType.eq);
        // Trusted entries are counted before the entry is looked up, so once MAX_TRUSTED_AP is
        // reached even an entry that is already trusted gets this error.
        long trustNum = count(Collections.singletonList(qf), null);
        if (trustNum >= ConstVar.MAX_TRUSTED_AP) {
            return new OperationResult(false, "You have reached the maximum number of Trusted Aps");
        }

        RogueAp ra = rogueRepo.findOne(rogueId);
        if (ra == null) {
            return new OperationResult(false, "Rogue Entry to be trusted is not existed.");
        }
        // The entry is saved before the AP settings are touched, so the stored flag changes even
        // when the site has no adopted APs.
        ra.setTrusted(true);
        rogueRepo.save(ra);

        //设置到AP上
        RogueApConfig ras = new RogueApConfig();
        ras.setMac(ra.getMac());
        ras.setTrust(true);
        refreshRogueApConfig(ras);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult unTrust(String rogueId) {
        if (rogueId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        // There is no trusted-count limit here, since untrusting never raises the count.
        RogueAp ra = rogueRepo.findOne(rogueId);
        if (ra == null) {
            return new OperationResult(false, "Rogue Entry to be untrusted is not existed.");
        }
        ra.setTrusted(false);
        rogueRepo.save(ra);

        //从AP上删除
        RogueApConfig ras = new RogueApConfig();
        ras.setMac(ra.getMac());
        ras.setTrust(false);
        refreshRogueApConfig(ras);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public boolean refreshRogueAps(List<RogueAp> rogueAps) {
        // A null or empty report counts as success and leaves the repository unchanged.
        if (rogueAps == null || rogueAps.isEmpty()) {
            return true;
        }

        for (int i = 0; i<rogueAps.size(); i++) {
            RogueAp ra = rogueAps.get(i);
            // The match uses the site carried by the incoming entry, not the thread's site.
            RogueAp ora = rogueRepo.findByMacAndSite(ra.getMac(), ra.getSite());
            if (ora != null) {
                //无线参数为空的信任条目, 不要覆盖
                if (StringUtil.isNull(ra.getSsid()) && ra.isTrusted() && (
                        ra.getChannel() == null || ra.getChannel() == -1)) {
                    continue;
                }
                // Reusing the stored id makes save update the entry instead of adding a second
                // one. Copying the stored trust flag means a report can never change trust.
                ra.setId(ora.getId());
                ra.setTrusted(ora.isTrusted());
            } else {
                // A trusted report with no stored match is dropped, so only untrusted new entries
                // are inserted.
                if (ra.isTrusted()) {
                    continue;
                }
            }
            rogueRepo.save(ra);
        }

        return true;
    }

    @Override
    public RogueAp getSiteRogueByMac(String mac) {
        if (mac == null) {
            return null;
        }
        // Scoped to the calling thread's site; returns null for a null MAC without querying.
        return rogueRepo.findByMacAndSite(mac, SiteHolder.getThreadSite());
    }

    @Override
    public RogueAp getRogue(String rogueId) {
        if (rogueId == null) {
            return null;
        }
        return rogueRepo.findOne(rogueId);
    }

    public List<RogueAp> getList(QueryPage queryPage, QuerySort querySort) {
        return getList(queryPage, querySort, null, null);
    }

    public List<RogueAp> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return getList(queryPage, null, filters, searchFilters);
    }

    /**
     * The other three overloads all end here.
     */
    public List<RogueAp> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return rogueRepo.getByFilters(queryPage, querySort, filters, searchFilters);
    }

    public List<RogueAp> getList(QueryPage queryPage) {
        return getList(queryPage, null, null, null);
    }

    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return rogueRepo.countByFilters(filters, searchFilters);
    }

    @Override
    public List<RogueAp> getTrustList() {
        // Only the thread's site. Export uses this list, and so does replace-mode import.
        return rogueRepo.findByIsTrustedAndSite(true, SiteHolder.getThreadSite());
    }

    @Override
    public void exportTrustList(OutputStream os) {
        boolean hasTrustAp = false;

        Element root = XmlUtil.createXml(TRUST_XML_ROOT);

        List<RogueAp> raList = this.getTrustList();
        if (raList != null && !raList.isEmpty()) {
            for (RogueAp ra : raList) {
                root.addElement("mac").addText(ra.getMac());
                hasTrustAp = true;
            }
        }

        if (!hasTrustAp) {
            // With no trusted APs, a placeholder mac element is written so the file still works as
            // an import template.
            root.addElement("mac").addText("00:00:00:00:00:00" + "(Please change it to AP MAC to be trusted.)");
        }

        try {
            // Pretty-printed UTF-8 with two-space indentation.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            format.setIndent(true);
            format.setIndent("  ");

            XMLWriter xmlWriter = new XMLWriter(os, format);
            xmlWriter.write(root);
            xmlWriter.flush();
            xmlWriter.close();
        } catch (IOException e) {
            // The failure is only logged; the caller gets no signal that the stream may hold
            // partial XML.
            logger.warn("exception .", e);
        }
    }

    @Override
    public OperationResult importTrustList(String trustXml, boolean isReplace) {
        /*
         * 以下情况，取消导入
         * 1. 文件内容无法被解析为XML、根节点无<trustedAps>
         */
        if (trustXml == null || trustXml.equals("")) {
            // Null or empty input gets the same message as unparseable XML.
            return new OperationResult(false, "Format of upload file is incorrect, please click Export to get a template file.");
        }

        return resolveTrustList(trustXml, isReplace);
    }

    private OperationResult resolveTrustList(String trustXml, boolean isReplace) {
        // The site is read once and used for new entries and for the adopted-AP lookup; the
        // repository lookups below read SiteHolder again.
        String site = SiteHolder.getThreadSite();
        Map<String, Boolean> importMap = new HashMap<>();

        try {
            SAXReader reader = new SAXReader();
            // Any document with a DOCTYPE declaration fails to parse and ends up in the catch with
            // the format error.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(trustXml));
            Element root = document.getRootElement();

            //检测导入文件是否正确
            if (!checkTrustFile(root)) {
                return new OperationResult(false, "Format of upload file is incorrect, please click Export to get a template file.");
            }

            //当前信任的AP
            List<String> toUntrustList = new ArrayList<>();
            // In replace mode, every MAC trusted now starts as a candidate for removal.
            if (isReplace) {
                List<RogueAp> oldTrustList = getTrustList();
                if (!CollectionUtils.isEmpty(oldTrustList)) {
                    for (RogueAp ra : oldTrustList) {
                        toUntrustList.add(ra.getMac());
                    }
                }
            }

            //即将信任的AP
            List<Element> trustEs = root.elements("mac");
            List<String> toTrustList = new ArrayList<>();
            if (trustEs != null && !trustEs.isEmpty()) {
                for (Element e : trustEs) {
                    // The text is only trimmed here; MAC validation happens later, in the trust
                    // loop.
                    String trustMac = e.getText().trim();
                    toTrustList.add(trustMac);
                }
            }

            //已存在，跳过，不用修改
            if (!toUntrustList.isEmpty()) {
                for (int i = 0; i < toUntrustList.size(); i++) {
                    String untrust = toUntrustList.get(i);

                    boolean exist = false;
                    if (!toTrustList.isEmpty()) {
                        for (int j = 0; j < toTrustList.size(); j++) {
                            if (toTrustList.get(j).equals(untrust)) {
                                exist = true;
                                toTrustList.remove(j);
                                importMap.put(untrust, true);
                                break;
                            }
                        }
                    }

                    if (exist) {
                        // Steps i back so the element that shifted into slot i is not skipped.
                        toUntrustList.remove(i);
                        i--;
                    }
                }
            }

            //不在信任列表，删除
            List<RogueApConfig> racList = new ArrayList<>();
            if (!toUntrustList.isEmpty()) {
                for (String mac : toUntrustList) {
                    // Old entries not in the file are deleted outright, not just flagged, and a
                    // trust=false change is queued for the APs.
                    RogueAp delRa = rogueRepo.findByMacAndSite(mac, SiteHolder.getThreadSite());
                    if (delRa != null) {
                        rogueRepo.delete(delRa);

                        RogueApConfig rac = new RogueApConfig();
                        rac.setMac(mac);
                        rac.setTrust(false);
                        racList.add(rac);
                    }
                }
            }

            //添加到信任
            QueryFilter qf = new QueryFilter("isTrusted", true, QueryFilter.FilterType.eq);
            for (String trust : toTrustList) {
                // Counted again on each pass because every save adds a trusted entry; once the
                // limit is hit, the rest of the file is ignored without an error.
                long trustNum = count(Collections.singletonList(qf), null);
                if (trustNum >= ConstVar.MAX_TRUSTED_AP) {
                    break;
                }

                boolean isLineMac = false;
                // A value that fails validatorColonMac but passes validatorMac has each hyphen
                // replaced by a colon, so AA-BB-CC-DD-EE-FF becomes AA:BB:CC:DD:EE:FF. A value
                // failing both is skipped.
                if (!Validator.validatorColonMac(trust)) {
                    if (!Validator.validatorMac(trust)) {
                        continue;
                    }
                    isLineMac = true;
                }

                if (isLineMac) {
                    trust = trust.replace("-", ":");
                }

                // Skips MACs already handled, both duplicates within the file and those kept from
                // the old trusted list.
                if (importMap.get(trust) != null) {
                    continue;
                }

                // An existing entry keeps its SSID, channel, band and security; a new one is
                // created with those set to null for the captured site.
                RogueAp oldRa = rogueRepo.findByMacAndSite(trust, SiteHolder.getThreadSite());
                if (oldRa == null) {
                    oldRa = new RogueAp();
                    oldRa.setMac(trust);
                    oldRa.setChannel(null);
                    oldRa.setBand(null);
                    oldRa.setSecurity(null);
                    oldRa.setSsid(null);
                    oldRa.setSite(site);
                }
                oldRa.setTrusted(true);
                // Beacon and signal are cleared and lastSeen set to now, whether the entry is new
                // or existing.
                oldRa.setBeacon(null);
                oldRa.setSignal(null);
                oldRa.setLastSeen(System.currentTimeMillis());
                rogueRepo.save(oldRa);

                RogueApConfig rac = new RogueApConfig();
                rac.setMac(trust);
                rac.setTrust(true);
                racList.add(rac);

                importMap.put(trust, true);
            }

            //设置到AP上
            List<Ap> adoptAps = apRepo.findBySiteAndAdopted(site, true);
            if (!CollectionUtils.isEmpty(adoptAps)) {
                for (Ap ap : adoptAps) {
                    String apMac = ap.getMac();

                    // The per-MAC lock serialises this read-modify-write with
                    // refreshRogueApConfig's writes for the same AP.
                    Object lock = MongodbWriteLockHolder.getLock(apMac);
                    synchronized (lock) {
                        // A PENDING record is preferred and BACKUP is the fallback; whichever is
                        // found is written back through refreshRecord.
                        SettingRecord sr = recordService.getRecord(apMac, SettingRecord.SettingStatus.PENDING);
                        if (sr == null) {
                            sr = recordService.getRecord(apMac, SettingRecord.SettingStatus.BACKUP);
                        }

                        if (sr == null) {
                            EapConfigBody ecb = new EapConfigBody();
                            ecb.setRogueApSetting(racList);

                            sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);
                            recordService.refreshRecord(sr);
                        } else {
                            EapConfigBody ecb = JsonUtils.fromJson(sr.getContent(), EapConfigBody.class);
                            // Content that cannot be parsed is replaced by a new PENDING record
                            // that holds only the imported changes.
                            if (ecb == null) {
                                ecb = new EapConfigBody();
                                ecb.setRogueApSetting(racList);
                                recordService.refreshRecord(new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING));
                                continue;
                            }
                            // The imported changes are merged into the pending rogue settings,
                            // as refreshRogueApConfig does.
                            List<RogueApConfig> merged = ecb.getRogueApSetting() == null
                                    ? new ArrayList<>() : new ArrayList<>(ecb.getRogueApSetting());
                            // Changes are merged one at a time, in order. Example: pending
                            // [A:true] with changes [A:false, C:true] first removes A, then
                            // appends C, giving [C:true].
                            for (RogueApConfig config : racList) {
                                merged = mergeRogueApConfig(merged, config);
                            }
                            ecb.setRogueApSetting(merged);

                            sr.setContent(JsonUtils.toJson(ecb));
                            recordService.refreshRecord(sr);
                        }
                    }
                }
            }

            importMap = null;
        } catch (DocumentException | SAXException e) {
            logger.warn("failed to resolve trusted ap file.", e);
            return new OperationResult(false, "Format of upload file is incorrect, please click Export to get a template file.");
        }

        return ConstVar.SUCCESS_OR;
    }

    private boolean checkTrustFile(Element root) {
        // Only the root name is checked; children other than mac are ignored later.
        if (!root.getName().equals(TRUST_XML_ROOT)) {
            return false;
        }

        return true;
    }

    private void refreshRogueApConfig(RogueApConfig rac) {
        if (rac == null) {
            logger.warn("rogueApConfig to set is null");
        }

        // With no adopted APs on the thread's site, nothing is written.
        List<Ap> adoptAps = apRepo.findBySiteAndAdopted(SiteHolder.getThreadSite(), true);
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap ap : adoptAps) {
                String apMac = ap.getMac();

                Object lock = MongodbWriteLockHolder.getLock(apMac);
                synchronized (lock) {
                    // A PENDING record is preferred, falling back to BACKUP, as in import.
                    SettingRecord oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.PENDING);
                    if (oldSr == null) {
                        oldSr = recordService.getRecord(apMac, SettingRecord.SettingStatus.BACKUP);
                    }

                    EapConfigBody ecb = new EapConfigBody();
                    if (oldSr == null) {
                        // With no record, a new PENDING record holds just this one change.
                        ecb.setRogueApSetting(Collections.singletonList(rac));
                        SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);

                        recordService.refreshRecord(sr);
                    } else {
                        ecb = JsonUtils.fromJson(oldSr.getContent(), EapConfigBody.class);
                        if (ecb == null) {
                            ecb = new EapConfigBody();
                            ecb.setRogueApSetting(Collections.singletonList(rac));
                            SettingRecord sr = new SettingRecord(apMac, JsonUtils.toJson(ecb), SettingRecord.SettingStatus.PENDING);

                            recordService.refreshRecord(sr);
                        } else {
                            // An existing record with no rogue list gets this single change as its
                            // list.
                            if (CollectionUtils.isEmpty(ecb.getRogueApSetting())) {
                                ecb.setRogueApSetting(Collections.singletonList(rac));
                                oldSr.setContent(JsonUtils.toJson(ecb));

                                recordService.refreshRecord(oldSr);
                            } else {
                                List<RogueApConfig> mergeList = mergeRogueApConfig(ecb.getRogueApSetting(), rac);
                                // When the merge cancels the last entry, the list is stored as
                                // null instead of an empty list.
                                if (mergeList.isEmpty()) {
                                    ecb.setRogueApSetting(null);
                                } else {
                                    ecb.setRogueApSetting(mergeList);
                                }

                                oldSr.setContent(JsonUtils.toJson(ecb));
                                recordService.refreshRecord(oldSr);

                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Merge rule per MAC: if the list has an entry for the same MAC with the opposite trust value,
     * both cancel and that entry is removed. If the value is the same, the list is left as is. If
     * the MAC is absent, the change is appended. Example: [A:true, B:true] with B:false gives
     * [A:true]; with C:true it gives [A:true, B:true, C:true]. The given list is modified in place
     * and returned.
     */
    private List<RogueApConfig> mergeRogueApConfig(List<RogueApConfig> oldList, RogueApConfig rac) {
        boolean isHandle = false;

        // Iterates over a copy but removes from oldList at the same index; this works because the
        // loop stops at the first match.
        List<RogueApConfig> tmpList = new ArrayList<>(oldList);
        for (int i=0; i<tmpList.size(); i++) {
            RogueApConfig oldRc = tmpList.get(i);
            if (oldRc.getMac().equals(rac.getMac())) {
                isHandle = true;
                if (!oldRc.getTrust().equals(rac.getTrust())) {
                    oldList.remove(i);
                }
                break;
            }
        }

        if (!isHandle) {
            oldList.add(rac);
        }

        return oldList;
    }

    @Override
    public OperationResult delete(String rogueId) {
        if (rogueId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        // Unlike unTrust, deleting pushes no change to any AP's setting record.
        RogueAp delRa = rogueRepo.findOne(rogueId);
        if (delRa == null) {
            return new OperationResult(false, "Entry to be deleted is not existed");
        }

        rogueRepo.delete(delRa);

        return ConstVar.SUCCESS_OR;
    }

    @Override
    public OperationResult deleteAll(boolean isTrust) {
        // Removes every entry of the thread's site with the given trust flag; an empty result
        // still returns success, and no AP settings are touched.
        List<RogueAp> delRas = rogueRepo.findByIsTrustedAndSite(isTrust, SiteHolder.getThreadSite());
        if (!CollectionUtils.isEmpty(delRas)) {
            rogueRepo.delete(delRas);
        }
        return ConstVar.SUCCESS_OR;
    }
}
