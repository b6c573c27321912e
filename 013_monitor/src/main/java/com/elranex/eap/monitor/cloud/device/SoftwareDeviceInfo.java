/*
 * Fills the cloud DeviceInfo for a software controller, which has no system info files: most
 * fields get fixed defaults. The device id comes from the cloudDeviceService bean, the cloud user
 * name from the repository's type-0 record, and the alias from the stored controller name.
 * getDeviceInfo fetches its beans through the web application context holder on each call,
 * overwrites every field it sets, and returns this.
 */
package com.elranex.eap.monitor.cloud.device;

import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.tplink.eap.cloudsdk.DeviceInfo;
import com.tplink.eap.cloudsdk.IDeviceMgmt;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * SoftwareDeviceInfo:software controller info 
 */
public class SoftwareDeviceInfo extends DeviceInfo implements IDeviceMgmt {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareDeviceInfo.class);

    /**
     * Number of trailing device-id characters used in the default alias.
     */
    private static final int SUFFIX_LENGTH = 6;
    private static final String CONTROLLER_NAME = "Omada Controller";
    /**
     * Kept encrypted and decrypted with CloudHelper each time getDeviceInfo runs.
     */
    private static final String HW_ID_ENCRYPTED = "LJBX38JZC3S1xuhE419kYGRWjyuJgjNJvTNuGoLIM1NcDVegq+m3dZF9yTS3/3Jr";
    private static final String OEM_ID_ENCRYPTED = "Bz4HanIwZaVipKpVOvZbpD3W83mBAr5xAVXKe5DitkRcDVegq+m3dZF9yTS3/3Jr";
    private static final String DEFAULT_HW_VERSION = "1.0";
    /**
     * Twelve zeros in the same unseparated form the hardware MAC has after its separators are
     * stripped.
     */
    private static final String DEFAULT_MAC = "000000000000";
    private static final String EMPTY_VALUE = "";
    private static final String DEFAULT_FW_ID = "00000000000000000000000000000000";

    @Override
    public DeviceInfo getDeviceInfo() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        
        ICloudDeviceService service = (ICloudDeviceService) context.getBean("cloudDeviceService");
        
        CloudUserRepository cur = context.getBean(CloudUserRepository.class);
        
        // A null id becomes empty, so neither the alias step nor setDeviceId ever receives null.
        String deviceId = service.getDeviceId();
        if (deviceId == null) {
            deviceId = EMPTY_VALUE;
        }
        // get user name
        CloudUser cu = cur.findByType(0);
        String accountName = (null == cu ? EMPTY_VALUE : cu.getAccountName());
        
        CSSettingRepository csSettingRepository = context.getBean(CSSettingRepository.class);
        CSSetting cs = csSettingRepository.findOne("cs");
        String alias = EMPTY_VALUE;
        if (null != cs && null != cs.getControllerName()) {
            alias = cs.getControllerName();            
        }
        // Blank covers null, empty and whitespace-only stored names; any of these falls back to a
        // generated alias.
        if (StringUtils.isBlank(alias)) {
            if (StringUtil.isEmpty(deviceId)) {
                alias = CONTROLLER_NAME + "_unknown";
            } else {
                // Takes the last six characters, e.g. id "ABCDEF0123456789" gives the controller
                // name constant plus "_456789".
                alias = CONTROLLER_NAME + "_" + deviceId.substring(deviceId.length() - SUFFIX_LENGTH);
            }
        }
        
        this.setAlias(alias);
        this.setCloudUserName(accountName);
        this.setDeviceHwVer(DEFAULT_HW_VERSION);
        this.setDeviceId(deviceId);
        this.setDeviceMac(DEFAULT_MAC);
        this.setDeviceModel(CONTROLLER_NAME);
        this.setDeviceName(CONTROLLER_NAME);
        this.setFwId(DEFAULT_FW_ID);
        this.setFwVer(EMPTY_VALUE);
        this.setDeviceType("SMB.OMADA.SOFTWARECONTROLLER");
        // Both ids are decoded again on every call rather than cached.
        this.setHwId(CloudHelper.decodeSecret(HW_ID_ENCRYPTED));
        this.setIp(EMPTY_VALUE);
        this.setMask(EMPTY_VALUE);
        this.setOemId(CloudHelper.decodeSecret(OEM_ID_ENCRYPTED));
        this.setControllerVersion(ProductInfo.version);
        return this;
    }

}
