/*
 * Holds one site's captive-portal configuration as a document in the MongoDB "setting" collection:
 * authentication type and timing, redirect and external-portal targets, RADIUS and SMS-gateway
 * credentials, terms-of-service text and the login page's look and ads. Bean Validation
 * constraints on fields and on three getters limit lengths, ranges and formats. Nine string
 * properties pass through ReversibleStringCipher: each setter encrypts its argument and each
 * getter decrypts the stored value. The fields therefore always hold the encrypted form. The
 * @JsonIgnore getPlain* methods are the only accessors that return that stored form unchanged.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccountingSetting;
import com.elranex.eap.util.ReversibleStringCipher;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * PortalSetting and SshSetting both map to the "setting" collection, so the key field is what
 * tells a portal document from an ssh one.
 */
@Document(collection = "setting")
public class PortalSetting {

    @Id
    private String id;

    private @Transient Integer index;

    @Pattern(regexp = "^$|.{1,32}", message = "Length of Portal Name is from 1 to 32")
    private String portalName;

    private String authType;

    @Range(min = 0, max = 4, message = "Value of 'Authentication Timeout' is from 0 to 4.")
    private Integer authTimeout;

    /**
     * Day, hour and minute are separate validated parts; with the defaults 0, 0 and 1 a new
     * instance starts at zero days, zero hours and one minute.
     */
    @Range(min = 0, max = 29, message = "Value of Day is from 0 to 29.")
    private Integer portalDay = 0;
    @Range(min = 0, max = 23, message = "Value of Hour is from 0 to 23.")
    private Integer portalHour = 0;
    @Range(min = 0, max = 59, message = "Value of Minute is from 0 to 59.")
    private Integer portalMin = 1;
    /**
     * Not derived from portalDay, portalHour and portalMin in this class; it is set and read on
     * its own.
     */
    private Long authDuration;

    private Boolean dailyLimitEnable;

    private Boolean httpsRedirectEnable;
    private Boolean redirectEnable;
    /**
     * Like externalPortalUrl, this holds the encrypted form written by its setter, not the URL the
     * caller passed.
     */
    private String redirectUrl;
    private String customizatoion;
    private String externalPortalUrl;

    /**
     * Stored as given, unlike password, which goes through the cipher.
     */
    @Pattern(regexp = "^$|.{1,31}", message = "Length of Username is from 1 to 31.")
    private String userName;
    /**
     * Encrypted at rest like radiusServerIp and radiusPassword; their format constraints sit on
     * the getters so that they check the decrypted text.
     */
    private String password;
    private String radiusServerIp;
    private String radiusPassword;

    /**
     * Range is inclusive, so 0 and 65535 both pass and 65536 fails; null passes.
     */
    @Range(min = 0, max = 65535, message = "Value of Radius Port is form 0 to 65535.")
    private Integer port;
    private String rmtPortalUrl;

    @Pattern(regexp = "^$|.{1,31}", message = "Length of Login Title is from 1 to 31.")
    private String portalTitle;
    private Boolean termsEnable;

    @Length(max = 65535, message = "Length of terms of service should less than 65535.")
    private String portalUseTerm;
    /**
     * Defaults to true, so a new instance that never calls setPortalAccept reports acceptance as
     * enabled.
     */
    private Boolean portalAccept = true;

    private String externalPortalServer;

    /**
     * twilioSid, twilioAuthToken and phoneNumber are held encrypted; their getters decrypt and
     * their getPlain* counterparts return the stored form.
     */
    private String twilioSid;
    private String twilioAuthToken;
    private String phoneNumber;

    /**
     * Inclusive range 0..10; null passes.
     */
    @Range(min = 0, max = 10, message = "Value of max user is from 0 to 10.")
    private Integer maxUser;

