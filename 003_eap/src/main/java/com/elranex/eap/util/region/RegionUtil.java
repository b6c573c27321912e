/*
 * Supplies per-country radio channel lists for the 2.4 GHz and 5 GHz bands, parsed from the
 * REG_DOMAIN region files and cached in regionWireParams. CountryCode turns a country name into a
 * code, the matching "country:<code>" block of the file is read line by line into RegionWireParam
 * entries, and non-empty results are stored under a key built from the name and the query. The
 * support, 40 MHz, max-power, default-param and channel-name queries all go through
 * getRegionParams and so share that cache. Lookups that find nothing are not cached and reread the
 * file on each call.
 */
package com.elranex.eap.util.region;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.globalsetting.bean.RegionWireParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RegionUtil {

	public static final Logger logger = LoggerFactory.getLogger(RegionUtil.class);
	private static final String REGION_2G_FILE = "REG_DOMAIN2.region";
	private static final String REGION_5G_FILE = "REG_DOMAIN5.region";
	/**
	 * Keys are "<name>2g", "<name>5g" or "<name>_channelLimit_<flag>_<mode>". Entries are written
	 * only under regionLock and never removed, so edits to the files show only after a restart.
	 */
	private static HashMap<String, List<RegionWireParam>> regionWireParams = new HashMap<String, List<RegionWireParam>>();
	//all 5g channel infomation
	private static HashMap<String, Integer> all5gParaMap = new HashMap<>();
	private static final String COUNTRY_RUSSIA = "Russia";
	private static final String COUNTRY_UKRAINE = "Ukraine";
	private static final Object regionLock = new Object();

	static {
		// Fills all5gParaMap with names in the same "<channel> / <MHz>MHz" form that caclFrequency
		// produces, for three 5 GHz groups stepping 4 channels and 20 MHz: 36 to 64, 100 to 144
		// and 149 to 165. The value is the 1-based index within its group; i = 2 in the first loop
		// gives "44 / 5220MHz" with value 3, so values repeat across groups.
		int i = 0;
		int baseA = 36;
		int baseB = 5180;
		for (i = 0; i < 8; i++) {
			String key = (baseA + i * 4) + " / " + (baseB + i * 20) + "MHz";
			all5gParaMap.put(key, i + 1);
		}
		baseA = 100;
		baseB = 5500;
		for (i = 0; i < 12; i++) {
			String key = (baseA + i * 4) + " / " + (baseB + i * 20) + "MHz";
			all5gParaMap.put(key, i + 1);
		}
		baseA = 149;
		baseB = 5745;
		for (i = 0; i < 5; i++) {
			String key = (baseA + i * 4) + " / " + (baseB + i * 20) + "MHz";
			all5gParaMap.put(key, i + 1);
		}
	}

	/**
	 * True when getRegionParams finds at least one non-DFS channel for that band.
	 */
	public static boolean support(String country, boolean is2g) {
		List<RegionWireParam> params = getRegionParams(country, is2g);
		if (params != null && (!params.isEmpty())) {
			return true;
		}
		return false;
	}

	/**
	 * Null-safe equality: two nulls count as the same, and one null as different.
	 */
	public static boolean isSameCustomizeRegion(Integer oldRegion, Integer newRegion) {
		if (oldRegion == null) {
			if (newRegion == null) {
				return true;
			}
			return false;
		}
		return oldRegion.equals(newRegion);
	}

	public static boolean supportMoreChannel2g(String country) {
		// getRegionParams returns null for an unknown country or an empty block, which gives
		// false here.
		List<RegionWireParam> params = getRegionParams(country, true);
		// More than 11 means 12 or more non-DFS 2.4 GHz channels.
		return params != null && params.size() > 11;
	}

	public static boolean supportMoreChannel5g(String country) {
		// Answers true for every country without reading any region data.
		return true;
	}

	/**
	 * @Title: getRegionParams
	 * @Description:读取每个国家的频段信息，每个国家对应两份，一个是2G的频段信息，另一个是5G的频段信息
	 * @param country
	 * @param is2g
	 * @return
	 * List<RegionWireParam>
	 */
	public static List<RegionWireParam> getRegionParams(String country, boolean is2g) {
		// The suffix keeps the two bands of one country apart, so name "X" with is2g false is
		// cached under "X5g".
		String key = country;
		if (is2g) {
			key = key + "2g";
		} else {
			key = key + "5g";
		}
		List<RegionWireParam> rwps = regionWireParams.get(key);

		if (rwps == null) {
			// Checks again under regionLock so that concurrent first callers load the file once. A
			// null or empty load is not stored, and the method then returns the null it read.
			synchronized (regionLock) {
				rwps = regionWireParams.get(key);
				if (rwps == null) {
					List<RegionWireParam> params = getRegionWireParamsFromFile(CountryCode.getCountryCode(country),
							is2g);
					if (!CollectionUtils.isEmpty(params)) {
						regionWireParams.put(key, params);
						return params;
					}
				}
			}
		}
		return rwps;
	}

	/**
	 * 
	 * @param country
	 * @param channellimit 是否限制信道
	 * @param mode 频宽
	 * @return
	 */
	public static List<RegionWireParam> getRegionforChannelLimit(String country, boolean channellimit, int mode) {
		// The limit flag and mode are part of the key, so each combination is loaded and cached
		// separately; ("X", true, 1) uses "X_channelLimit_true_1".
		String key = country + "_channelLimit_" + channellimit + "_" + mode;
		List<RegionWireParam> rwps = regionWireParams.get(key);
		if (rwps == null) {
			synchronized (regionLock) {
				rwps = regionWireParams.get(key);
				if (rwps== null) {
					List<RegionWireParam> params = getChannelLimitRegionFromFile(CountryCode.getCountryCode(country),
							channellimit, mode);
					if (!CollectionUtils.isEmpty(params)) {
						regionWireParams.put(key, params);
						return params;
					}
				}
			}
		}
		return rwps;
	}

	/**
	 * 
	 * @Title:获取不同国家/不同频宽的信道信息
	 * @param countryCode
	 * @param channellimit
	 * @param mode
	 * @return
	 * List<RegionWireParam>
	 */
	private static List<RegionWireParam> getChannelLimitRegionFromFile(Integer countryCode, boolean channellimit,
			int mode) {
		List<RegionWireParam> rwps = new ArrayList<RegionWireParam>();

		Configuration configuration = ConfigurationLoader.load("eap.properties");
		String filePath = System.getProperty("eap.home") + File.separator + "data" + File.separator + "region";
		// Always reads the 5 GHz file, whatever the mode.
		filePath = filePath + File.separator + REGION_5G_FILE;
		File regionFile = new File(filePath);
		BufferedReader br = null;
		try {
			br = openRegionFile(regionFile);
			String line = "";
			// valueIndex is the 1-based position of a data line within the country block. It also
			// counts lines later dropped by modeJudge or the limit, so values keep their file
			// positions and can have gaps.
			int valueIndex = 0;
			while ((line = br.readLine()) != null) {
				String findKey = "country:" + countryCode;
				// Takes the first header with this code not followed by another digit, so "country:3"
				// does not hit a header such as "country:36". A null code searches for "country:null".
				if (!RegionChannels.isCountryHeader(line, findKey)) {
					continue;
				}
				// A header that contains "empty" after its first character marks a country with no
				// channels and gives null; a code never found gives an empty list.
				if (line.lastIndexOf("empty") > 0) {
					return null;
				}

				while ((line = br.readLine()) != null) {
					// Any line with a colon is the next header, which ends this block; the outer
					// break then stops the scan.
					if (line.lastIndexOf(":") >= 0) {// find next country.
						break;
					}
					String[] params = line.split(",");
					// line format :frequency,flag,dfsflags,max_tx_power
					valueIndex++;
					int hz = Integer.valueOf(params[0]);

					if (!modeJudge(hz, mode)) {
						continue;
					}

					RegionWireParam rwp = new RegionWireParam();
					rwp.setChannelName(caclFrequency(hz) + " / " + hz + "MHz");
					rwp.setMaxTxPower(Integer.valueOf(params[3]));
					// The flag column is parsed as hex, while the other columns are decimal.
					rwp.setSupport40(isChannelSupport40(Integer.parseInt(params[1], 16)));
					rwp.setValue(valueIndex);
					// With the limit on, only channels at 5500 MHz and above are kept: 5180 is
					// dropped and 5500 kept.
					if (!channellimit) {
						rwps.add(rwp);
					} else if (hz >= 5500) {
						rwps.add(rwp);
					}
				}
				break;
			}
			return rwps;
		} catch (IOException e) {
			logger.warn(e.getLocalizedMessage(), e);
			// A missing file (neither on disk nor on the class path) or a read error gives null,
			// which the callers treat like having no channels.
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.warn(e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Mode 1 drops the 5600, 5620 and 5640 MHz channels; any other mode keeps every frequency.
	 */
	public static boolean modeJudge(int hz, int mode) {
		if (mode == 1) {//20MHz
			return !(hz == 5600 || hz == 5620 || hz == 5640);
		}
		return true;
	}

	/**
	 * True if any non-DFS channel of that band has a 40 MHz flag; false when the country has no
	 * list.
	 */
	public static boolean support40(String country, boolean is2g) {
		List<RegionWireParam> rwpList = getRegionParams(country, is2g);
		if (!CollectionUtils.isEmpty(rwpList)) {
			for (RegionWireParam rwp : rwpList) {
				if (rwp.isSupport40()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @Title:判断某一个国家能否支持80MHz频宽
	 * @param country
	 * @return 
	 * boolean
	 */
	public static boolean support80(String country) {
		// Compares exact, case-sensitive names, so country must not be null. Every other name,
		// known or not, returns true.
		if (country.equals(COUNTRY_RUSSIA) || country.equals(COUNTRY_UKRAINE)) {
			return false;
		}
		return true;
	}

	/**
	 * Highest per-channel max power of the band; 0 when the list is missing or empty.
	 */
	public static int getRegionAutoMaxTxPower(String country, boolean is2g) {
		List<RegionWireParam> rwpList = getRegionParams(country, is2g);
		int autoMaxTxPower = 0;
		if (!CollectionUtils.isEmpty(rwpList)) {
			for (RegionWireParam rwp : rwpList) {
				if (rwp.getMaxTxPower() > autoMaxTxPower) {
					autoMaxTxPower = rwp.getMaxTxPower();
				}
			}
		}
		return autoMaxTxPower;
	}

	public static RegionWireParam getRegionDefaultParam(String country, boolean is2g) {
		RegionWireParam rwp = new RegionWireParam();
		// Value 0 is below every value taken from the files, which start at 1, so
		// getChannelByRegionAndValue never matches this default.
		rwp.setValue(0);
		rwp.setMaxTxPower(getRegionAutoMaxTxPower(country, is2g));
		rwp.setSupport40(support40(country, is2g));
		return rwp;
	}

	/**
	 * 
	 * @Title:读取该国家的频段
	 * @param countryCode
	 * @param is2g
	 * @return
	 */
	private static List<RegionWireParam> getRegionWireParamsFromFile(Integer countryCode, boolean is2g) {
		List<RegionWireParam> rwps = new ArrayList<RegionWireParam>();

		Configuration configuration = ConfigurationLoader.load("eap.properties");
		String filePath = System.getProperty("eap.home") + File.separator + "data" + File.separator + "region";
		// 2G and 5G entries come from separate files; the search for the code block is the same
		// for both.
		if (is2g) {
			filePath = filePath + File.separator + REGION_2G_FILE;
		} else {
			filePath = filePath + File.separator + REGION_5G_FILE;
		}
		File regionFile = new File(filePath);
		BufferedReader br = null;
		try {
			br = openRegionFile(regionFile);
			String line = "";
			int valueIndex = 0;
			while ((line = br.readLine()) != null) {
				String findKey = "country:" + countryCode;
				if (!RegionChannels.isCountryHeader(line, findKey)) {
					continue;
				}
				if (line.lastIndexOf("empty") > 0) {
					return null;
				}

				while ((line = br.readLine()) != null) {
					if (line.lastIndexOf(":") >= 0) {// find next country.
						break;
					}
					String[] params = line.split(",");
					// line format :frequency,flag,dfsflags,max_tx_power
					valueIndex++;

					// valueIndex has already been counted, so a skipped DFS line leaves a gap: if
					// only the second line is DFS, the values run 1, 3, 4 and so on.
					if (isDFSChannel(Integer.valueOf(params[2]))) {
						continue;
					}

					int hz = Integer.valueOf(params[0]);
					RegionWireParam rwp = new RegionWireParam();
					rwp.setChannelName(caclFrequency(hz) + " / " + hz + "MHz");
					rwp.setMaxTxPower(Integer.valueOf(params[3]));
					rwp.setSupport40(isChannelSupport40(Integer.parseInt(params[1], 16)));
					rwp.setValue(valueIndex);

					rwps.add(rwp);
				}
				break;
			}

			return rwps;
		} catch (IOException e) {
			logger.warn(e.getLocalizedMessage(), e);
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.warn(e.getLocalizedMessage(), e);
				}
			}
		}

	}

	/**
	 * Opens a region data file of the home folder's data/region, or the copy shipped on the class
	 * path under /region/ when the home folder has none.
	 */
	static BufferedReader openRegionFile(File file) throws IOException {
		// The class-path copy is looked up only when the file is missing; if that lookup fails
		// too, FileReader throws FileNotFoundException. A file on disk is read in the platform
		// default charset, and the shipped copy as UTF-8.
		java.io.InputStream shipped = file.exists() ? null : RegionUtil.class.getResourceAsStream("/region/" + file.getName());
		if (shipped != null) {
			return new BufferedReader(new java.io.InputStreamReader(shipped, java.nio.charset.StandardCharsets.UTF_8));
		}
		return new BufferedReader(new FileReader(file));
	}

	/**
	 * Returns the name of the first channel whose value equals the given file position; null when
	 * the country has no list or no entry has that value.
	 */
	public static String getChannelByRegionAndValue(String country, int value, boolean is2g) {
		List<RegionWireParam> list = getRegionParams(country, is2g);
		if (list != null) {
			for (RegionWireParam param : list) {
				if (param.getValue() == value) {
					return param.getChannelName();
				}
			}
		}
		return null;
	}

	/**
	 * Turns MHz into a channel number using integer division: 2412 gives (2412-2407)/5 = 1, 2484
	 * gives 14, 5180 gives (5180-5000)/5 = 36, and 4920 gives (4920-4000)/5 = 184.
	 */
	private static int caclFrequency(int freq) {
		if (freq == 2484) {
			return 14;
		}
		if (freq < 2484) {
			return (freq - 2407) / 5;
		}
		if (freq < 4000) {
			return 15 + ((freq - 2512) / 20);
		}
		if (freq < 5000) {
			return (freq - 4000) / 5;
		}
		return (freq - 5000) / 5;
	}

	private static boolean isChannelSupport40(int commflag) {
		// Nonzero if either bit of 0x60000 is set; 0x300e0 & 0x60000 = 0x20000, so that flag gives
		// true.
		return (commflag & 0x60000) != 0;
	}

	private static boolean isDFSChannel(int dfsFlag) {
		// Tests bit 0x2 of the dfsflags column, which is parsed as decimal.
		return (dfsFlag & 0x2) != 0;
	}

	/**
	 * Manual check: prints the flag test, then reads the 2G block for code 36 and prints each
	 * channel name that is not found in all5gParaMap.
	 */
	public static void main(String args[]) {
		System.err.println(isChannelSupport40(Integer.parseInt("300e0", 16)));
		List<RegionWireParam> list = getRegionWireParamsFromFile(36, true);
		System.err.println(list.size());
		for (RegionWireParam rwp : list) {
			if (all5gParaMap.get(rwp.getChannelName()) != null) {
				System.out.println("pass");
			} else {
				System.err.println(rwp.getChannelName());
			}
		}
	}

}
