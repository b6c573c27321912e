/*
 * Holds the controller's shared constants and the static helpers that turn them into decisions.
 * The constants cover status codes, time spans, limits, configuration keys, reserved sequence
 * numbers, portal labels and reusable result objects. The helpers convert status text, duration
 * text, traffic counts and IP mode strings to numbers. They decide model capabilities by
 * preferring flags a device reports and falling back to its model name, check firmware against the
 * minimum versions declared here, and derive setting sequence numbers that stay below the reserved
 * range. Every field is static final, so nothing changes after class loading.
 */
package com.elranex.eap.util;

import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.global.SupportModel;
import com.elranex.eap.domain.globalsetting.bean.Subnet;

public class ConstVar {
	public static final String UPGRADE_DEVICE_ID = "00:00:00:00:00:00";
	
	/**
	 * Numeric connection states that statusTrans maps status names onto; -1 is also the sentinel
	 * statusTrans uses internally before it returns null.
	 */
	public static final int    STATUS_ERROR                         = -1;
	public static final int    STATUS_DISCONNECTED                  = 0;
	public static final int    STATUS_CONNECTED                     = 1;
	public static final int    STATUS_PENDING                       = 2;
	public static final int    STATUS_HEATBEATMISS                  = 3;
	public static final int    UNREACHEABLE_PERIOD                  = 450000;			// 7.5min
	/**
	 * 120,000 ms is two minutes, a shorter window than UNREACHEABLE_PERIOD.
	 */
	public static final int    PENDING_UNREACHEABLE_PERIOD          = 120000; 
	public static final int    HEATBEATMISS_MIN                     = 14400000;						// 4h
	public static final int    HEATBEATMISS_MAX                     = 21600000;						// 6h
	
	public static final long   HOUR_GAP                             = 3600000;						// 1 hour
	/**
	 * 24 * 3,600,000 = 86,400,000 ms, computed in long arithmetic because HOUR_GAP is a long.
	 */
	public static final long   DAY_GAP								= 24 * HOUR_GAP;
	
	public static final int EAP_SETTING_TYPE_2G     = 0;
	public static final int EAP_SETTING_TYPE_5G     = 1;
	public static final int EAP_RADIO_MAX_CLIENT    =100;
	
	public static final int OPERATION_ADD			= 1;
	public static final int OPERATION_DELETE		= 2;
	public static final int OPERATION_EDIT			= 3;
	
	public static final int SSID_OPERATION_ALL			= 0;
	public static final int SSID_OPERATION_SSID			= 1;
	public static final int SSID_OPERATION_FILTER		= 2;
	public static final int SSID_OPERATION_SCHEDULER	= 3;
	
	/**
	 * Channel-width codes share values with the WIRELESS_MODE_* group (RADIO_80_40_20 and
	 * WIRELESS_MODE_11N_5G are both 6, RADIO_20 and WIRELESS_MODE_11N_2G are both 2), so a bare
	 * number cannot tell which group it came from.
	 */
	public static final int RADIO_20				= 2;
	public static final int RADIO_40				= 3;
	public static final int RADIO_40_20				= 4;
	public static final int RADIO_80				= 5;
	public static final int RADIO_80_40_20			= 6;
	public static final int WIRELESS_MODE_11N_5G	= 6;
	public static final int WIRELESS_MODE_11N_2G	= 2;

	
	// config | data
	public static final String   DATA_DIR                   =	"data";
	public static final String   REGION_DIR					= "region";
	public static final String   MAP_DIR					= "map";
	public static final String   PORTAL_DIR					= "portal";

	public static final String   DEFAULT_ADVERTISE_IMG_PATH		= "/css/images/advertise.jpg";
	public static final String   DEFAULT_BACKGROUND_IMG_PATH	= "/css/images/background.jpg";
	public static final String   DEFAULT_LOGO_SOLID_PATH		= "/css/images/portalLogo_solid@2x.png";
	public static final String   DEFAULT_LOGO_PICTURE_PATH		= "/css/images/portalLogo_picture@2x.png";
		
