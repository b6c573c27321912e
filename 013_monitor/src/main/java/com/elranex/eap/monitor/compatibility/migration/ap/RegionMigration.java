/*
 * Upgrade task that replaces each site's region record with one for the fixed target country. It
 * then remaps the channel, width and transmit power of that site's adopted APs from the old
 * country's tables to the new one's. execute binds each region's site to the current thread
 * through SiteHolder before calling applyRegion, which reads the site back, so that order matters.
 * syncRadioSettings does the per-AP work under a per-MAC lock and reloads each AP before changing
 * it. Channels are translated by name: a stored value is named through the old country's list,
 * then stored as a 1-based position in the new list.
 */
package com.elranex.eap.monitor.compatibility.migration.ap;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.Radio;
import com.elranex.eap.domain.eap.bean.TxPowerLevel;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.region.CountryCodes;
import com.elranex.eap.util.region.RegionParamCache;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.common.lock.LockRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Sets the region of every site whose country is not Germany to Germany and adapts the radio settings of its
 * adopted APs.
 */
public class RegionMigration extends UpgradeTask {

    private RegionRepository regionRepository;

    private ApRepository apRepository;

    /**
     * Target country: execute compares each region's country with it, and applyRegion writes it.
     */
    private String country = "Germany";

    /**
     * Read once when the class loads; a flag of -1 means the build is not customized.
     */
    private static final Configuration configuration = ConfigurationLoader.load("eap.properties");
    private static final Integer customizeFlag = configuration.getEapCustomizeFlag();

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public RegionMigration(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        this.regionRepository = (RegionRepository) ctx.getBean("regionRepo");
        this.apRepository = (ApRepository) ctx.getBean("apRepository");
    }

    @Override
    public void execute() {
        List<Region> regions = CollectionUtil.toList(regionRepository.findAll());
        if (!CollectionUtils.isEmpty(regions)) {
            for (Region region : regions) {
                // Regions already on the target country are skipped, so a second run leaves them
                // alone.
                if (!region.getCountry().equals(country)) {
                    logger.debug("adjust region to germany : site : " + region.getSite() + ", country : "
                            + region.getCountry());
                    // applyRegion and syncRadioSettings take the site from the thread, not from a
                    // parameter, so it must be set before each call.
                    SiteHolder.setThreadSite(region.getSite());
                    // The result is not checked: if the customization check refuses, that site
                    // stays unchanged and the loop goes on.
                    applyRegion(country, true);
                }
            }
        }
    }