    /**
     * The whole value must be empty or a '+' followed by exactly one listed code. For example,
     * "+86" and "+44" pass, while "86" fails for lacking the plus and "+86 1" fails because
     * nothing may follow the code.
     */
    @Pattern(regexp="^$|\\+(93|374|994|973|880|975|673|855|86|670|995|852|91|62|98|964|972|81|962|850|82|965|996|856|961|853|60|960|976|95|977|968|92|970|63|974|7|966|65|94|963|886|992|66|90|90|993|971|998|84|967|355|376|43|375|32|387|359|3491|385|357|420|45|372|298|358|33|49|350|30|36|354|353|39|371|423|370|352|389|356|373|377|382|31|47|48|351|40|378|381|421|386|34|46|41|380|44|379|213|244|229|267|226|257|237|3491|238|236|235|269|242|243|253|20|240|291|251|241|220|233|224|245|225|254|266|231|218|261|265|223|222|230|212|258|264|227|234|262|250|239|221|248|232|252|27|211|34|249|268|255|228|216|256|260|263|1684|61|682|679|689|1671|692|691|687|64|1670|680|675|685|677|676|688|678|1684|1264|1268|297|247|1|1246|501|1441|1|1345|506|53|1767|1809|1809201|503|299|1473|590|1671|502|509|504|1876|596|52|1664|599|505|1670|507|1787|1869|1758|508|1784|1868|1649|1|1284|1340|54|591|55|56|57|593|500|594|592|595|51|597|598|58|883)",message="Invalid country code.")
    private String countryCode;

    /**
     * Defaults for the background and logo images, used until a setter replaces them.
     */
    private String backgroundPath = "/theme/img/portal/background.jpg";
    private String logoPath = "/theme/img/portal/portalLogo_picture@2x.png";

    private @Transient String advertiseImgPath;

    /**
     * Indexed together with key and templateType so that lookups by site within the shared
     * collection can use an index.
     */
    @Indexed
    private String site;

    /**
     * Defaults to "portal"; it marks this document type within the "setting" collection.
     */
    @Indexed
    private String key = "portal";

    /**
     * Kept only in memory and never persisted, like index and advertiseImgPath.
     */
    private @Transient List<String> selectedSsid;

    /**
     * Primitive int, so an unset template type reads as 0 rather than null.
     */
    @Indexed
    private int templateType;
    private int backgroundMode;
    private String backgroundPictureId;
    private String backgroundColor;
    private String logoPictureId;
    private int logoPosition;
    private String welcomeInfo;
    private String welcomeColor;
    private String copyrightInfo;
    private String copyrightColor;
    private String inputBoxColor;
    private int buttonPosition;
    private String buttonColor;
    private String buttonTextColor;
    /**
     * Primitive boolean, so ads are off (false) unless explicitly enabled.
     */
    private boolean adEnable;
    private int adPictureMode;
    private List<String> adPictureIdList;
    private List<String> adPictureIdArray;
    private int adDurationTime;
    private int adPictureCarouselInterval;
    private boolean allowSkip;
    private String gwId;
    /**
     * Stored and returned as given; unlike the twilio and RADIUS credentials it does not pass
     * through the cipher.
     */
    private String gwSecret;
    private String pageId;
    private String pageName;

    // free auth policy related param
    private List<String> freeAuthPolicyIdList;

    // radius related param
    private Integer radiusAuthMode;
    /**
     * Java reads \041 and \0176 as octal escapes for '!' and '~', so each character must be a
     * visible ASCII character and spaces are excluded. For example, "nas-01" passes and "nas 01"
     * fails. Length must be 1 to 64, or the value may be empty.
     */
    @Pattern(regexp = "^$|^[\\041-\\0176]{1,64}$", message = "NAS ID should be 1~64 visible ASCII characters.")
    private String radiusNasId;
    @Valid
    private RadiusAccountingSetting radiusAcctSetting;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getAdvertiseImgPath() {
        return advertiseImgPath;
    }

