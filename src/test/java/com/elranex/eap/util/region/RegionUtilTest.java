/*
 * Checks RegionUtil's lookups against the region data that ConfigurationLoader loads once, before
 * all tests, from home/properties. The lookups cover the channel a stored value names, which
 * regions offer more 2.4 GHz channels or 80 MHz, transmit power, and how many channels each
 * channel limit allows.
 */
package com.elranex.eap.util.region;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.elranex.eap.configuration.ConfigurationLoader;

/**
 * The channels a region offers, read from the shipped region data (REG_DOMAIN2/5.region): the
 * channel a stored value stands for, DFS channels, more than 11 channels on 2.4 GHz, power and
 * channel width.
 */
public class RegionUtilTest {

    @BeforeClass
    public static void settings() throws Exception {
        // The path is relative, so the tests must run from a working directory that holds
        // home/properties.
        ConfigurationLoader.load(new File("home/properties"));
    }

    @Test
    public void aStoredValueNamesItsChannelDfsChannelsNotOfferedButKeepingTheirNumber() {
        assertThat(RegionUtil.getChannelByRegionAndValue("Russia", 1, false), equalTo("36 / 5180MHz"));
        // Value 5 gives null for Russia, yet value 13 still gives 149 / 5745MHz, so values keep
        // their numbering when a channel is left out. Russia's 5 GHz list then has only 9 entries.
        assertThat(RegionUtil.getChannelByRegionAndValue("Russia", 5, false), nullValue());
        assertThat(RegionUtil.getChannelByRegionAndValue("Russia", 13, false), equalTo("149 / 5745MHz"));
        assertThat(RegionUtil.getRegionParams("Russia", false).size(), equalTo(9));
        // The boolean chooses the band: false gives 5 GHz channels above, true gives 2.4 GHz ones,
        // such as 14 / 2484MHz for Japan.
        assertThat(RegionUtil.getChannelByRegionAndValue("Japan", 14, true), equalTo("14 / 2484MHz"));
    }

    @Test
    public void onlyRegionsWithMoreThanElevenChannelsOfferMoreAnd80MHzIsBarredInRussiaAndUkraine() {
        assertTrue(RegionUtil.supportMoreChannel2g("China"));
        assertFalse(RegionUtil.supportMoreChannel2g("Canada"));
        assertFalse(RegionUtil.support80("Russia") || RegionUtil.support80("Ukraine"));
        assertTrue(RegionUtil.support80("Germany"));
        assertThat(RegionUtil.getRegionAutoMaxTxPower("Canada", true), equalTo(30));
        assertThat(RegionUtil.getRegionDefaultParam("Japan", false).getMaxTxPower(), equalTo(20));
        // A region name with no data gives false rather than an exception.
        assertFalse(RegionUtil.support("Atlantis", true));
    }

    @Test
    public void only20MHzLeavesOut5600To5640() {
        // Limit 1 gives three fewer Germany 5 GHz channels than limit 2 (16 against 19).
        assertThat(RegionUtil.getRegionforChannelLimit("Germany", false, 1).size(), equalTo(16));
        assertThat(RegionUtil.getRegionforChannelLimit("Germany", false, 2).size(), equalTo(19));
    }
}
