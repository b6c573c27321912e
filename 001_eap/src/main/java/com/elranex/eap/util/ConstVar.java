/*
 * Gathers constants shared across the controller: device status codes and timeouts, radio and
 * security codes, list limits, reserved setting sequences, config keys and portal texts. Static
 * helpers turn device-reported strings (status, uptime, IP mode) into controller values. Other
 * helpers decide from the model name whether it has 5G, AC or L3 support. Firmware compatibility
 * is checked by comparing a dotted three-part version with the minimum in
 * CONTROLLER_SUPPORT_*_FIRMWARE, and main prints sample results of these helpers.
 */
package com.elranex.eap.util;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.global.SupportModel;
import com.elranex.eap.domain.globalsetting.bean.Subnet;

public class ConstVar {
	
	// dummy device id
	public static final String UPGRADE_DEVICE_ID = "00:00:00:00:00:00";
	
	// Eap device status
	public static final int STATUS_ERROR = -1;
	public static final int STATUS_DISCONNECTED = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_PENDING = 2;
	public static final int STATUS_HEATBEATMISS = 3;

	/**
	 * In milliseconds: 7.5 minutes is 450,000 ms; the pending period is 120,000 ms.
	 */
	public static final int UNREACHEABLE_PERIOD = (int) (7.5*1000*60);// 7:30
	public static final int PENDING_UNREACHEABLE_PERIOD = 2*1000*60;// 2:00

	/**
	 * In milliseconds: 240 minutes is 14,400,000 ms and 360 minutes is 21,600,000 ms.
	 */
	public static final int HEATBEATMISS_MIN = 240*1000*60; // 4:00
	public static final int HEATBEATMISS_MAX = 360*1000*60; // 6:00

	/**
	 * Multiplied in int before widening to long; 3,600,000 and 86,400,000 both fit in int.
	 */
	public static final long HOUR_GAP = 1000 * 3600;
	public static final long DAY_GAP = 1000 * 24 * 3600;
	
	// Eap Radio ssid constant
	public static final int EAP_SETTING_TYPE_2G = 0;
	public static final int EAP_SETTING_TYPE_5G = 1;
	public static final int EAP_RADIO_MAX_CLIENT = 100;
	
	// Operation
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_DELETE = 2;
	public static final int OPERATION_EDIT = 3;
	public static final int SSID_OPERATION_ALL = 0;
	public static final int SSID_OPERATION_SSID = 1;
	public static final int SSID_OPERATION_FILTER = 2;
	public static final int SSID_OPERATION_SCHEDULER = 3;
	
	// Radio Channel Width
	public static final int RADIO_20 = 2;
	public static final int RADIO_40 = 3;
	public static final int RADIO_40_20 = 4;
	public static final int RADIO_80 = 5;
	public static final int RADIO_80_40_20 = 6;
	public static final int WIRELESS_MODE_11N_5G = 6;
	public static final int WIRELESS_MODE_11N_2G = 2;
	
	// main controller directory
	public static final String DATA_DIR = "data";
	public static final String REGION_DIR = "region";
	public static final String MAP_DIR = "map";
	
	// portal background path
	public static final String PORTAL_DIR = "portal";
	public static final String DEFAULT_ADVERTISE_IMG_PATH = "/css/images/advertise.jpg";
	public static final String DEFAULT_BACKGROUND_IMG_PATH = "/css/images/background.jpg";
	public static final String DEFAULT_LOGO_IMG_PATH = "/css/images/portal-logo.png";
	
	// error
	public static final OperationResult PARAM_ERROR_OR = new OperationResult(false, "Param error.");
	public static final OperationResult AP_NOTEXIST_OR = new OperationResult(false, "AP to set is not existed.");
	public static final OperationResult SUCCESS_OR = new OperationResult(true, null);
	public static final OperationResult DEFAULT_FAIL_OR = new OperationResult(false, null);
	public static final OperationResult DB_ERROR_OR = new OperationResult(false, "DB operation Failed.");
	
	public static final String USERACCOUNT_USERNAME = "admin";
	public static final String USERACCOUNT_PASSWORD = "admin";
	
	public static final Integer MAX_MACFILTER_NUM = 8;
	public static final Integer MAX_SCHEDULER_NUM = 8;
	public static final Integer MAX_MACADDRESS_NUM = 500;
	public static final Integer MAX_PROFILETIME_NUM = 8;
	public static final Integer MAX_SSID_NUM = 8;
	public static final Integer MAX_POLICY_NUM = 16;
	public static final Integer MAX_TRUSTED_AP = 100;
	public static final int MAX_BLOCK_CLIENT_NUM = 500;
	public static final int MAX_TASK_NUM = 16;
	
