/*
 * Supplies per-country Wi-Fi channel lists for the 2.4 GHz and 5 GHz bands, read from two
 * classpath region files and found by the numeric code CountryCodes gives for a country name.
 * getWireParams and getLimitWireParams read a shared cache and, on a miss, parse the file under
 * one lock; the power, 40 MHz, channel-name and channel-count queries are all built on
 * getWireParams' list. In each file a header line containing "country:<code>" is followed by
 * comma-separated channel lines giving frequency in MHz, hex flags, decimal flags and maximum
 * transmit power, up to the next line containing a colon.
 */
package com.elranex.eap.util.region;

import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RegionChannels {

    public static final Logger logger = LoggerFactory.getLogger(RegionChannels.class);

    private static final String region2gFile = "/region/REG_DOMAIN2.region";

    private static final String region5gFile = "/region/REG_DOMAIN5.region";

    /**
     * Keys are the country name plus "2g", "5g" or "_limit"; only non-empty lists are stored, so a
     * country with no channels rereads its file on every call.
     */
    private static HashMap<String, List<RegionWireParam>> regionCache = new HashMap<>();

    /**
     * Maps display strings such as "36 / 5180MHz" to a 1-based position within their band; each
     * band restarts at 1, so values repeat across bands. Within this class only main reads it.
     */
    private static HashMap<String, Integer> channelIndex = new HashMap<>();

    private static final String RUSSIA = "Russia";
    private static final String UKRAINE = "Ukraine";

    /**
     * 初始化channelIndex
     */
    static {
        // 获取5g(36-64)频率索引
        int index = 0;
        // Eight channels, 36 to 64 at 5180 to 5320 MHz, four channel numbers and 20 MHz apart; i =
        // 2 gives "44 / 5220MHz" mapped to 3.
        int start_channel_2g = 36;
        int start_frequency_2g = 5180;
        for (int i = 0; i < 8; i++) {
            String channel = (start_channel_2g + 4 * i) + " / " + (start_frequency_2g + 20 * i) + "MHz";
            channelIndex.put(channel, i + 1);
        }

        /* 获取5g频率索引 */
        int start_channel_5g = 100;
        int start_frequency_5g = 5500;
        // Twelve channels, 100 to 144 at 5500 to 5720 MHz.
        for (int i = 0; i < 12; i++) {
            String channel = (start_channel_5g + 4 * i) + " / " + (start_frequency_5g + 20 * i) + "MHz";
            channelIndex.put(channel, i + 1);
        }
        /* 获取5g(149-165, output 5g high)频率索引 */
        int start_channel_5g_high = 149;
        int start_frequency_5g_high = 5745;
        // Five channels, 149 to 165 at 5745 to 5825 MHz.
        for (int i = 0; i < 5; i++) {
            String channel = (start_channel_5g_high + 4 * i) + " / " + (start_frequency_5g_high + 20 * i) + "MHz";
            channelIndex.put(channel, i + 1);
        }
    }

    /**
     * One lock for both getters, so cache loads for any key run one at a time.
     */
    private static final Object lock = new Object();

    public static boolean hasWireParams(String countryName, boolean is2G) {
        List<RegionWireParam> wireParams = getWireParams(countryName, is2G);
        return wireParams != null && !wireParams.isEmpty();
    }

    public static boolean equalsNullSafe(Integer left, Integer right) {
        if (left == null) {
            return right == null;
        }
        return left.equals(right);
    }

    public static boolean hasManyChannels(String countryName) {
        // getWireParams returns null when no channels load for the country, which counts as not many.
        List<RegionWireParam> wireParams = getWireParams(countryName, true);
        // More than 11 means 12 or more 2.4 GHz channels.
        return wireParams != null && wireParams.size() > 11;
    }

    public static boolean isSupported(String countryName) {
        // Answers true for every name, including unknown ones.
        return true;
    }

    public static List<RegionWireParam> getWireParams(String countryName, boolean is2G) {
        String key = "";
        if (is2G) {
            key = countryName + "2g";
        } else {
            key = countryName + "5g";
        }
        // The first read skips the lock; on a miss the lock is taken and the cache checked again,
        // so a thread that waited does not parse the same file again.
        List<RegionWireParam> wireParam = regionCache.get(key);
        if (wireParam == null) {
            synchronized (lock) {
                wireParam = regionCache.get(key);
                if (wireParam == null) {
                    // An unknown name gives a null code, so the header searched for becomes
                    // "country:null".
                    List<RegionWireParam> newParam = loadWireParams(CountryCodes.getCountryCode(countryName), is2G);
                    // Null results (empty header, IO error) and empty lists are returned but never
                    // cached.
                    if (!CollectionUtils.isEmpty(newParam)) {
                        wireParam = newParam;
                        regionCache.put(key, wireParam);
                    }
                }
            }
        }
        return wireParam;
    }

    public static List<RegionWireParam> getLimitWireParams(String countryName) {
        // Limit lists always come from the 5 GHz file.
        String key = countryName + "_limit";
        List<RegionWireParam> wireParam = regionCache.get(key);
        if (wireParam == null) {
            synchronized (lock) {
                wireParam = regionCache.get(key);
                if (wireParam == null) {
                    List<RegionWireParam> newParam = loadLimitWireParams(CountryCodes.getCountryCode(countryName));
                    if (!CollectionUtils.isEmpty(newParam)) {
                        wireParam = newParam;
                        regionCache.put(key, wireParam);
                    }
                }
            }
        }
        return wireParam;
    }

    /**
     * Parses like loadWireParams but without the exclusion check, so every listed channel appears
     * and values run 1, 2, 3 without gaps.
     */
    private static List<RegionWireParam> loadLimitWireParams(Integer code) {
        List<RegionWireParam> wireParams = new ArrayList<RegionWireParam>();
        InputStream is = RegionChannels.class.getResourceAsStream(region5gFile);
        if (is == null) {
            logger.error("Failed to load " + "REGION_5G_FILE");
        }
        BufferedReader bufferedReader = null;
        InputStreamReader isReader = null;
        String str = "";
        try {
            int index = 0;
            isReader = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isReader);
            String regex = "country:" + code;
            while ((str = bufferedReader.readLine()) != null) {
                // Scans for the header line that contains "country:<code>" not followed by another
                // digit, so code 8 does not match the header for 86.
                if (!isCountryHeader(str, regex)) {
                    continue;
                }
                // "empty" after the header's first character marks a country without channels,
                // reported as null rather than an empty list.
                if (str.lastIndexOf("empty") > 0) {
                    return null;
                }
                // Reading stops at the next line with a colon, i.e. the next header, or at end of
                // file; the break that follows ends the scan, so only the first matching header is
                // used.
                while ((str = bufferedReader.readLine()) != null && str.lastIndexOf(":") < 0) {
                    String[] infos = str.split(",");
                    index++;
                    int channelInfo = Integer.valueOf(infos[0]);
                    RegionWireParam wireParam = new RegionWireParam();
                    // Pairs the derived channel number with the frequency, e.g. 5180 gives "36 /
                    // 5180MHz", the same form as the channelIndex keys.
                    wireParam.setChannelName(frequencyToChannel(channelInfo) + " / " + channelInfo + "MHz");
                    wireParam.setMaxTxPower(Integer.valueOf(infos[3]));
                    // Field 1 is parsed as hexadecimal before its bandwidth bits are tested, while
                    // field 3 is decimal power.
                    wireParam.setSupport40(hasWideBandwidth(Integer.parseInt(infos[1], 16)));
                    wireParam.setValue(index);
                    wireParams.add(wireParam);
                }
                break;
            }
        } catch (IOException e) {
            logger.warn(e.getLocalizedMessage(), e);
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.warn(e.getLocalizedMessage(), e);
                }
            }
            if (isReader != null) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    logger.warn(e.toString(), e);
                }
            }
        }
        return wireParams;
    }

    public static boolean supports40MHz(String countryName, boolean is2g) {
        List<RegionWireParam> wireParams = getWireParams(countryName, is2g);
        // False for a null or empty list; otherwise true as soon as one channel has support40 set.
        if (!CollectionUtils.isEmpty(wireParams)) {
            for (RegionWireParam channel : wireParams) {
                if (channel.isSupport40()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAllowedCountry(String countryName) {
        // Exact, case-sensitive comparison, and countryName must not be null.
        if (countryName.equals(RUSSIA) || countryName.equals(UKRAINE)) {
            return false;
        }
        return true;
    }

    public static int getMaxTxPower(String countryName, boolean is2g) {
        List<RegionWireParam> wireParams = getWireParams(countryName, is2g);
        // Starting at 0 means a country with no channels, or only non-positive powers, reports 0.
        int max = 0;
        if (!CollectionUtils.isEmpty(wireParams)) {
            for (RegionWireParam channel : wireParams) {
                if (channel.getMaxTxPower() > max) {
                    max = channel.getMaxTxPower();
                }
            }
        }
        return max;
    }

    public static RegionWireParam buildWireParam(String countryName, boolean is2g) {
        RegionWireParam wireParam = new RegionWireParam();
        // Value 0 never matches a parsed channel, whose values start at 1, so this entry stands
        // for the whole band's maximum power and 40 MHz support.
        wireParam.setValue(0);
        wireParam.setMaxTxPower(getMaxTxPower(countryName, is2g));
        wireParam.setSupport40(supports40MHz(countryName, is2g));
        return wireParam;
    }

    private static List<RegionWireParam> loadWireParams(Integer code, boolean is2g) {
        List<RegionWireParam> wireParams = new ArrayList<RegionWireParam>();
        String regFile = null;
        if (is2g) {
            regFile = region2gFile;
        } else {
            regFile = region5gFile;
        }
        InputStream is = RegionChannels.class.getResourceAsStream(regFile);
        if (is == null) {
            logger.error("Failed to load " + "REGION_5G_FILE" + " or " + "REGION_2G_FILE");
        }
        BufferedReader bufferedReader = null;
        InputStreamReader isReader = null;
        String str = "";
        try {
            int index = 0;
            isReader = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isReader);
            // The same header matching as the limit loader; is2g only chooses which file is read.
            String regex = "country:" + code;
            while ((str = bufferedReader.readLine()) != null) {
                if (!isCountryHeader(str, regex)) {
                    continue;
                }
                if (str.lastIndexOf("empty") > 0) {
                    return null;
                }
                while ((str = bufferedReader.readLine()) != null && str.lastIndexOf(":") < 0) {
                    String[] infos = str.split(",");
                    // index advances before the exclusion check, so a value is the line's position
                    // under the header; if the second of three lines is excluded, the kept
                    // channels get values 1 and 3.
                    index++;
                    // Field 2 is parsed as decimal and tested by isExcluded.
                    if (isExcluded(Integer.valueOf(infos[2]))) {
                        continue;
                    }
                    int channelInfo = Integer.valueOf(infos[0]);
                    RegionWireParam wireParam = new RegionWireParam();
                    wireParam.setChannelName(frequencyToChannel(channelInfo) + " / " + channelInfo + "MHz");
                    wireParam.setMaxTxPower(Integer.valueOf(infos[3]));
                    wireParam.setSupport40(hasWideBandwidth(Integer.parseInt(infos[1], 16)));
                    wireParam.setValue(index);
                    wireParams.add(wireParam);
                }
                break;
            }
        } catch (IOException e) {
            logger.warn(e.getLocalizedMessage(), e);
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.warn(e.getLocalizedMessage(), e);
                }
            }
            if (isReader != null) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    logger.warn(e.toString(), e);
                }
            }
        }
        return wireParams;
    }

    public static String getChannelName(String countryName, int value, boolean is2g) {
        List<RegionWireParam> wireParams = getWireParams(countryName, is2g);
        if (wireParams != null) {
            for (RegionWireParam param : wireParams) {
                // Matches the position stored at load time, so 0 or the value of an excluded line
                // finds nothing and yields null.
                if (param.getValue() == value) {
                    return param.getChannelName();
                }
            }
        }
        return null;
    }

    /**
     * Converts a centre frequency in MHz to a channel number, e.g. 2412 gives (2412 - 2407) / 5 =
     * 1 and 5180 gives (5180 - 5000) / 5 = 36.
     */
    private static int frequencyToChannel(int frequency) {
        // Special-cased because the formula below would give (2484 - 2407) / 5 = 15.
        if (frequency == 2484) {
            return 14;
        } else if (frequency < 2484) {
            return (frequency - 2407) / 5;
        } else if (frequency < 4000) {
            // Above 2484 and below 4000 MHz numbering continues from 15 in 20 MHz steps counted
            // from 2512, e.g. 2532 gives 16.
            return 15 + ((frequency - 2512) / 20);
        } else if (frequency < 5000) {
            // Offsets from 4000 in 5 MHz steps, e.g. 4920 gives 184.
            return (frequency - 4000) / 5;
        } else {
            return (frequency - 5000) / 5;
        }
    }

    private static boolean hasWideBandwidth(int flags) {
        // True if bit 17 or bit 18 is set.
        return (flags & (1 << 17 | 1 << 18)) != 0;
    }

    private static boolean isExcluded(int flags) {
        // Tests bit 1 (value 2): flags 3 is excluded, flags 1 is not.
        return (flags & 1 << 1) != 0;
    }

    static boolean isCountryHeader(String line, String regex) {
        int pos = line.lastIndexOf(regex);
        if (pos < 0) {
            return false;
        }
        int end = pos + regex.length();
        // The rightmost occurrence counts as a header when it ends the line or is followed by a
        // non-digit such as a space.
        return end >= line.length() || !Character.isDigit(line.charAt(end));
    }

    public static void main(String[] args) {
        // Manual check that prints the bandwidth test result and, for code 36 in the 2.4 GHz file,
        // each channel name that channelIndex lacks.
        System.err.println(hasWideBandwidth(Integer.parseInt("300e0", 16)));

        List<RegionWireParam> wireParams = loadWireParams(36, true);
        System.err.println(wireParams.size());
        for (RegionWireParam w : wireParams) {
            if (channelIndex.get(w.getChannelName()) != null) {
                System.out.println("pass");
            } else {
                System.err.println(w.getChannelName());
            }
        }
    }

}