    private OperationResult applyRegion(String country, boolean writeDB) {
        // In a customized build only the country whose code equals the customized version may be
        // applied. Any other country is refused before anything is written.
        if (isCustomizeFlagSet() && CountryCodes.getCountryCode(country) != getCustomizedVersion()) {
            return new OperationResult(false, "The version of the software does not support the modification of "
                    + "Region.");
        }

        if (country == null) {
            return CommonResponses.PARAMETER_ERROR;
        }

        String site = SiteHolder.getThreadSite();
        // All of the site's region records are deleted and replaced by a single new one. The
        // deleted list stays in memory so it can supply the old country.
        List<Region> regions = regionRepository.findBySite(site);
        if (!CollectionUtils.isEmpty(regions)) {
            regionRepository.delete(regions);
        }
        Region region = new Region(country);
        region.setSite(site);
        regionRepository.save(region);

        // The results of these two lookups are discarded; syncRadioSettings fetches the same lists
        // again.
        RegionParamCache.getChannels(country, true);
        RegionParamCache.getChannels(country, false);
        String oldCountry = null;
        // Radios are remapped only when the site had a region before. With several old records,
        // only the first one's country counts.
        if (!CollectionUtils.isEmpty(regions)) {
            oldCountry = regions.get(0).getCountry();
            // Passing null makes syncRadioSettings load the site's adopted APs itself.
            syncRadioSettings(oldCountry, country, null);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Remaps each adopted AP's 2.4 GHz radio, and also its 5 GHz radio when the new country
     * supports ac on 5 GHz. All region parameters are read once, before the loop. The old-country
     * values serve only to interpret the current settings.
     */
    private void syncRadioSettings(String oldCountry, String newCountry, List<Ap> adoptedAps) {

        // The same country on both sides leaves nothing to remap.
        if (oldCountry.equals(newCountry)) {
            return;
        }

        boolean allow2gHT40 = RegionParamCache.isWideChannelAllowed(newCountry, true);

        if (adoptedAps == null) {
            adoptedAps = findAdoptedApsBySite(SiteHolder.getThreadSite());
        }

        List<RegionWireParam> lastChannels2g = RegionParamCache.getChannels(oldCountry, true);
        List<RegionWireParam> channels2g = RegionParamCache.getChannels(newCountry, true);
        boolean lastIs5gAc = RegionParamCache.isAcSupported(oldCountry, false);
        boolean is5gAc = RegionParamCache.isAcSupported(newCountry, false);
        boolean isDfs = RegionParamCache.isDfsSupported(newCountry);
        boolean allow5gHT80 = RegionParamCache.isWideChannelAllowed(newCountry, false);
        List<RegionWireParam> channels5g = RegionParamCache.getChannels(newCountry, false);
        List<RegionWireParam> lastChannels5g = RegionParamCache.getChannels(oldCountry, false);

        if (!CollectionUtils.isEmpty(adoptedAps)) {
            for (Ap ap : adoptedAps) {
                // Inside its MAC lock the AP is reloaded by id, so the read, change and save work
                // on the latest stored copy and do not interleave with other holders of that lock.
                synchronized (LockRegistry.getApLock(ap.getMac())) {
                    ap = apRepository.findOne(ap.getId());

                    Radio radio = ap.getRadio();
                    if (radio != null) {
                        Integer width = Integer.valueOf(radio.getChannelWidth());
                        // Width codes 3 and 4 fall back to 2 when the new country forbids wide 2.4
                        // GHz channels.
                        if ((width == 3 || width == 4) && !allow2gHT40) {
                            radio.setChannelWidth(String.valueOf(2));
                        }
                        // Example: stored channel 6 matches the old list entry with value 6. If
                        // that entry's name is the third entry in the new list, the radio becomes
                        // channel 3. A name missing from either list gives 0.
                        int channelValue = Integer.valueOf(radio.getChannel());
                        String channelName = findChannelName(channelValue, lastChannels2g);
                        channelValue = findChannelIndex(channelName, channels2g);
                        radio.setChannel(String.valueOf(channelValue));

                        // For channel 0 this is the highest power in the new list; otherwise it is
                        // the power of the entry with the same name.
                        int maxTxPower = findMaxTxPower(channelValue, channelName, channels2g);
                        radio.setTxPower(resolveTxPower(radio.getTxPowerLevel(), radio.getTxPower(), maxTxPower));
                    }
                    // Without ac support in the new country, the 5 GHz radio is saved unchanged.
                    if (is5gAc) {
                        Radio radio5g = ap.getRadio5g();
                        if (radio5g != null) {
                            Integer width = Integer.valueOf(radio5g.getChannelWidth());
                            // If the model lacks wide 5 GHz support, the width becomes 2 when
                            // coming from a non-ac country, or when it is 3 or 4 and the new
                            // country disallows wide channels. If the model has wide support, the
                            // width becomes 4 without DFS and 6 with DFS. Coming from an ac
                            // country, only widths 5 or 6 (no DFS) or width 4 (DFS) are replaced.
                            if (!CommonResponses.supportsWide5gChannel(ap.getDeviceMisc(), ap.getModel())) {
                                if (!lastIs5gAc) {
                                    radio5g.setChannelWidth(String.valueOf(2));
                                } else if (width == 3 || width == 4) {
                                    if (!allow5gHT80) {
                                        radio5g.setChannelWidth(String.valueOf(2));
                                    }
                                }

                            } else {
                                if (!isDfs) {
                                    if (!lastIs5gAc) {
                                        radio5g.setChannelWidth(String.valueOf(4));
                                    } else if ((width == 6) || (width == 5)) {
                                        radio5g.setChannelWidth(String.valueOf(4));
                                    }
                                } else {

                                    if (!lastIs5gAc) {
                                        radio5g.setChannelWidth(String.valueOf(6));
                                    } else if (width == 4) {
                                        radio5g.setChannelWidth(String.valueOf(6));
                                    }
                                }
                            }

                            int channelValue5g = Integer.valueOf(radio5g.getChannel());
                            String channelName5g = findChannelName(channelValue5g, lastChannels5g);
                            channelValue5g = findChannelIndex(channelName5g, channels5g);
                            radio5g.setChannel(String.valueOf(channelValue5g));
                            int maxTxPower5g = findMaxTxPower(channelValue5g, channelName5g, channels5g);
                            radio5g.setTxPower(resolveTxPower(radio5g.getTxPowerLevel(), radio5g.getTxPower(),
                                    maxTxPower5g));
                        }
                    }
                    // The AP is saved even when both radios are null.
                    apRepository.save(ap);
                }
            }
        }
    }

    private List<Ap> findAdoptedApsBySite(String site) {
        List<Ap> adoptedApsOfSite = apRepository.findBySiteAndAdopted(site, true);
        return adoptedApsOfSite;
    }

    /**
     * Returns the name of the first entry whose value equals the channel, or null when there is no
     * match or the list is empty.
     */
    private String findChannelName(int channel, List<RegionWireParam> availableChannel) {
        if (CollectionUtils.isEmpty(availableChannel))
            return null;
        for (RegionWireParam channelParam : availableChannel) {
            if (channelParam.getValue() == channel) {
                return channelParam.getChannelName();
            }
        }
        return null;
    }

    /**
     * Returns the 1-based position of the entry with that name, so 0 means not found or an empty
     * list. A null name never matches.
     */
    private int findChannelIndex(String channelName, List<RegionWireParam> availableChannel) {
        if (CollectionUtils.isEmpty(availableChannel))
            return 0;
        for (int i = 0; i < availableChannel.size(); i++) {
            RegionWireParam channelParam = availableChannel.get(i);
            if (channelParam.getChannelName().equals(channelName)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Example: for channel 0 with entries whose powers are 17, 20 and 14, the result is 20. For
     * any other channel the result is the power of the same-named entry, or 0 if there is none.
     */
    private int findMaxTxPower(int channel, String channelName, List<RegionWireParam> availableChannel) {
        if (CollectionUtils.isEmpty(availableChannel))
            return 0;
        if (channel == 0) {
            int maxTx = 0;
            for (RegionWireParam param : availableChannel) {
                if (param.getMaxTxPower() > maxTx) {
                    maxTx = param.getMaxTxPower();
                }
            }
            return maxTx;
        }
        for (RegionWireParam param : availableChannel) {
            if (param.getChannelName().equals(channelName)) {
                return param.getMaxTxPower();
            }
        }
        return 0;
    }

    /**
     * A power above the limit is clamped first, whatever the level. Otherwise HIGH gives the full
     * limit, MEDIUM 60% and LOW 20%, with integer division: a limit of 20 gives 12 and 4, and a
     * limit of 17 gives 10 and 3. Any other level keeps the current power.
     */
    private int resolveTxPower(int txPowerLevel, int txPower, int maxTxPower) {
        if (txPower > maxTxPower) {
            return maxTxPower;
        }

        if (txPowerLevel == TxPowerLevel.HIGH.getLevel()) {
            return maxTxPower;
        } else if (txPowerLevel == TxPowerLevel.MEDIUM.getLevel()) {
            return maxTxPower * 60 / 100;
        } else if (txPowerLevel == TxPowerLevel.LOW.getLevel()) {
            return maxTxPower * 20 / 100;
        }

        // custom powerLvl
        return txPower;
    }

    private boolean isCustomizeFlagSet() {
        return customizeFlag != -1;
    }

    /**
     * Example: flag 8 gives (8 - 2) / 3 = 2; flag 9 also gives 2 because of integer division.
     */
    private int getCustomizedVersion() {
        return (customizeFlag - 2) / 3;
    }
}
