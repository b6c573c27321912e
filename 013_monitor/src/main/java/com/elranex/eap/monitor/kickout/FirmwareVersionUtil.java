package com.elranex.eap.monitor.kickout;

import com.elranex.eap.domain.cloud.ModelFw;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Firmware lookups against the local model map file: /json/model_fw_map.json on the class path,
 * a JSON list of model firmware records ({"modelModelVersion": ..., "encryptedHwId": ...,
 * "encryptedOemId": ..., ...}), read once when first needed.
 */
public class FirmwareVersionUtil {

	private static final Logger LOG = LoggerFactory.getLogger(FirmwareVersionUtil.class);
	private static final String MODEL_FW_MAP = "/json/model_fw_map.json";
	/**
	 * Unknown fields in the map file are skipped instead of failing the whole read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * volatile, so a thread that sees a non-null map also sees it fully built.
	 */
	private static volatile Map<String, ModelFw> modelFws;

	private FirmwareVersionUtil() {
	}

	/**
	 * The local map file's record of this combined model key, as a new object each call, or null
	 * when the key is blank, the file is missing or unreadable, or it has no such record.
	 */
	public static ModelFw findModelFw(String modelModelVersion) {
		if (modelModelVersion == null || modelModelVersion.trim().isEmpty()) {
			return null;
		}
		ModelFw found = loadModelFws().get(modelModelVersion);
		if (found == null) {
			return null;
		}
		// A copy, so callers that set an id or save it do not change the cached record.
		return MAPPER.convertValue(found, ModelFw.class);
	}

	private static Map<String, ModelFw> loadModelFws() {
		// Fast path: a single volatile read once the map is loaded.
		Map<String, ModelFw> loaded = modelFws;
		if (loaded != null) {
			return loaded;
		}
		synchronized (FirmwareVersionUtil.class) {
			// Checked again under the lock, because another thread may have loaded it while this
			// one waited.
			if (modelFws != null) {
				return modelFws;
			}
			loaded = new HashMap<>();
			try (InputStream in = FirmwareVersionUtil.class.getResourceAsStream(MODEL_FW_MAP)) {
				if (in == null) {
					LOG.warn("Model map file {} not found.", MODEL_FW_MAP);
				} else {
					List<ModelFw> list = MAPPER.readValue(in, new TypeReference<List<ModelFw>>() {
					});
					for (ModelFw modelFw : list) {
						if (modelFw != null && modelFw.getModelModelVersion() != null) {
							// Records without a key are skipped; a later record with the same key
							// replaces the earlier one.
							loaded.put(modelFw.getModelModelVersion(), modelFw);
						}
					}
				}
			} catch (IOException e) {
				// A read or parse failure leaves the map empty, and it is still cached below.
				LOG.error("Failed to read model map file " + MODEL_FW_MAP, e);
			}
			// Cached even when empty, so a missing or broken file is read only once per run.
			modelFws = Collections.unmodifiableMap(loaded);
			return modelFws;
		}
	}

	/**
	 * True for a large (major or minor) firmware release, whose third version number is 0 or
	 * absent, e.g. "2.0.0" or "1.1 Build 20180101"; false for a maintenance release such as
	 * "1.1.3", and for a blank or non-numeric version.
	 */
	public static boolean isLargeVersion(String version) {
		if (version == null) {
			return false;
		}
		// lookingAt takes only the leading numbers, so "1.1 Build 20180101" yields "1.1".
		java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("\\d+(\\.\\d+)*").matcher(version.trim());
		if (!matcher.lookingAt()) {
			return false;
		}
		String[] parts = matcher.group().split("\\.");
		// "0+" also accepts "00". Example: "2.0.0" gives parts 2, 0, 0, so true; "1.1.3" has third
		// part 3, so false.
		return parts.length < 3 || parts[2].matches("0+");
	}
}