	public static final long   MILISECOND_PER_SECOND		= 1000;
	public static final long   MILISECOND_PER_MIN			= 60000;
	/**
	 * 30 * 60,000 = 1,800,000 ms.
	 */
	public static final long   PICTURE_EXPIRED_TIME			= 30 * MILISECOND_PER_MIN;

	// result
	public static final OperationResult PARAM_ERROR_OR				= new OperationResult(false, "Param error.");
	/**
	 * Each result constant is one object created at class load and handed to every caller by
	 * reference; SUCCESS_OR and DEFAULT_FAIL_OR carry a null message.
	 */
	public static final OperationResult AP_NOTEXIST_OR				= new OperationResult(false, "AP to set is not existed.");
			
	public static final OperationResult SUCCESS_OR					= new OperationResult(true, null);
	public static final OperationResult DEFAULT_FAIL_OR				= new OperationResult(false, null);
	public static final OperationResult DB_ERROR_OR				    = new OperationResult(false, "DB operation Failed.");

    // default username and password
    public static final String USERACCOUNT_USERNAME ="admin";
    public static final String USERACCOUNT_PASSWORD ="admin";
			
	
	// limit number of operation 
	public static final Integer MAX_MACFILTER_NUM = 8;
	/**
	 * These limits are Integer objects, so compare them by value; == between two Integer objects
	 * outside -128..127, such as MAX_MACADDRESS_NUM at 500, tests identity.
	 */
	public static final Integer MAX_SCHEDULER_NUM = 8;
	public static final Integer MAX_MACADDRESS_NUM = 500;
	public static final Integer MAX_PROFILETIME_NUM = 8;
	public static final Integer MAX_SSID_NUM = 8;
	public static final Integer MAX_POLICY_NUM = 16;
	public static final Integer MAX_TRUSTED_AP = 100;
	public static final int MAX_BLOCK_CLIENT_NUM = 500;
	public static final int MAX_TASK_NUM = 16;
	
    // limit file size
    public static final long FILE_MAX_SIZE =8*1024 * 1024;
    /**
     * 12 * 1024 * 1024 = 12,582,912, against 8,388,608 for FILE_MAX_SIZE and
     * PICTURE_FILE_MAX_SIZE; the products are computed in int and widened to long, which stays
     * well inside int range at these sizes.
     */
    public static final long MAP_FILE_MAX_SIZE =12*1024*1024;
    public static final long PICTURE_FILE_MAX_SIZE =8*1024 * 1024;
    
    /**
     * (1 << 16) - 7 = 65529; the six sequences below take 65530..65535, the top of the 16-bit
     * range, and generateSettingSequece reduces modulo 65529, so its results never reach them.
     */
    public static final int BASE_SEQUENCE                     = (1 << 16) - 7;  
    public static final int REBOOT_SEQUENCE                   = ConstVar.BASE_SEQUENCE + 6;  
    public static final int TIME_SETTING_SEQUENCE             = ConstVar.BASE_SEQUENCE + 5;  
    public static final int INIT_RECORD_SEQUENCE              = ConstVar.BASE_SEQUENCE + 4; 
    public static final int RECONNECT_SEQUENCE                = ConstVar.BASE_SEQUENCE + 3; 
    public static final int BLOCK_UNBLOCK_SEQUENCE            = ConstVar.BASE_SEQUENCE + 2; 
    public static final int UNAUTH_SEQUENCE                   = ConstVar.BASE_SEQUENCE + 1; 
    
