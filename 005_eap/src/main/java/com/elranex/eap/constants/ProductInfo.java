package com.elranex.eap.constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductInfo {
    public static String productName = "Omada Controller";
    public static String version = "3.2.16";
    public static String compatibleVersion = "3.2.6";
    public static String apiVersion = "1.0";
    public static String copyright = "Copyright &#169; 2013-2020 Example Networks Inc.";

    public static final String compressionLibrary = "lzo-2.07";
    /**
     * A separate ArrayList copy, so the list's contents can be changed even though the field's
     * reference is final.
     */
    public static final List<String> compressionLibraries = new ArrayList<>(Arrays.asList(compressionLibrary));
}