    public void setAdvertiseImgPath(String advertiseImgPath) {
        this.advertiseImgPath = advertiseImgPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getAuthTimeout() {
        return authTimeout;
    }

    public void setAuthTimeout(Integer authTimeout) {
        this.authTimeout = authTimeout;
    }

    public Boolean getRedirectEnable() {
        return redirectEnable;
    }

    public Integer getPortalDay() {
        return portalDay;
    }

    public void setPortalDay(Integer portalDay) {
        this.portalDay = portalDay;
    }

    public Integer getPortalHour() {
        return portalHour;
    }

    public void setPortalHour(Integer portalHour) {
        this.portalHour = portalHour;
    }

    public Integer getPortalMin() {
        return portalMin;
    }

    public void setPortalMin(Integer portalMin) {
        this.portalMin = portalMin;
    }

    public Boolean getDailyLimitEnable() {
        return dailyLimitEnable;
    }

    public void setDailyLimitEnable(Boolean dailyLimitEnable) {
        this.dailyLimitEnable = dailyLimitEnable;
    }

    public String getPortalTitle() {
        return portalTitle;
    }

    public void setPortalTitle(String portalTitle) {
        this.portalTitle = portalTitle;
    }

    public Boolean getTermsEnable() {
        return termsEnable;
    }

    public void setTermsEnable(Boolean termsEnable) {
        this.termsEnable = termsEnable;
    }

    public String getPortalUseTerm() {
        return portalUseTerm;
    }

    public void setPortalUseTerm(String portalUseTerm) {
        this.portalUseTerm = portalUseTerm;
    }

    public Boolean getPortalAccept() {
        return this.portalAccept;
    }

    public void setPortalAccept(Boolean portalAccept) {
        this.portalAccept = portalAccept;
    }

    public void setRedirectEnable(Boolean redirectEnable) {
        this.redirectEnable = redirectEnable;
    }

    public String getRedirectUrl() {
        // Returns the decrypted URL; callers never see the stored ciphertext through this getter.
        return ReversibleStringCipher.decrypt(redirectUrl);
    }

    public void setRedirectUrl(String redirectUrl) {
        // Encrypts on every call, so passing a value taken from getPlainRedirectUrl would encrypt
        // the ciphertext a second time. Copying between instances must use getRedirectUrl into
        // this setter.
        this.redirectUrl = ReversibleStringCipher.encrypt(redirectUrl);
    }

    public String getExternalPortalUrl() {
        return ReversibleStringCipher.decrypt(externalPortalUrl);
    }

    public void setExternalPortalUrl(String externalPortalUrl) {
        this.externalPortalUrl = ReversibleStringCipher.encrypt(externalPortalUrl);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Because the constraint is on the getter, the validator checks the decrypted password (empty
     * or 1 to 31 characters), not the longer stored ciphertext.
     */
    @Pattern(regexp = "^$|.{1,31}", message = "Length of Password is from 1 to 31.")
    public String getPassword() {
        return ReversibleStringCipher.decrypt(password);
    }

    public void setPassword(String password) {
        this.password = ReversibleStringCipher.encrypt(password);
    }

    @Pattern(regexp = "^$|\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b", message = "Value of Radius Server Ip should be correct ip address.")
    public String getRadiusServerIp() {
        return ReversibleStringCipher.decrypt(radiusServerIp);
    }

    public void setRadiusServerIp(String radiusServerIp) {
        this.radiusServerIp = ReversibleStringCipher.encrypt(radiusServerIp);
    }

    /**
     * Checked on the decrypted secret; it must be empty or 1 to 128 characters.
     */
    @Pattern(regexp = "^$|.{1,128}", message = "Length of Radius Password is from 1 to 128.")
    public String getRadiusPassword() {
        return ReversibleStringCipher.decrypt(radiusPassword);
    }

    public void setRadiusPassword(String radiusPassword) {
        this.radiusPassword = ReversibleStringCipher.encrypt(radiusPassword);
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getRadiusAuthMode() {
        return this.radiusAuthMode;
    }

    public void setRadiusAuthMode(Integer radiusAuthMode) {
        this.radiusAuthMode = radiusAuthMode;
    }

    public String getRadiusNasId() {
        return radiusNasId;
    }

    public void setRadiusNasId(String radiusNasId) {
        this.radiusNasId = radiusNasId;
    }

    public String getRmtPortalUrl() {
        return rmtPortalUrl;
    }

    public void setRmtPortalUrl(String rmtPortalUrl) {
        this.rmtPortalUrl = rmtPortalUrl;
    }

    public String getExternalPortalServer() {
        // Same encrypt-on-set and decrypt-on-get pairing as the URL properties;
        // getPlainExternalPortalServer returns the stored form.
        return ReversibleStringCipher.decrypt(externalPortalServer);
    }

    public void setExternalPortalServer(String externalPortalServer) {
        this.externalPortalServer = ReversibleStringCipher.encrypt(externalPortalServer);
    }

    public Long getAuthDuration() {
        return authDuration;
    }

    public void setAuthDuration(Long authDuration) {
        this.authDuration = authDuration;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getCustomizatoion() {
        return customizatoion;
    }

    public void setCustomizatoion(String customizatoion) {
        this.customizatoion = customizatoion;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "PortalSetting{" +
                "id='" + id + '\'' +
                ", authType='" + authType + '\'' +
                ", authTimeout=" + authTimeout +
                ", portalDay=" + portalDay +
                ", portalHour=" + portalHour +
                ", portalMin=" + portalMin +
                ", authDuration=" + authDuration +
                ", redirectEnable=" + redirectEnable +
                ", redirectUrl='" + redirectUrl + '\'' +
                ", customizatoion='" + customizatoion + '\'' +
                ", externalPortalUrl='" + externalPortalUrl + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", radiusServerIp='" + radiusServerIp + '\'' +
                ", radiusPassword='" + radiusPassword + '\'' +
                ", port=" + port +
                ", radiusAuthMode=" + radiusAuthMode +
                ", radiusNasId=" + radiusNasId +
                ", radiusAcctSetting" + radiusAcctSetting +
                ", rmtPortalUrl='" + rmtPortalUrl + '\'' +
                ", portalTitle='" + portalTitle + '\'' +
                ", portalUseTerm='" + portalUseTerm + '\'' +
                ", portalAccept=" + portalAccept +
                ", externalPortalServer='" + externalPortalServer + '\'' +
                ", backgroundPath='" + backgroundPath + '\'' +
                ", logoPath='" + logoPath + '\'' +
                ", advertiseImgPath='" + advertiseImgPath + '\'' +
                ", site='" + site + '\'' +
                ", key='" + key + '\'' +
                '}';
    }

    public String getPortalName() {
        return portalName;
    }

    public void setPortalName(String portalName) {
        this.portalName = portalName;
    }

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(int backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public String getBackgroundPictureId() {
        return backgroundPictureId;
    }

    public void setBackgroundPictureId(String backgroundPictureId) {
        this.backgroundPictureId = backgroundPictureId;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getLogoPictureId() {
        return logoPictureId;
    }

    public void setLogoPictureId(String logoPictureId) {
        this.logoPictureId = logoPictureId;
    }

    public String getWelcomeInfo() {
        return welcomeInfo;
    }

    public void setWelcomeInfo(String welcomeInfo) {
        this.welcomeInfo = welcomeInfo;
    }

    public String getCopyrightInfo() {
        return copyrightInfo;
    }

    public void setCopyrightInfo(String copyrightInfo) {
        this.copyrightInfo = copyrightInfo;
    }

    public String getInputBoxColor() {
        return inputBoxColor;
    }

    public void setInputBoxColor(String inputBoxColor) {
        this.inputBoxColor = inputBoxColor;
    }

    public int getButtonPosition() {
        return buttonPosition;
    }

    public void setButtonPosition(int buttonPosition) {
        this.buttonPosition = buttonPosition;
    }

    public String getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public boolean isAdEnable() {
        return adEnable;
    }

    public void setAdEnable(boolean adEnable) {
        this.adEnable = adEnable;
    }

    public int getAdPictureMode() {
        return adPictureMode;
    }

    public void setAdPictureMode(int adPictureMode) {
        this.adPictureMode = adPictureMode;
    }

    public List<String> getAdPictureIdList() {
        return adPictureIdList;
    }

    public void setAdPictureIdList(List<String> adPictureIdList) {
        this.adPictureIdList = adPictureIdList;
    }

    public int getAdDurationTime() {
        return adDurationTime;
    }

    public void setAdDurationTime(int adDurationTime) { this.adDurationTime = adDurationTime; }

    public int getAdPictureCarouselInterval() {
        return adPictureCarouselInterval;
    }

    public void setAdPictureCarouselInterval(int adPictureCarouselInterval) {
        this.adPictureCarouselInterval = adPictureCarouselInterval;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    public String getTwilioSid() {
        // Decrypts the stored SID; the setter is the only place that encrypts it.
        return ReversibleStringCipher.decrypt(twilioSid);
    }

    public void setTwilioSid(String twilioSid) {
        this.twilioSid = ReversibleStringCipher.encrypt(twilioSid);
    }

    public String getTwilioAuthToken() {
        return ReversibleStringCipher.decrypt(twilioAuthToken);
    }

    public void setTwilioAuthToken(String authToken) {
        // The parameter name differs from the field, but the value is still encrypted before it is
        // stored.
        this.twilioAuthToken = ReversibleStringCipher.encrypt(authToken);
    }

    public String getPhoneNumber() {
        // Returns the decrypted number; getPlainPhoneNumber gives the stored encrypted form.
        return ReversibleStringCipher.decrypt(phoneNumber);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = ReversibleStringCipher.encrypt(phoneNumber);
    }

    public Integer getMaxUser() {
        return maxUser;
    }

    public void setMaxUser(Integer maxUser) {
        this.maxUser = maxUser;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getLogoPosition() {
        return logoPosition;
    }

    public void setLogoPosition(int logoPosition) {
        this.logoPosition = logoPosition;
    }

    public String getWelcomeColor() {
        return welcomeColor;
    }

    public void setWelcomeColor(String welcomeColor) {
        this.welcomeColor = welcomeColor;
    }

    public String getCopyrightColor() {
        return copyrightColor;
    }

    public void setCopyrightColor(String copyrightColor) {
        this.copyrightColor = copyrightColor;
    }

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public String getGwSecret() {
        return gwSecret;
    }

    public void setGwSecret(String gwSecret) {
        this.gwSecret = gwSecret;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public List<String> getSelectedSsid() {
        return selectedSsid;
    }

    public void setSelectedSsid(List<String> selectedSsid) {
        this.selectedSsid = selectedSsid;
    }

    public List<String> getAdPictureIdArray() {
        return adPictureIdArray;
    }

    public void setAdPictureIdArray(List<String> adPictureIdArray) {
        this.adPictureIdArray = adPictureIdArray;
    }

    public List<String> getFreeAuthPolicyIdList() {
        return freeAuthPolicyIdList;
    }

    public void setFreeAuthPolicyIdList(List<String> freeAuthPolicyIdList) {
        this.freeAuthPolicyIdList = freeAuthPolicyIdList;
    }

    public Boolean getHttpsRedirectEnable() {
        return httpsRedirectEnable;
    }

    public void setHttpsRedirectEnable(Boolean httpsRedirectEnable) {
        this.httpsRedirectEnable = httpsRedirectEnable;
    }

    public RadiusAccountingSetting getRadiusAcctSetting() {
        return radiusAcctSetting;
    }

    public void setRadiusAcctSetting(RadiusAccountingSetting radiusAcctSetting) {
        this.radiusAcctSetting = radiusAcctSetting;
    }

    @JsonIgnore
    public String getPlainTwilioSid(){
        return this.twilioSid;
    }
    @JsonIgnore
    public String getPlainTwilioAuthToken(){
        return this.twilioAuthToken;
    }
    @JsonIgnore
    public String getPlainPhoneNumber(){
        return this.phoneNumber;
    }
    @JsonIgnore
    public String getPlainRadiusPassword(){
        return this.radiusPassword;
    }
    @JsonIgnore
    public String getPlainPassword(){
        return this.password;
    }
    @JsonIgnore
    public String getPlainRadiusServerIp(){
        return this.radiusServerIp;
    }
    @JsonIgnore
    public String getPlainExternalPortalUrl(){
        return this.externalPortalUrl;
    }
    @JsonIgnore
    public String getPlainExternalPortalServer(){
        return this.externalPortalServer;
    }
    @JsonIgnore
    public String getPlainRedirectUrl(){
        return this.redirectUrl;
    }
}