	/**
	 * The cast to long happens before the multiplication: 8 MiB is 8,388,608 bytes and 12 MiB is
	 * 12,582,912.
	 */
	public static final long FILE_MAX_SIZE =(long) 8 * 1024 * 1024;
	public static final long MAP_FILE_MAX_SIZE =(long) 12 * 1024 * 1024;
	/**
	 * 32767 * 2 - 5 = 65529; the six reserved sequences below take 65530 to 65535, and
	 * generateSettingSequece keeps ordinary values under 65529.
	 */
	public static final int BASE_SEQUENCE = Short.MAX_VALUE * 2 - 5; // 65529
	public static final int REBOOT_SEQUENCE = BASE_SEQUENCE + 6; // 65535
	public static final int TIME_SETTING_SEQUENCE= BASE_SEQUENCE + 5; //65534
	public static final int INIT_RECORD_SEQUENCE = BASE_SEQUENCE + 4; //65533
	public static final int RECONNECT_SEQUENCE = BASE_SEQUENCE + 3; //65532
	public static final int BLOCK_UNBLOCK_SEQUENCE = BASE_SEQUENCE + 2; //65531
	public static final int UNAUTH_SEQUENCE = BASE_SEQUENCE + 1; //65530
	
	public static final String KEY_PORTAL = "portal";
	public static final String KEY_LOG = "log";
	public static final String KEY_QOS = "qos";
	public static final String KEY_TIME = "time";
	public static final String KEY_USERACCOUNT = "userAccount";
	public static final String KEY_WIRELESS = "wireless";
	public static final String KEY_GLOBALENABLE = "globalEnable";
	public static final String KEY_BACKUPINIT = "backupInit";
	public static final String KEY_BANDSTEERING = "bandSteering";
	
	// ec_base_conf
	public static final String ECB_SSID_2G = "ssid_2G";
	public static final String ECB_SSID_5G = "ssid_5G";
	public static final String ECB_PORTAL_FREEPOLICY_CONFIG = "portalFreePolicyConfig";
	public static final String ECB_MACFILTER_LIST = "macFilterList";
	public static final String ECB_MACFILTER_ASSOC = "macFilterAssoc";
	public static final String ECB_SCHEDULER_LIST = "schedulerList";
	public static final String ECB_SCHEDULER_ASSOC = "schedulerAssoc";
	public static final String ECB_SCHEDULER_ASSOCAP = "schedulerAssocAp";
	public static final String ECB_RATE_LIMIT_2G = "limits_2G";
	public static final String ECB_RATE_LIMIT_5G = "limits_5G";
	public static final String ECB_RSSI_2G = "rssi_2G";
	public static final String ECB_RSSI_5G = "rssi_5G";
	
	// security
	public static final int WIRELESS_SECURITY_NONE = 0;
	public static final int WIRELESS_SECURITY_WEP = 1;
	public static final int WIRELESS_SECURITY_WPAE = 2;
	public static final int WIRELESS_SECURITY_WPAP = 3;
	
	// SID
	public static final String SID_PROFILE = "profile";
	public static final String SID_PROFILETIME = "profileTime";
	public static final String SID_MACADDRESS = "macAddress";
	public static final String SID_STATIONMACLIST = "stationmaclist";
	public static final String SID_SSID = "Ssid";
	
	// EAP Wirelessmode
	public static final String WIRELESS11N_ONLY = "2";
	public static final String WIRELESS11BGN_MIXED = "4";
	public static final String WIRELESS11AN_MIXED = "7";
	public static final String WIRELESS11AC_ONLY = "8";
	public static final String WIRELESS11NAC_MIXED = "9";
	public static final String WIRELESS11ANAC_MIXED = "10";
	
	// AuthType
	public static final Integer AUTHTYPE_NOAUTHORIZATION = 0;
	public static final Integer AUTHTYEP_SIMPLEPWD = 1;
	public static final Integer AUTHTYPE_RADIUS = 2;
	public static final Integer AUTHTYPE_HOTSPOT = 3;
	public static final Integer AUTHTYPE_EXTPORTALSERVER = 4;
	
	public static final Integer VOUCHER_ONETIME = 0;
	public static final Integer VOUCHER_MULTIUSE = 1;
	
	public static final int CLIENT_BLOCK = 0;
	public static final int CLIENT_UNBLOCK = 1;
	public static final int CLIENT_RECONNECT = 2;
	public static final int CLIENT_UNAUTH = 3;
	
	// layout
	public static final String PORTAL_NO_AUTH = "No Authentication";
	public static final String PORTAL_LOCAL_PWD = "Local Password";
	public static final String PORTAL_RADIUS = "External Radius Server";
	public static final String PORTAL_HOTSPOT = "Hotspot";
	public static final String PORTAL_EXTENAL_PORTAL = "External Portal Server";
	public static final String PORTAL_LOCAL_WEB = "Local Web Portal";
	public static final String PORTAL_EXTERNAL_WEB = "External Web Portal";
	
