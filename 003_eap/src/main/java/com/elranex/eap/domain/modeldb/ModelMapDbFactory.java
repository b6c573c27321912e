/*
 * Loads the model mapping entries from a JSON file into one static cache, then answers which model
 * version applies to a model name and a firmware string. loadModelMapJsonFile has to run before
 * checkAndGetModelVersion, which otherwise logs and returns null. pickupVersions does not touch
 * the cache; it only splits a firmware string into its three dotted parts. testRegex and main
 * print each cached entry against a fixed sample model and firmware for a manual check.
 */
package com.elranex.eap.domain.modeldb;

import com.elranex.eap.util.common.JsonUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelMapDbFactory {
    private static final Logger logger = LoggerFactory.getLogger(ModelMapDb.class);
    /**
     * Shared by every static method, and null until the first load succeeds.
     */
    private static ModelMapDb modelMapDb = null;

    public static void loadModelMapJsonFile(String modelMapFileName) throws IOException {
        // Only the first successful load reads a file, and later calls keep that data whatever
        // name they pass. If the read throws, the cache stays null, so a later call tries again.
        if (null == modelMapDb) {
            modelMapDb = JsonUtils.readFile(new File(modelMapFileName), ModelMapDb.class);
        }
    }

    /**
     * Fills the caller's three-element array in place. For example, "1.1.0 Build rel112244" gives
     * the first block "1.1.0", which splits to {"1","1","0"}, and the method returns true.
     */
    public static boolean pickupVersions(String fwversion, String[] strVers) {
        if (strVers.length != 3) {
            logger.error("params not right! strVers! = " + strVers);
            return false;
        }

        String[] strBlocks = fwversion.split(" ");
        // split drops trailing empty strings, so a string of spaces alone gives an empty array
        // here. An empty string gives one empty element, which then fails the count of three
        // dotted parts.
        if (strBlocks.length == 0) {
            logger.error("params not right! strVers!");
            return false;
        }
        String fwFullVer = strBlocks[0];

        String[] fwVers = fwFullVer.split("\\.");
        if (fwVers.length != 3) {
            logger.error("firmware ver split not equal 3");
            return false;
        }

        for (int i = 0; i < fwVers.length; i++) {
            strVers[i] = fwVers[i];
        }

        return true;
    }

    /**
     * Returns the version of the first entry, in list order, whose name equals modelName exactly
     * and whose regex matches the whole firmware string. A pattern that covers only "1.1.0"
     * therefore does not match "1.1.0 Build ...".
     */
    public static String checkAndGetModelVersion(String modelName, String fwVersion) {
        ModelMap mp = null;
        if (null == modelName || null == fwVersion) {
            logger.error("null params!");
            return null;
        }
        if (null == modelMapDb) {
            logger.error("Not load the model map json file!");
            return null;
        }
        for (int i = 0; i < modelMapDb.getModelMapArrayList().size(); i++) {
            mp = modelMapDb.getModelMapArrayList().get(i);
            if (mp.getModelName().equals(modelName) && fwVersion.matches(mp.getFwVersionRegex())) {
                return mp.getModelVersion();
            }
        }
        // Null here looks the same to the caller as null arguments or a missing load; only the log
        // tells them apart.
        logger.error("Walk through all the regex, and no matches.");
        return null;
    }

    public static void testRegex() throws IOException {
        int size = modelMapDb.getModelMapArrayList().size();
        ModelMap modelMap = null;
        String ModelName = "EAP110";
        String FwName = "1.1.0 Build rel112244";
        System.out.println("===========TEST==============");
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                modelMap = modelMapDb.getModelMapArrayList().get(i);
                System.out.println("model name = " + modelMap.getModelName());
                System.out.println("model getFwVersionRegex = " + modelMap.getFwVersionRegex());
                if (ModelName.equals(modelMap.getModelName())
                        && FwName.matches(modelMap.getFwVersionRegex())) {
                    System.out.println("Match! ModelName = " + modelMap.getModelName());
                    System.out.println("Match! FwVersionRegex = " + modelMap.getFwVersionRegex());
                    System.out.println("Match! ModelVersion = " + modelMap.getModelVersion());
                }
            }
        } else {
            logger.error("Not load compatible json file!");
        }
    }


    public static void main(String[] args) {
        try {
            // test in windows
            loadModelMapJsonFile("D:/dev/eap_ctrl/win32/dist/build/properties/model_map.json");
            testRegex();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
