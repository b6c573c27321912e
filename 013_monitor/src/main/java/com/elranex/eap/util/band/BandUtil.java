package com.elranex.eap.util.band;

/**
 * SSID band helpers. An SSID's bandInfo is a bit mask: bit 1 is 2.4GHz, bit 2 is 5GHz, so 3 is
 * both bands. Old SSID records name one radio instead: radioId 0 is 2.4GHz, 1 is 5GHz.
 */
public class BandUtil {

    public static final int BAND_2G = 1;
    public static final int BAND_5G = 2;

    private BandUtil() {
    }

    /**
     * The bandInfo bit of an old SSID's radio, or null for a radioId that names no radio.
     */
    public static Integer getBandInfo(int radioId) {
        // Example: radioId 1 gives 2; OR-ing both results, 1 | 2, gives 3, both bands.
        switch (radioId) {
            case 0:
                return BAND_2G;
            case 1:
                return BAND_5G;
            default:
                return null;
        }
    }
}