    public static final String    KEY_PORTAL                        ="portal";
    public static final String    KEY_LOG                           ="log";
    public static final String    KEY_QOS                           ="qos";
    public static final String    KEY_TIME                          ="time";
    public static final String    KEY_USERACCOUNT                   ="userAccount";
    public static final String    KEY_WIRELESS                      ="wireless";
    public static final String    KEY_GLOBALENABLE                  ="globalEnable";
    public static final String    KEY_SSH                          ="ssh";
    public static final String    KEY_MVLAN                          ="managementVlan";
    public static final String    KEY_BACKUPINIT                          ="backupInit";
    public static final String    KEY_BANDSTEERING                          ="bandSteering";
    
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
    
    public static final int WIRELESS_SECURITY_NONE                 = 0;
    public static final int WIRELESS_SECURITY_WEP                  = 1;
    public static final int WIRELESS_SECURITY_WPAE                 = 2;
    public static final int WIRELESS_SECURITY_WPAP                 = 3;
    
    public static final String SID_PROFILE="profile";
    public static final String SID_PROFILETIME="profileTime";
    public static final String SID_MACADDRESS="macAddress";
    public static final String SID_STATIONMACLIST="stationmaclist";
    public static final String SID_SSID="Ssid";
    
    // wireless mode
    public static final String WIRELESS11N_ONLY="2";
	/**
	 * These mode codes are strings, while WIRELESS_MODE_11N_2G above is the int 2;
	 * WIRELESS11N_ONLY is the string "2", so the two groups cannot be compared directly.
	 */
	public static final String WIRELESS11BGN_MIXED="4";
	public static final String WIRELESS11AN_MIXED="7";
	public static final String WIRELESS11AC_ONLY="8";
	public static final String WIRELESS11NAC_MIXED="9";
	public static final String WIRELESS11ANAC_MIXED="10";
    
    // authtype
    public static final Integer AUTHTYPE_NOAUTHORIZATION=0;
    /**
     * Codes 0..6 line up with the PORTAL_*_INT_VALUE constants one for one (simple password 1,
     * hotspot 3, local user 5, SMS 6); the portal set adds 7 for PORTAL_FACEBOOK_INT_VALUE, which
     * has no counterpart here.
     */
    public static final Integer AUTHTYEP_SIMPLEPWD=1;
    public static final Integer AUTHTYPE_RADIUS=2;
    public static final Integer AUTHTYPE_HOTSPOT=3;
    public static final Integer AUTHTYPE_EXTPORTALSERVER=4;
    public static final Integer AUTHTYPE_LOCALUSER=5;
    public static final Integer AUTHTYPE_SMS=6;
    
    // account type
    public static final Integer VOUCHER_ONETIME =0;
    public static final Integer VOUCHER_MULTIUSE =1;
    
	// localuser macType
	public static final Integer LOCALUSER_MACTYPE_NO =0;
	public static final Integer LOCALUSER_MACTYPE_STATIC =1;
	public static final Integer LOCALUSER_MACTYPE_DYNAMIC =2;
    
    // client action type
	public static final int CLIENT_BLOCK=0;
	public static final int CLIENT_UNBLOCK=1;
	public static final int CLIENT_RECONNECT=2;
	public static final int CLIENT_UNAUTH=3;
	
	// portal authtype
	public static final String PORTAL_NO_AUTH ="No Authentication";
	/**
	 * These labels are listed in a different order from their numeric codes below (the SMS label
	 * comes before Local User, while SMS is 6 and Local User 5), so pair them by name, not by
	 * position.
	 */
	public static final String PORTAL_LOCAL_PWD ="Simple Password";
	public static final String PORTAL_RADIUS ="External RADIUS Server";
	public static final String PORTAL_HOTSPOT  ="Voucher";
	public static final String PORTAL_EXTENAL_PORTAL  ="External Portal Server";
	public static final String PORTAL_SMS ="SMS";
	public static final String PORTAL_FACEBOOK ="Facebook";
	public static final String PORTAL_LOCAL_USER ="Local User";