	public static final String PORTAL_WELCOME = "Welcome";
	public static final String PORTAL_USERTERM = "By using it, you are agreeing to these Terms of Use.";

	// guest lock
	public static final String GUEST_GLOBAL_LOCK = "guestglobal";
	
	// database version id
	public static final String DB_VERSION_ID="dbversion";
	
	/* controller version flags */
	public static final String CONTROLLER_V10_FLAG="1.0";
	public static final String CONTROLLER_V11_FLAG="1.1";
	public static final String CONTROLLER_V203_FLAG="2.0.3";
	public static final String CONTROLLER_V204_FLAG="2.0.4";
	
	// placeholder subnet
	public static final Subnet SUBNET_PLACEHOLDER = new Subnet("empty", 0);
	
	//max portal customize file size 2Mb
	public static final Long MAX_BACKGROUND_SIZE = 1024*1024*2L;
	// max portal customize file size 100KB
	public static final Long MAX_LOGO_SIZE = 1024*100L;
	
	// background image proportion min and max for update check
	public static final Double MIN_PROPORTION = 0.55;
	public static final Double MAX_PROPORTION = 0.65;
	
	// L2 firmware versions
	public static final String EAP110_L2 = "1.0.0";
	public static final String EAP120_L2 = "2.0.0";
	
	/* site */
	public static final String SITE_DEFAULT = "Default";
	public static final String PENDING_SITE = "PENDING-SITE";
	
	/* group setting start */
	public static final String ACCESS_CONTROL_BLOCK = "block";
	public static final String ACCESS_CONTROL_ALLOW = "allow";
	public static final Integer ACCESS_CONTROL_MAX = 16;
	/* group setting end */
	public static final String ACCESS_CONTROL_NONE = "None";
	
	public static final String CONTROLLER_SUPPORT_EAP110_FIRMWARE = "1.0.2";
	public static final String CONTROLLER_SUPPORT_EAP120_FIRMWARE = "2.0.2";
	
	/* radio 5G max tx power */
	public static final int RADIO_5G_MAX_TXPOWER = 26;
	
	/* status transfer */
	public static Integer statusTrans(String status){
		int val = ConstVar.STATUS_ERROR;
		if (status.equalsIgnoreCase("connected")) {
			val = ConstVar.STATUS_CONNECTED;
		} else if (status.equalsIgnoreCase("disconnected")) {
			val = ConstVar.STATUS_DISCONNECTED;
		} else if (status.equalsIgnoreCase("pending")) {
			val = ConstVar.STATUS_PENDING;
		} else if (status.equalsIgnoreCase("heatbeatmiss")) {
			val = ConstVar.STATUS_HEATBEATMISS;
		}
		// STATUS_ERROR serves here only as the marker for "no match".
		return val == ConstVar.STATUS_ERROR ? null : Integer.valueOf(val);
	}
	
	/**
	 * Bytes to mebibytes: 3,145,728 gives 3.0.
	 */
	public static double transferTraffic(long traffic){
		int mbyte = 1024 * 1024;
		return (double) traffic / mbyte;
	}
	
	/**
	 * Returns seconds. "1 days 01:20:45" splits into three parts, with the middle word ignored: 1
	 * * 86400 + 1 * 3600 + 20 * 60 + 45 = 91245.
	 */
	public static long transferDuration(String duration){
		// duration format "0 days 20:11:10"
		if (duration == null || duration.equals("")){
			return 0;
		}else{
			String[] subs = duration.split(" ");
			// Any other number of space-separated parts, such as a double space, is rejected.
			if(subs.length != 3){
				throw new IllegalArgumentException("illegal time format.");
			}
			int day = Integer.valueOf(subs[0].trim());
			// The time part needs at least three colon-separated numbers, or indexing throws
			// ArrayIndexOutOfBoundsException.
			String[] hms = subs[2].split(":");
			int hour = Integer.valueOf(hms[0]);
			int minute = Integer.valueOf(hms[1]);
			int second = Integer.valueOf(hms[2]);
			// The sum is computed in int and only widened to long on return.
			return day * 60 * 60 * 24 + hour * 60 * 60 + minute * 60 + second;
		}
		
	}
	
	/**
	 * Any positive level gives "ON"; zero and negatives give "OFF".
	 */
	public static String transferSecurityLevel(int level){
		return level > 0 ? "ON" : "OFF";
	}
	
