/*
 * Maps country names to integer codes read from COUNTRY_CODE.cfg in the data/region folder under
 * the eap.home system property, or from the class-path copy that RegionUtil.openRegionFile falls
 * back to. The static initializer fills the map once, and each lookup refills it while it is still
 * empty, so an unreadable file makes every later call retry the read. Names are the keys, so
 * lookups by name are direct while lookups by code scan all entries.
 */
package com.elranex.eap.util.region;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class CountryCode {

	public static final Logger logger = LoggerFactory.getLogger(CountryCode.class);
	private static final String COUNTRY_CODE_FILE = "COUNTRY_CODE.cfg";
	/**
	 * Shared by all lookups and only ever added to; a name that appears twice in the file keeps
	 * its last code.
	 */
	private static HashMap<String, Integer> countryCodeMap = new HashMap<String, Integer>();

	static {
		initCountryCodeMap();
	}

	/**
	 * Reverse lookup by linear scan. If several names share the code, the one returned depends on
	 * HashMap iteration order. Returns null for an unknown or null code.
	 */
	public static String getCountry(Integer countryCode) {
		if (countryCodeMap.isEmpty()) {
			initCountryCodeMap();
		}
		if (countryCodeMap.containsValue(countryCode)) {
			for (Map.Entry<String, Integer> entry : countryCodeMap.entrySet()) {
				if (entry.getValue().equals(countryCode)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive name match; returns null when the name is unknown.
	 */
	public static Integer getCountryCode(String country) {
		logger.debug("Country Code : " + country);
		if (countryCodeMap.isEmpty()) {
			initCountryCodeMap();
		}
		return countryCodeMap.get(country);
	}

	/**
	 * Builds a fresh list on each call, sorted by String natural order, so upper-case letters sort
	 * before lower-case ones.
	 */
	public static List<String> getCountries() {
		if (CollectionUtils.isEmpty(countryCodeMap)) {
			initCountryCodeMap();
		}
		List<String> countries = new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : countryCodeMap.entrySet()) {
			countries.add(entry.getKey());
		}
		Collections.sort(countries);
		return countries;
	}

	private static void initCountryCodeMap() {
		Configuration configuration = ConfigurationLoader.load("eap.properties");
		String filePath = System.getProperty("eap.home") + File.separator + "data" + File.separator + "region"
				+ File.separator + COUNTRY_CODE_FILE;
		File file = new File(filePath);
		BufferedReader br;
		try {
			br = RegionUtil.openRegionFile(file);
			String line = "";
			while ((line = br.readLine()) != null) {
				// Each line must contain ": ". The code is the left part minus its first
				// character, and the name is the right part minus its first and last two
				// characters; a left part such as "#36" gives code 36. A line without that shape
				// throws an unchecked exception that this catch does not handle.
				String[] strs = line.split(": ");
				int code = Integer.valueOf(strs[0].substring(1));
				String country = strs[1].substring(1, strs[1].length() - 2);
				countryCodeMap.put(country, code);
			}
			br.close();
		} catch (IOException e) {
			logger.warn("exception .", e);
		}
	}

	public static void main(String args[]) {
		List<String> countries = getCountries();
		for (String country : countries) {
			System.err.println(country);
		}
	}
}
