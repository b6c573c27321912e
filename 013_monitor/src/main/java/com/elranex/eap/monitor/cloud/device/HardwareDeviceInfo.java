/*
 * Builds the cloud DeviceInfo for a hardware controller by filling this object from several
 * sources: three JSON files under /tmp/sysinfo, the address of the br-lan interface, the stored
 * controller name (or a default name from uci), and the cloud owner. getDeviceInfo is the only
 * public entry point; it calls detectLanAddress (which uses toNetmask) and getDefaultAlias, then
 * returns this, so each call overwrites the same object's fields. Each file is parsed in its own
 * try block, so a missing key or malformed JSON logs an error and leaves unset only the fields
 * after it in that block, while the other files are still read. Spring beans are fetched from the
 * web application context holder, so the context must be up before a call.
 */
package com.elranex.eap.monitor.cloud.device;

import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.tplink.eap.cloudsdk.DeviceInfo;
import com.tplink.eap.cloudsdk.IDeviceMgmt;
import com.tplink.eap.cloudsdk.util.TwoTuple;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device info of a hardware controller, read from the system info files.
 */
public class HardwareDeviceInfo extends DeviceInfo implements IDeviceMgmt {

    private static final Logger LOGGER = LoggerFactory.getLogger(HardwareDeviceInfo.class);

    /**
     * Charset used to decode the output of the uci command in getDefaultAlias.
     */
    private static final String ENCODING = "UTF-8";

    // get the file content
    public static final String VENDOR_NAME_KEY = "vendor_name";
    public static final String VENDOR_URL_KEY = "vendor_url";
    public static final String PRODUCT_NAME_KEY = "product_name";
    public static final String PRODUCT_VERSION_KEY = "product_version";
    public static final String PRODUCT_ID_KEY = "product_id";
    public static final String SPECIAL_ID_KEY = "special_id";

    public static final String LANGUAGE_KEY = "language";
    public static final String REGION_KEY = "region";
    public static final String HW_ID_KEY = "hw_id";
    public static final String OEM_ID_KEY = "oem_id";

    /**
     * Unlike the other keys this one uses a hyphen; each key must match the file's spelling
     * exactly, or getString throws and the rest of that block is skipped.
     */
    public static final String FIRMWARE_VERSION_KEY = "firmware-version";
    public static final String FW_ID_KEY = "fw_id";

    /**
     * Both keys are read from tddp.json, not from device-info.json.
     */
    public static final String MAC_KEY = "mac";
    public static final String DEVICE_ID_KEY = "device_id";