	/**
	 * The match is exact and case-sensitive, so "DHCP" throws.
	 */
	public static int transferIpMode(String mode){
		if (mode.equals("static")){
			return 0;
		}else if(mode.equals("dhcp")){
			return 1;
		}else{
			throw new IllegalArgumentException("unsupported ip setting mode.");
		}
	}
	
	/**
	 * Every model name other than EAP110 and EAP120, unknown names included, counts as 5G-capable.
	 */
	public static boolean support5g(String model){
		if(model.equals(SupportModel.EAP110.name())
				|| model.equals(SupportModel.EAP120.name())
				){
			//eap 110 and eap 120 only support one radio
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Only EAP320 and EAP330 count as AC-capable.
	 */
	public static boolean supportAC(String model){
		return model.equals(SupportModel.EAP320.name())||model.equals(SupportModel.EAP330.name());
	}
	
	/**
	 * Uses contains, so the L2 marker may appear anywhere in the version string; for example,
	 * EAP110 with "1.0.0 Build ..." gives false.
	 */
	public static boolean supportL3(String model, String version){
		if(model.equals(SupportModel.EAP110.name()) && version.contains(ConstVar.EAP110_L2)){
			// eap 110 with L2 version doesn't support L3
			return false;
		}else if((model.equals(SupportModel.EAP120.name()) || model.equals(SupportModel.EAP220.name())) && version.contains(ConstVar.EAP120_L2)){
			// eap 120 or 220 with L2 version doesn't support L3
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Only the first space-separated token is compared: EAP110 with "1.0.1 Build ..." compares
	 * "1.0.1" to "1.0.2" and gives false.
	 */
	public static boolean firmwareCompatible(String model, String version){
		String[] versionStrs = version.split(" ");
		String firmwareVersion = versionStrs[0];
		if(model.equals(SupportModel.EAP110.name())){
			return versionCompatible(firmwareVersion, CONTROLLER_SUPPORT_EAP110_FIRMWARE);
		}else if(model.equals(SupportModel.EAP120.name()) || model.equals(SupportModel.EAP220.name())){
			return versionCompatible(firmwareVersion, CONTROLLER_SUPPORT_EAP120_FIRMWARE);
		}else{
			// other models are compatible by default
			return true;
		}
	}
	
	/**
	 * Compares parts left to right, and the first differing part decides: "2.0.1" against "2.0.2"
	 * matches 2 and 0, then 1 < 2 gives false. Equal versions give true, a non-numeric part throws
	 * NumberFormatException, and a version that does not have exactly three parts on both sides
	 * counts as compatible.
	 */
	public static boolean versionCompatible(String firmwareVersion, String controllerSupportVersion){
		String[] firmwares = firmwareVersion.split("\\.");
		String[] controllers = controllerSupportVersion.split("\\.");
		if(firmwares.length != controllers.length || firmwares.length != 3){
			return true;
		}
		for(int i=0;i<3;i++){
			Integer cmpFirmware = Integer.valueOf(firmwares[i]);
			Integer cmpController = Integer.valueOf(controllers[i]);
			if(cmpFirmware<cmpController){
				return false;
			}else if(cmpFirmware >cmpController){
				return true;
			}else{
				if(i==2){
					return true;
				}
			}
		}
		return true;
	}
	
	/**
	 * Takes the last four characters as hexadecimal and reduces them modulo 65529, so the result
	 * lies in 0..65528 below every reserved sequence. For example, "00FF" gives 255, and "FFFF"
	 * gives 65535 % 65529 = 6. An id shorter than four characters throws
	 * StringIndexOutOfBoundsException, and non-hex characters throw NumberFormatException.
	 */
	public static Integer generateSettingSequece(String srId){
		// use the last four hex characters to generate the setting sequence, kept below BASE_SEQUENCE.
		int len = srId.length();
		String seqStr = srId.substring(len-4,len);
		return Integer.parseInt(seqStr, 16) % (BASE_SEQUENCE);
	}
	
	/**
	 * Prints 91245 for the duration. The first six compatibility checks print false because each
	 * firmware is below its minimum. The EAP320 check prints true as the default for other models,
	 * and the last three print true because each version equals its minimum.
	 */
	public static void main(String[] args) {
		System.err.println(transferDuration("1 days 01:20:45"));
		System.out.println(ConstVar.firmwareCompatible("EAP110", "1.0.0 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP110", "1.0.1 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP120", "2.0.0 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP120", "2.0.1 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP220", "2.0.0 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP220", "2.0.1 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP320", "1.0.0 Build 20150409 Rel. 67583"));
		
		System.out.println(ConstVar.firmwareCompatible("EAP110", "1.0.2 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP120", "2.0.2 Build 20150409 Rel. 67583"));
		System.out.println(ConstVar.firmwareCompatible("EAP220", "2.0.2 Build 20150409 Rel. 67583"));
	}
}
