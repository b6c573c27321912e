/*
 * Holds a country name to number table read from the classpath resource /region/COUNTRY_CODE.cfg
 * and answers lookups in both directions. The static initializer fills the map when the class
 * loads, and each lookup method reloads it if it is still empty. getCountryCode is a direct map
 * hit, getCountryName scans the entries for a matching number, and getCountryNames returns the
 * names sorted. toRegionCode stands apart and maps a country name to a region code string.
 */
package com.elranex.eap.util.region;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class CountryCodes {

    public static final Logger logger = LoggerFactory.getLogger(CountryCodes.class);

    private final static String countryCodeFile = "/region/COUNTRY_CODE.cfg";

    /**
     * Keyed by country name: a name repeated in the file keeps the code from its last line, while
     * two names sharing one code both stay.
     */
    private static HashMap<String, Integer> countryCodes = new HashMap<String, Integer>();

    static {
        loadCountryCodes();
    }

    public static String getCountryName(Integer code) {
        if (countryCodes.isEmpty()) {
            loadCountryCodes();
        }
        // containsValue and the loop each scan every entry; when several names share the code,
        // whichever the HashMap iterates first is returned.
        if (countryCodes.containsValue(code)) {
            for (Map.Entry<String, Integer> entry : countryCodes.entrySet()) {
                if (entry.getValue().equals(code)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    public static Integer getCountryCode(String countryName) {

        logger.debug("Country Code : " + countryName);
        if (countryCodes.isEmpty()) {
            loadCountryCodes();
        }
        // Exact, case-sensitive match; an unknown name gives null.
        return countryCodes.get(countryName);
    }

    public static List<String> getCountryNames() {
        if (CollectionUtils.isEmpty(countryCodes)) {
            loadCountryCodes();
        }

        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : countryCodes.entrySet()) {
            result.add(entry.getKey());
        }

        // Natural String order, so upper-case initials sort before lower-case ones.
        Collections.sort(result);

        return result;
    }

    public static final String EU_CODE = "EU";
    public static final String US_CODE = "US";

    /**
     * Null or blank input defaults to US_CODE, "Germany" maps to EU_CODE and "United States" to
     * US_CODE; any other value comes back unchanged, e.g. "France" stays "France".
     */
    public static String toRegionCode(String endcode) {
        if (StringUtils.isBlank(endcode)) {
            return US_CODE;
        }
        switch (endcode) {
        case "Germany":
            return EU_CODE;
        case "United States":
            return US_CODE;
        default:
            return endcode;
        }
    }

    private static void loadCountryCodes() {
        // The lookup goes through RegionChannels' class, and the leading slash makes the name
        // resolve from the classpath root.
        InputStream is = RegionChannels.class.getResourceAsStream(countryCodeFile);
        if (is == null) {
            logger.error("Failed to load " + "COUNTRY_CODE_FILE");
        }
        BufferedReader bufferedReader = null;
        InputStreamReader isReader = null;
        String str = "";
        try {
            isReader = new InputStreamReader(is);
            bufferedReader = new BufferedReader(isReader);
            while ((str = bufferedReader.readLine()) != null) {
                // Each line is split at ": "; a line without that separator has no regex[1], and
                // the ArrayIndexOutOfBoundsException that follows is not caught by the IOException
                // handler.
                String[] regex = str.split(": ");
                // One leading character of the code part is dropped before parsing, so the rest
                // must be digits, otherwise NumberFormatException escapes.
                int code = Integer.valueOf(regex[0].substring(1));
                // The name is what follows the separator minus one leading and two trailing
                // characters.
                String country = regex[1].substring(1, regex[1].length() - 2);
                countryCodes.put(country, code);
            }
        } catch (IOException e) {
            logger.warn("exception .", e);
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
    }

    /**
     * Prints every country name, sorted, to standard error.
     */
    public static void main(String[] args) {
        for (String name : getCountryNames()) {
            System.err.println(name);
        }
    }

}