    /**
     * The only interface detectLanAddress looks at; no other interface is ever used as a fallback.
     */
    private static final String LAN_IFACE_NAME = "br-lan";
    /**
     * Steps run in a fixed order: model and MAC must already be set when getDefaultAlias runs,
     * because its fallback name is built from them.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        // read from /tmp/sysinfo/device-info.json
        String fileContent = JsonUtils.readFile(new File("/tmp/sysinfo/device-info.json"));
        try {
            JSONObject deviceInfo = new JSONObject(fileContent);
            setHwId(deviceInfo.getString(HW_ID_KEY));
            setDeviceModel(deviceInfo.getString(PRODUCT_NAME_KEY));
            setDeviceName(deviceInfo.getString(PRODUCT_NAME_KEY));
            setDeviceHwVer(deviceInfo.getString(PRODUCT_VERSION_KEY));
            setOemId(deviceInfo.getString(OEM_ID_KEY));
        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage());
        }

        // read from /tmp/sysinfo/firmware-info.json
        fileContent = JsonUtils.readFile(new File("/tmp/sysinfo/firmware-info.json"));
        try {
            JSONObject fwInfo = new JSONObject(fileContent);
            setFwId(fwInfo.getString(FW_ID_KEY));
            setFwVer(fwInfo.getString(FIRMWARE_VERSION_KEY));
        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage());
        }

        // read from /tmp/sysinfo/tddp.json
        fileContent = JsonUtils.readFile(new File("/tmp/sysinfo/tddp.json"));
        try {
            JSONObject tddpInfo = new JSONObject(fileContent);
            // Separators are stripped, so "AA-BB-CC-DD-EE-FF" or "AA:BB:CC:DD:EE:FF" both become
            // "AABBCCDDEEFF".
            setDeviceMac(tddpInfo.getString(MAC_KEY).replaceAll("[-:]", ""));
            setDeviceId(tddpInfo.getString(DEVICE_ID_KEY));
        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage());
        }

        // detectLanAddress never returns null; on failure it gives ip "--" and an empty mask, and
        // those values are stored as they are.
        TwoTuple twoTuple = detectLanAddress();
        setIp((String) twoTuple.first);
        setMask((String) twoTuple.second);
        // The controller name is kept in the CSSetting record with id "cs".
        CSSettingRepository csSettingRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(CSSettingRepository.class);
        CSSetting cs = csSettingRepository.findOne("cs");
        // The default name is worked out on every call, so uci runs even when a stored name
        // replaces it below.
        String alias = this.getDefaultAlias();
        // Only null is checked, so a stored empty name still replaces the default.
        if (null != cs && null != cs.getControllerName()) {
            alias = cs.getControllerName();
        }
        this.setAlias(alias);
        // This device type string is how the hardware controller is told apart from the software
        // one.
        setDeviceType("SMB.OMADA.HARDWARECONTROLLER");
        setControllerVersion(ProductInfo.version);
        CloudUserService cloudUserService = (CloudUserService) WebApplicationContextHolder.getWebApplicationContext().getBean("cloudUserService");
        CloudUser owner = cloudUserService.getOwner();
        // With no owner, the cloud user name is set to an empty string rather than null.
        String cloudUser = (null == owner) ? "" : owner.getAccountName();
        setCloudUserName(cloudUser);
        return this;
    }

    /**
     * return the local ip address for br-lan iface, mask
     */
    private TwoTuple<String, String> detectLanAddress() {
        try {
            // Only the interface named br-lan is looked at. Its first IPv4 address that is neither
            // loopback nor link-local wins.
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = netInterfaces.nextElement();
                LOGGER.debug("netInterface's name is {}", netInterface.getName());
                if (!netInterface.getName().equals(LAN_IFACE_NAME)) {
                    continue;
                }
                for (InterfaceAddress ia : netInterface.getInterfaceAddresses()) {
                    InetAddress address = ia.getAddress();
                    // Skips null, IPv6, loopback (127.x) and link-local (169.254.x) addresses.
                    if (address == null || !(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    String mask = toNetmask(ia.getNetworkPrefixLength());
                    LOGGER.debug("local ip is {}, mask is {}.", address.getHostAddress(), mask);
                    return new TwoTuple<String, String>(address.getHostAddress(), mask);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.toString(), e);
            return new TwoTuple<String, String>("--", "");
        }
        // Reached when br-lan is absent or has no usable address. An exception while enumerating
        // returns the same placeholder.
        return new TwoTuple<String, String>("--", "");
    }

    /**
     * Uses the first lines of output of "uci get system.settings.dev_name", joined with no
     * separator; even empty output is returned as it is. The model_MAC fallback is used only when
     * an IOException is thrown.
     */
    private String getDefaultAlias() {
        BufferedReader br = null;
        StringBuilder stringBuilder = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        try {
            // get default device name
            Process process = runtime.exec("uci get system.settings.dev_name");

            // 1. get input stream buffer
            br = new BufferedReader(new InputStreamReader(process.getInputStream(), ENCODING));

            String lineString;
            // Lines are appended with no separator, so output of several lines is joined into one
            // string.
            while ((lineString = br.readLine()) != null) {
                stringBuilder.append(lineString);
            }

            return stringBuilder.toString();

        } catch (IOException e) {
            LOGGER.error(e.toString(), e);
        } finally {
            // The reader is closed on every path, including the early return; a failure to close
            // is only logged.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                LOGGER.error(e.toString(), e);
            }
        }
        // Uses the part of the MAC after its first six characters, e.g. model "X" with MAC
        // "AABBCCDDEEFF" gives "X_DDEEFF".
        return this.getDeviceModel() + "_" + this.getDeviceMac().substring(6);
    }

    private String toNetmask(short prefixLength) {
        // All ones shifted left by the host bits; for prefix 24, 0xffffffff << 8 gives 0xffffff00.
        int mask = 0xffffffff << (32 - prefixLength);
        int remain = 8;
        int start = 4;
        int value = 0xff;
        int[] netmasks = new int[start];
        for (int i = 0; i < netmasks.length; i++) {
            // Arithmetic shift plus & 0xff takes one byte at a time, lowest first, stored from the
            // end so the array reads highest byte first; 0xffffff00 gives [255,255,255,0].
            netmasks[netmasks.length - 1 - i] = (mask >> remain * i) & value;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < start; i++) {
            sb.append(netmasks[i]);
            if (i < start - 1) {
                sb.append(".");
            }
        }
        return sb.toString();
    }
}