	// portal authtype value
	public static final int PORTAL_NO_AUTH_INT_VALUE=0;
	public static final int PORTAL_LOCAL_PWD_INT_VALUE=1;
	public static final int PORTAL_RADIUS_INT_VALUE=2;
	public static final int PORTAL_HOTSPOT_INT_VALUE=3;
	public static final int PORTAL_EXTENAL_PORTAL_INT_VALUE=4;
	public static final int PORTAL_LOCAL_USER_INT_VALUE=5;
	public static final int PORTAL_SMS_INT_VALUE=6;
	public static final int PORTAL_FACEBOOK_INT_VALUE=7;
	
	// portal template
	public static final int PORTAL_TEMPLATE_WEB_AUTH =0;
	public static final int PORTAL_TEMPLATE_ONEKEY_ONLINE=1;
	public static final int PORTAL_TEMPLATE_VOUCHER =2;
	public static final int PORTAL_TEMPLATE_SMS=3;
	
	/**
	 * Held as the strings "0" and "1", unlike the int portal codes above.
	 */
	public static final String PORTAL_LOCAL_WEB_INT_VALUE ="0";
	public static final String PORTAL_EXTERNAL_WEB_INT_VALUE ="1";
	public static final String PORTAL_WELCOME="Welcome";
	public static final String PORTAL_USERTERM="By using it, you are agreeing to these Terms of Use.";
	
    public static final String  GUEST_GLOBAL_LOCK        ="guestglobal";
    public static final String  DB_VERSION_ID             ="dbversion";
    public static final String  CONTROLLER_V10_FLAG       = "1.0";
    public static final String  CONTROLLER_V11_FLAG       = "1.1";
    public static final String  CONTROLLER_V203_FLAG       = "2.0.3";
    public static final String  CONTROLLER_V204_FLAG       = "2.0.4";
    
    /**
     * One shared Subnet instance, built at class load with the name "empty" and 0.
     */
    public static final Subnet SUBNET_PLACEHOLDER = new Subnet("empty", 0);
    
    /**
     * 2048 * 1024 = 2,097,152 for picture and background, and 100 * 1024 = 102,400 for the logo;
     * the L suffix makes the arithmetic long before the result is boxed into Long.
     */
    public static final Long MAX_PICTURE_SIZE = 2048L * 1024;
    public static final Long MAX_BACKGROUND_SIZE = 2048L * 1024;
    public static final Long MAX_LOGO_SIZE = 100L * 1024;
    /**
     * Lower and upper bounds of a ratio range, 0.55 to 0.65.
     */
    public static final Double MIN_PROPORTION = 0.55;
    public static final Double MAX_PROPORTION = 0.65;
    
    /**
     * supportL3 searches the version text for these prefixes, and a match on the matching models
     * means no L3 support.
     */
    public static final String EAP110_L2 = "1.0.0";
	public static final String EAP120_L2 = "2.0.0";
    
	public static final String SITE_DEFAULT = "Default";
	public static final String PENDING_SITE = "PENDING-SITE";
	
    public static final String ACCESS_CONTROL_BLOCK = "block";
    public static final String ACCESS_CONTROL_ALLOW = "allow";
    public static final Integer ACCESS_CONTROL_MAX = 16;
    public static final String ACCESS_CONTROL_NONE = "None";
    
    /**
     * Minimum three-part firmware versions that firmwareCompatible enforces through
     * versionCompatible for the listed models.
     */
    public static final String CONTROLLER_SUPPORT_EAP110_FIRMWARE = "1.0.2";
    public static final String CONTROLLER_SUPPORT_EAP120_FIRMWARE = "2.0.2";
    
    // max value for 5 GHz band 
    public static final int 	RADIO_5G_MAX_TXPOWER 				= 29;
    
    public static final int 	DEFAULT_REGION_GERMANY 				= 276;
    public static final int 	DEFAULT_REGION_UNITE_STATES 		= 841;
	    
    public static final int 	ADOPT_READY 						= 0;
    public static final int 	ADOPT_DOING							= 1;
    public static final int 	ADOPT_FAILED						= 2;
    public static final int 	ADOPT_SUCCEEDED						= 3;
    
