/*
 * Maps between a fixed list of 92 IANA time zone IDs and their positions in that list, which are
 * the index values callers exchange. getTimezoneName turns an index into an ID, and
 * getTimezoneIndex does the reverse by linear search, so the two round-trip: 31 gives UTC and UTC
 * gives 31. Both log a warning on a value outside the list instead of throwing. The list order is
 * the encoding, so inserting or reordering entries changes what every stored index means.
 */
package com.elranex.eap.util.timezone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimezoneUtils {
    private static final Logger logger = LoggerFactory.getLogger(TimezoneUtils.class);

    // timezone names, a timezone's index in this array is its index value
    private static final String[] TIMEZONE_NAMES = {
            "Pacific/Wake",
            "Pacific/Midway",
            "Pacific/Honolulu",
            "America/Anchorage",
            "America/Los_Angeles",
            "America/Phoenix",
            "America/Chihuahua",
            "America/Denver",
            "America/Tegucigalpa",
            "America/Chicago",
            "America/Mexico_City",
            "Canada/Saskatchewan",
            "America/Bogota",
            "America/New_York",
            "America/Indiana/Indianapolis",
            "America/Caracas",
            "America/Asuncion",
            "America/Halifax",
            "America/Cuiaba",
            "America/La_Paz",
            "Canada/Newfoundland",
            "America/Sao_Paulo",
            "America/Buenos_Aires",
            "America/Cayenne",
            "America/Godthab",
            "America/Montevideo",
            "America/Santiago",
            "Atlantic/South_Georgia",
            "Atlantic/Azores",
            "Atlantic/Cape_Verde",
            "Africa/Casablanca",
            "UTC",
            "Europe/London",
            "Atlantic/Reykjavik",
            "Europe/Amsterdam",
            "Europe/Belgrade",
            "Europe/Brussels",
            "Europe/Sarajevo",
            "Africa/Algiers",
            "Europe/Athens",
            "Asia/Beirut",
            "Africa/Cairo",
            "Asia/Damascus",
            "Africa/Harare",
            "Europe/Vilnius",
            "Asia/Jerusalem",
            "Asia/Amman",
            "Asia/Baghdad",
            "Europe/Minsk",
            "Asia/Kuwait",
            "Africa/Nairobi",
            "Asia/Istanbul",
            "Asia/Tehran",
            "Asia/Muscat",
            "Asia/Baku",
            "Europe/Moscow",
            "Asia/Tbilisi",
            "Asia/Yerevan",
            "Asia/Kabul",
            "Asia/Karachi",
            "Asia/Yekaterinburg",
            "Asia/Tashkent",
            "Asia/Kolkata",
            "Asia/Colombo",
            "Asia/Katmandu",
            "Asia/Dhaka",
            "Asia/Rangoon",
            "Asia/Bangkok",
            "Asia/Novosibirsk",
            "Asia/Hong_Kong",
            "Asia/Krasnoyarsk",
            "Asia/Kuala_Lumpur",
            "Australia/Perth",
            "Asia/Taipei",
            "Asia/Ulaanbaatar",
            "Asia/Irkutsk",
            "Asia/Tokyo",
            "Asia/Seoul",
            "Australia/Adelaide",
            "Australia/Darwin",
            "Australia/Brisbane",
            "Australia/Canberra",
            "Pacific/Guam",
            "Australia/Hobart",
            "Asia/Yakutsk",
            "Pacific/Noumea",
            "Asia/Vladivostok",
            "Pacific/Auckland",
            "Pacific/Fiji",
            "Asia/Magadan",
            "Asia/Kamchatka",
            "Pacific/Tongatapu"
    };


    /**
     * index is unboxed, so a null Integer throws NullPointerException before the range check.
     */
    public static String getTimezoneName(Integer index) {
        // The valid range is 0 to 91. For example, 92 logs max index is 91 and returns an empty
        // string rather than failing.
        if (index < 0 || index >= TIMEZONE_NAMES.length) {
            logger.warn("Timezone index error, max index is {}, and incoming index is {}", TIMEZONE_NAMES.length-1,index);
            return "";
        }
        return TIMEZONE_NAMES[index];
    }

    public static Integer getTimezoneIndex(String name) {
        int i;
        // The match is exact and case-sensitive, and the first equal entry wins; lowercase utc is
        // not found.
        for (i=0; i<TIMEZONE_NAMES.length; i++) {
            // A null name throws NullPointerException here, because equals is called on it.
            if (name.equals(TIMEZONE_NAMES[i])) {
                return i;
            }
        }
        logger.warn("Timezone name {} error",name);
        // -1 marks an unknown name; passing it back to getTimezoneName fails the range check and
        // returns an empty string.
        return -1;
    }

}
