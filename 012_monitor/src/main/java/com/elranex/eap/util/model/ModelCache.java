package com.elranex.eap.util.model;

import com.elranex.eap.domain.eap.Ap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The AP model tables loaded at start from the class path: /json/model_version_map.json maps a
 * model to its firmware versions ("a.b.c") and the model version each one belongs to;
 * /json/incompatibleModels.json lists, per model, the lowest firmware version this controller
 * can manage ({"model": ..., "minFirmware": "a.b.c"}).
 */
public class ModelCache {

    private static final Logger LOG = LoggerFactory.getLogger(ModelCache.class);
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Volatile, and each load swaps in a whole new map with one write, so readers see the old
     * table or the new one, never a half-filled one. Before any load both tables are empty: no
     * model version is found and every firmware counts as compatible.
     */
    private static volatile Map<String, Map<String, String>> modelVersions = new HashMap<>();
    private static volatile Map<String, String> minFirmwares = new HashMap<>();

    /**
     * @return 0 when loaded, -1 when the file is missing or unreadable.
     */
    public static int loadModelVersionMap() {
        try (InputStream in = ModelCache.class.getResourceAsStream("/json/model_version_map.json")) {
            if (in == null) {
                // A missing resource leaves the table from any earlier load in place.
                return -1;
            }
            modelVersions = MAPPER.readValue(in, new TypeReference<Map<String, Map<String, String>>>() {
            });
            return 0;
        } catch (IOException e) {
            LOG.error("fail to read model version map", e);
            return -1;
        }
    }

    /**
     * @return 0 when loaded, -1 when the file is missing or unreadable.
     */
    public static int loadIncompatibleModels() {
        try (InputStream in = ModelCache.class.getResourceAsStream("/json/incompatibleModels.json")) {
            if (in == null) {
                return -1;
            }
            List<Map<String, String>> entries = MAPPER.readValue(in,
                    new TypeReference<List<Map<String, String>>>() {
                    });
            Map<String, String> loaded = new HashMap<>();
            for (Map<String, String> entry : entries) {
                // A later entry for the same model replaces an earlier one.
                loaded.put(entry.get("model"), entry.get("minFirmware"));
            }
            // Assigned only after every entry is read, so a read or parse failure keeps the
            // previous table.
            minFirmwares = loaded;
            return 0;
        } catch (IOException e) {
            LOG.error("fail to read incompatible models", e);
            return -1;
        }
    }

    /**
     * Splits the first "a.b.c" of a firmware version (such as "2.1.3 Build 20170101") into
     * versions[0..2].
     *
     * @return false when the text holds no such version.
     */
    public static boolean pickupVersions(String firmwareVersion, String[] versions) {
        if (firmwareVersion == null) {
            return false;
        }
        Matcher m = VERSION.matcher(firmwareVersion);
        if (!m.find()) {
            return false;
        }
        // A shorter array gets only the leading parts; slots beyond the third are left untouched.
        for (int i = 0; i < 3 && i < versions.length; i++) {
            versions[i] = m.group(i + 1);
        }
        return true;
    }

    /**
     * @return the model version of this model and firmware, or null when the table has none.
     */
    public static String checkAndGetModelVersion(String model, String firmwareVersion) {
        String[] versions = new String[3];
        Map<String, String> firmwares = modelVersions.get(model);
        if (firmwares == null || !pickupVersions(firmwareVersion, versions)) {
            return null;
        }
        // The key is rebuilt from the three parts only, so "2.1.3 Build 20170101" looks up
        // "2.1.3".
        return firmwares.get(versions[0] + "." + versions[1] + "." + versions[2]);
    }

    /**
     * @return false when the AP's model has a lowest firmware version and its firmware is older.
     */
    public static boolean firmwareCompatible(Ap ap) {
        String min = minFirmwares.get(ap.getModel());
        String[] have = new String[3];
        String[] need = new String[3];
        // An unknown model, or a version unreadable on either side, counts as compatible.
        if (min == null || !pickupVersions(ap.getVersion(), have) || !pickupVersions(min, need)) {
            return true;
        }
        for (int i = 0; i < 3; i++) {
            // Parts are compared as numbers, so 2.10.0 is newer than 2.9.0. The first differing
            // part decides, and an exact match of the minimum is accepted.
            int cmp = Integer.compare(Integer.parseInt(have[i]), Integer.parseInt(need[i]));
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        return true;
    }

    /**
     * The same check for a freshly reported AP (discovery or inform), by its model and firmware.
     */
    public static boolean firmwareCompatible(com.elranex.eap.domain.eap.bean.ApMonitorInfo info) {
        // Same rules as the Ap overload.
        String min = minFirmwares.get(info.getModel());
        String[] have = new String[3];
        String[] need = new String[3];
        if (min == null || !pickupVersions(info.getVersion(), have) || !pickupVersions(min, need)) {
            return true;
        }
        for (int i = 0; i < 3; i++) {
            int cmp = Integer.compare(Integer.parseInt(have[i]), Integer.parseInt(need[i]));
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        return true;
    }
}