    public static final int 	SMS_SEND_OK 						= 0;
    public static final int 	SMS_SEND_FAILED						= 1;
    
    public static final boolean CONFIG_CRYPT_ENALBE					= true;
    
	// Facebook config property begin
	public static final String 	FB_URL_GATEWAY_REGISTER				= "https://graph.facebook.com/wifiauth";
	/**
	 * These templates carry %s slots that must be filled in order: none for the help page, one
	 * value for the update, config-get and config-st templates, two for auth verify and continue,
	 * three for client login and four for the wifiauth portal.
	 */
	public static final String 	FB_URL_GATEWAY_UPDATE				= "https://graph.facebook.com/%s";
	public static final String 	FB_URL_WIFI_HELP					= "https://www..facebook.com/help/facebookwifi";
	public static final String 	FB_URL_GATEWAY_CONFIG_GET				= "https://graph.facebook.com/%s";
	public static final String 	FB_URL_GATEWAY_CONFIG_ST				= "https://www.facebook.com/wifiauth/config?gw_id=%s";
	public static final String 	FB_URL_AUTH_VERIFY					= "https://graph.facebook.com/%s/wifiauth/%s";
	public static final String 	FB_URL_CONTINUE						= "https://www.facebook.com/%s/wifiauth/%s";
	public static final String 	FB_URL_CLIENT_LOGIN					= "https://www.facebook.com/wifiauth/login/?gw_id=%s&redirect_url=%s&redirect_mac=%s";
	public static final String 	FB_URL_WIFIAUTH_PORTAL				= "https://www.facebook.com/wifiauth/portal/?gw_id=%s&redirect_url=%s&redirect_mac=%s&token=%s";
	public static final long 	FB_AUTHING_DATA_TIMEOUT				= 1800;
	
	/**
	 * 1024 * 1024 = 1,048,576, the same divisor that transferTraffic builds locally.
	 */
	public static final long	MILLION_MUTIPLIER					= 1024 * 1024;

	/**
	 * Matches the text case-insensitively against four names, so "Connected" and "CONNECTED" both
	 * give 1. A null status throws NullPointerException from equalsIgnoreCase.
	 */
	public static Integer statusTrans(String status) {
		int val = -1;
		if (status.equalsIgnoreCase("connected")) {
			val = ConstVar.STATUS_CONNECTED;
		} else if (status.equalsIgnoreCase("disconnected")) {
			val = ConstVar.STATUS_DISCONNECTED;
		} else if (status.equalsIgnoreCase("pending")) {
			val = ConstVar.STATUS_PENDING;
		} else if (status.equalsIgnoreCase("heatbeatmiss")) {
			val = ConstVar.STATUS_HEATBEATMISS;
		}
		
		// Unknown text leaves the -1 sentinel in place and yields null, never STATUS_ERROR.
		return val == -1 ? null : val;
	}
	
	/**
	 * Divides in double with no rounding, so 3,145,728 gives 3.0 and 1,572,864 gives 1.5.
	 */
	public static double transferTraffic(long traffic) {
		int mbyte = 1024 * 1024;
		return (double) traffic / mbyte;
	}
	
	/**
	 * Parses text of the form "<days> <word> HH:MM:SS" into total seconds and never reads the
	 * middle token. For "1 days 01:20:45" it gets three tokens and returns 1*86400 + 1*3600 +
	 * 20*60 + 45 = 91245. Null or empty input returns 0. Any token count other than three throws
	 * IllegalArgumentException, and non-numeric fields throw NumberFormatException.
	 */
	public static long transferDuration(String duration) {
		if (duration != null && !duration.equals("")) {
			String[] subs = duration.split(" ");
			
			if (subs.length != 3) {
				throw new IllegalArgumentException("illegal time format.");
			}
			int day = Integer.valueOf(subs[0].trim());
			String[] hms = subs[2].split(":");
			int hour = Integer.valueOf(hms[0]);
			int minute = Integer.valueOf(hms[1]);
			int second = Integer.valueOf(hms[2]);
			
			return day * 24 * 60 * 60 + hour * 60 * 60 + minute * 60 + second;
		}
		
		return 0;
	}
	
	/**
	 * Any positive level reads as ON; zero and negative levels read as OFF.
	 */
	public static String transferSecurityLevel(int level) {
		return level > 0 ? "ON" : "OFF";
	}
	
	/**
	 * The match is exact and case-sensitive: "static" gives 0 and "dhcp" gives 1. Anything else,
	 * including "DHCP", throws IllegalArgumentException, and null throws NullPointerException.
	 */
	public static int transferIpMode(String mode) {
		if (mode.equals("static"))
			return 0;
		if (mode.equals("dhcp"))
			return 1;
		
		throw new IllegalArgumentException("unsupported ip setting mode.");
	}
	
	/**
	 * A device-reported DeviceMisc takes precedence over the model name: when it is present its
	 * support5g flag decides, with a null flag read as false. Only a missing DeviceMisc falls back
	 * to the name check. supportAC and supportLag follow the same order.
	 */
	public static boolean support5g(DeviceMisc deviceMisc, String model) {
		if (deviceMisc != null)
			return deviceMisc.getSupport5g() == null ? false : deviceMisc.getSupport5g().booleanValue();
		
		return support5g(model);
	}
	
	/**
	 * In the name-based fallback every model except the EAP110 and EAP120 names counts as 5 GHz
	 * capable, so an unknown name returns true.
	 */
	public static boolean support5g(String model) {
		if (model.equals(SupportModel.EAP110.name()) || model.equals(SupportModel.EAP120.name()))
			return false;
		return true;
	}
	
	public static boolean supportAC(DeviceMisc deviceMisc, String model) {
		if (deviceMisc != null) {
			return deviceMisc.getSupport11ac() == null ? false : deviceMisc.getSupport11ac().booleanValue();
		}
		return supportAC(model);
	}
	
	/**
	 * Only the EAP320 and EAP330 names return true; unknown names return false, the opposite
	 * default from support5g.
	 */
	public static boolean supportAC(String model) {
		if (model.equals(SupportModel.EAP320.name()) || model.equals(SupportModel.EAP330.name()))
			return true;
		return false;
	}

	public static boolean supportLag(DeviceMisc deviceMisc, String model) {
		if (deviceMisc != null) {
			return deviceMisc.getSupportLag() == null ? false : deviceMisc.getSupportLag().booleanValue();
		}
		return supportLag(model);
	}
	
	/**
	 * Only the EAP330 name returns true.
	 */
	public static boolean supportLag(String model) {
		if (model.equals(SupportModel.EAP330.name()))
			return true;
		return false;
	}
	
	/**
	 * Returns false only in two cases: the model is EAP110 and the version text contains "1.0.0",
	 * or the model is EAP120 or EAP220 and the text contains "2.0.0". contains is a substring
	 * test, so "2.0.0 Build ..." matches. Every other model or version returns true.
	 */
	public static boolean supportL3(String model, String version) {
		if (model.equals(SupportModel.EAP110.name()) && version.contains(ConstVar.EAP110_L2)) {
			return false;
		}
		if ((model.equals(SupportModel.EAP120.name()) || model.equals(SupportModel.EAP220.name()))
				&& version.contains(ConstVar.EAP120_L2)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A DeviceMisc without a customize region makes the device incompatible at once. With a
	 * region, or with no DeviceMisc at all, the model and version check decides.
	 */
	public static boolean firmwareCompatible(ApMonitorInfo ami) {
		if (ami.getDeviceMisc() != null) {
			if (ami.getDeviceMisc().getCustomizeRegion() == null)
				return false;
		}
		return firmwareCompatible(ami.getModel(), ami.getVersion());
	}
	
	/**
	 * Uses only the first space-separated token, so "1.0.1 Build ..." compares as "1.0.1". EAP110
	 * needs at least 1.0.2, and EAP120 or EAP220 need at least 2.0.2, so 1.0.1 on EAP110 returns
	 * false. Any other model returns true without looking at the version.
	 */
	private static boolean firmwareCompatible(String model, String version) {
		String[] versionStrs = version.split(" ");
		String firmwareVersion = versionStrs[0];
		
		if (model.equals(SupportModel.EAP110.name())) {
			return versionCompatible(firmwareVersion, ConstVar.CONTROLLER_SUPPORT_EAP110_FIRMWARE);
		}
		if (model.equals(SupportModel.EAP120.name()) || model.equals(SupportModel.EAP220.name())) {
			return versionCompatible(firmwareVersion, ConstVar.CONTROLLER_SUPPORT_EAP120_FIRMWARE);
		}
		
		return true;
	}

	/**
	 * Compares the two dotted versions part by part as integers and stops at the first difference.
	 * 2.0.1 against 2.0.2 matches on the first two parts and fails on 1 < 2, while 2.1.0 against
	 * 2.0.2 passes at 1 > 0. If either string lacks exactly three parts it returns true; a
	 * non-numeric part throws NumberFormatException.
	 */
	public static boolean versionCompatible(String firmwareVersion, String controllerSupportVersion) {
		String[] firmwares = firmwareVersion.split("\\.");
		String[] controllers = controllerSupportVersion.split("\\.");
		
		if (firmwares.length != controllers.length || firmwares.length != 3) {
			return true;
		}
		
		for (int i = 0; i < 3; i++) {
			Integer cmpFirmware = Integer.valueOf(firmwares[i]);
			Integer cmpController = Integer.valueOf(controllers[i]);
			if (cmpFirmware < cmpController) {
				return false;
			} else if (cmpFirmware > cmpController) {
				return true;
			} else {
				// All three parts equal means the versions match exactly, which counts as
				// compatible.
				if (i == 2) {
					return true;
				}
			}
		}
		
		// The loop returns by its third pass at the latest, so this line only meets Java's rule
		// that the method end in a return.
		return true;
	}
	
	/**
	 * Reads the last four characters of the id as hex and reduces them modulo BASE_SEQUENCE
	 * (65529), so results from four hex digits lie in 0..65528 and stay clear of the reserved
	 * 65530..65535. For an id ending in "fffe", 0xfffe = 65534 and 65534 % 65529 = 5. Ids shorter
	 * than four characters throw StringIndexOutOfBoundsException, and non-hex endings throw
	 * NumberFormatException.
	 */
	public static Integer generateSettingSequece(String srId) {
		int len = srId.length();
		String seqStr = srId.substring(len - 4, len);
		return Integer.parseInt(seqStr, 16) % BASE_SEQUENCE;
	}
	
	
	
	/**
	 * Manual check that prints 91245 to standard error, then the firmware verdicts. It prints
	 * false for the six versions below the minimums, true for the EAP320 case, and true for the
	 * three versions equal to the minimums.
	 */
	public static void main(String[] args) {
		System.err.println(ConstVar.transferDuration("1 days 01:20:45"));
		System.out.println(firmwareCompatible(SupportModel.EAP110.name(), "1.0.0 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP110.name(), "1.0.1 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP120.name(), "2.0.0 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP120.name(), "2.0.1 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP220.name(), "2.0.0 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP220.name(), "2.0.1 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP320.name(), "1.0.0 Build 20150409 Rel. 67583"));
		
		System.out.println(firmwareCompatible(SupportModel.EAP110.name(), "1.0.2 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP120.name(), "2.0.2 Build 20150409 Rel. 67583"));
		System.out.println(firmwareCompatible(SupportModel.EAP220.name(), "2.0.2 Build 20150409 Rel. 67583"));
	}
}
