/*
 * Holds the portal settings for one site as a MongoDB record in the shared "setting" collection.
 * These cover authentication, the RADIUS server, redirects, the Twilio sender, page appearance and
 * ads. key defaults to "portal", and site, key and templateType are marked for indexes. Bean
 * Validation annotations bound lengths, formats and numeric ranges; they take effect only where a
 * validator is run, and all of them accept null. The accessors store and return fields as is, with
 * no checks and no copies. toString prints only a subset of the fields.
 */
package com.elranex.eap.domain.globalsetting;

import java.util.List;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Maps to the same "setting" collection as QosSetting, so every saved portal record also carries
 * site and key beside its own fields.
 */
@Document(collection = "setting")
public class PortalSetting {

    /**
     * Stays null until the first save, when Spring Data fills it with a generated ObjectId string;
     * if a value is already set, save writes to the record with that id.
     */
    @Id
    private String id;

    /**
     * site is stored and indexed, unlike advertiseImgPath, whose accessors follow.
     */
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



    /**
     * Not stored, so it is null on loaded objects; unboxing getIndex() into an int before it is
     * set throws NullPointerException.
     */
    @Transient
    private Integer index;
    @Pattern(regexp = "^$|.{1,31}",message = "Length of Portal Name is from 1 to 31")
    private String portalName;
    private String authType;
    /**
     * Inclusive range, so 0 and 4 pass and 5 fails; null passes.
     */
    @Range(min = 0, max = 4, message = "Value of 'Authentication Timeout' is from 0 to 4.")
    private Integer authTimeout;
    /**
     * A new object starts at 0 days, 0 hours and 1 minute. Each part is checked on its own, so the
     * largest accepted combination is 29 days, 23 hours, 59 minutes.
     */
    @Range(min = 0, max = 29, message = "Value of Day is from 0 to 29.")
    private Integer portalDay = 0;
    @Range(min = 0, max = 23, message = "Value of Hour is from 0 to 23.")
    private Integer portalHour = 0;
    @Range(min = 0, max = 59, message = "Value of Minute is from 0 to 59.")
    private Integer portalMin = 1;
    /**
     * Has no constraint and no default, and nothing in this class derives it from portalDay,
     * portalHour and portalMin; the two stay consistent only if callers set both.
     */
    private Long authDuration;

    /**
     * A wrapper type, so it is null until set; callers unboxing it must handle that.
     */
    private Boolean redirectEnable;
    private String redirectUrl;
    private String customizatoion;
    private String externalPortalUrl;

    /**
     * Same rule as portalName: empty, or 1 to 31 characters, or null.
     */
    @Pattern(regexp = "^$|.{1,31}",message = "Length of Username is from 1 to 31.")
    private String userName;
    @Pattern(regexp = "^$|.{1,31}",message = "Length of Password is from 1 to 31.")
    private String password;
 @Pattern(regexp = "^$|\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b",
         message = "Value of Radius Server Ip should be correct ip address.")
    private String radiusServerIp;
    /**
     * Has no length or format constraint, unlike password.
     */
    private String radiusPassword;
    /**
     * Inclusive 0 to 65535, so 65536 fails; null passes.
     */
    @Range(min = 0, max = 65535,message = "Value of Radius Port is form 0 to 65535.")
    private Integer port;
    private String rmtPortalUrl;
    @Pattern(regexp = "^$|.{1,31}",message = "Length of Login Title is from 1 to 31.")
    private String portalTitle ;
    private String portalUseTerm;
    /**
     * Starts true, while termsEnable starts null, so the two flags differ on a fresh object.
     */
    private Boolean portalAccept = true;
    private String externalPortalServer;
    /**
     * The Twilio fields carry no constraints; any string or null is kept.
     */
    private String twilioSid;
    private String twilioAuthToken;
    /**
     * Unlike the other patterns, this one has no empty branch. An empty string fails and null
     * passes. "+123456" (six digits) passes, "+12345" fails, and nothing but digits may follow the
     * plus.
     */
    @Pattern(regexp = "\\+\\d{6,}",message = "Invalid phone number.")
    private String phoneNumber;
    /**
     * Inclusive 0 to 10; null passes.
     */
    @Range(min = 0,max = 10,message = "Value of max user is from 0 to 10.")
    private Integer maxUser;

    /**
     * Empty passes; otherwise the value must be a plus followed by exactly one listed code,
     * filling the whole string. So "+44" passes, while "44" and "+44 " fail. Because the whole
     * string must match, the engine backtracks through the alternatives, so "+1684" still passes
     * even though "1" is listed earlier.
     */
    @Pattern(regexp = "^$|\\+(93|374|994|973|880|975|673|855|86|670|995|852|91|62|98|964|972|81|962|850|82|965|996|856|961|853|60|960|976|95|977|968|92|970|63|974|7|966|65|94|963|886|992|66|90|90|993|971|998|84|967|355|376|43|375|32|387|359|3491|385|357|420|45|372|298|358|33|49|350|30|36|354|353|39|371|423|370|352|389|356|373|377|382|31|47|48|351|40|378|381|421|386|34|46|41|380|44|379|213|244|229|267|226|257|237|3491|238|236|235|269|242|243|253|20|240|291|251|241|220|233|224|245|225|254|266|231|218|261|265|223|222|230|212|258|264|227|234|262|250|239|221|248|232|252|27|211|34|249|268|255|228|216|256|260|263|1684|61|682|679|689|1671|692|691|687|64|1670|680|675|685|677|676|688|678|1684|1264|1268|297|247|1|1246|501|1441|1|1345|506|53|1767|1809|1809201|503|299|1473|590|1671|502|509|504|1876|596|52|1664|599|505|1670|507|1787|1869|1758|508|1784|1868|1649|1|1284|1340|54|591|55|56|57|593|500|594|592|595|51|597|598|58|883)",
            message="Invalid country code.")
    private String countryCode;

    /**
     * Default asset paths set at construction; the setters replace them without any check.
     */
    private String backgroundPath = "/css/images/background.jpg";

    private String logoPath = "/css/images/portalLogo_picture@2x.png";

    @Transient
    private String advertiseImgPath;

    @Indexed
    private String site;

    /**
     * Indexed and defaulting to "portal"; setKey can change it.
     */
    @Indexed
    private String key = "portal";

    /**
     * Not stored, like index and advertiseImgPath, so it is null after a read.
     */
    @Transient
    private List<String> selectedSsid;

    /**
     * A primitive, so it is 0 when never set and can't be null.
     */
    @Indexed
    private int templateType;
    /**
     * The appearance fields below mix types: the int and boolean fields start at 0 and false and
     * can't be null, while the String and List fields start null.
     */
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
    private boolean adEnable;
    private int adPictureMode;
    /**
     * adPictureIdList and adPictureIdArray are separate stored lists; setting one leaves the other
     * as it was.
     */
    private List<String> adPictureIdList;
    private List<String> adPictureIdArray;
    private int adDurationTime;
    private int adPictureCarouselInterval;
    private boolean allowSkip;
    /**
     * gwId and gwSecret carry no constraints.
     */
    private String gwId;
    private String gwSecret;
    private String pageId;
    private String pageName;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getAuthTimeout() {
        return authTimeout;
    }

    public void setAuthTimeout(Integer authTimeout) {
        this.authTimeout = authTimeout;
    }

    /**
     * May return null, since redirectEnable has no default.
     */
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

    public String getPortalTitle() {
        return portalTitle;
    }

    public void setPortalTitle(String portalTitle) {
        this.portalTitle = portalTitle;
    }

    public String getPortalUseTerm() {
        return portalUseTerm;
    }

    public void setPortalUseTerm(String portalUseTerm) {
        this.portalUseTerm = portalUseTerm;
    }

    public Boolean getPortalAccept() {
        return portalAccept;
    }

    public void setPortalAccept(Boolean portalAccept) {
        this.portalAccept = portalAccept;
    }

    public void setRedirectEnable(Boolean redirectEnable) {
        this.redirectEnable = redirectEnable;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getExternalPortalUrl() {
        return externalPortalUrl;
    }

    public void setExternalPortalUrl(String externalPortalUrl) {
        this.externalPortalUrl = externalPortalUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Writes the same password field as setPassword, so whichever is called last wins. JavaBeans
     * binding also sees this as a write-only property named guestPassword.
     */
    public void setGuestPassword(String password) {
        this.password = password;
    }

    public String getRadiusServerIp() {
        return radiusServerIp;
    }

    public void setRadiusServerIp(String radiusServerIp) {
        this.radiusServerIp = radiusServerIp;
    }

    public String getRadiusPassword() {
        return radiusPassword;
    }

    public void setRadiusPassword(String radiusPassword) {
        this.radiusPassword = radiusPassword;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getRmtPortalUrl() {
        return rmtPortalUrl;
    }

    public void setRmtPortalUrl(String rmtPortalUrl) {
        this.rmtPortalUrl = rmtPortalUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getExternalPortalServer() {
        return externalPortalServer;
    }

    public void setExternalPortalServer(String externalPortalServer) {
        this.externalPortalServer = externalPortalServer;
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


    /**
     * Covers id, the authentication, redirect, RADIUS and page-text fields, both asset paths,
     * advertiseImgPath, site and key. It omits index, portalName, the Twilio, phoneNumber, maxUser
     * and countryCode fields, selectedSsid, and every field from templateType onward, including
     * termsEnable. A new field appears here only if added to this chain. Strings are wrapped in
     * single quotes, and null prints as null.
     */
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

    /**
     * Uses the "is" prefix because adEnable is a primitive boolean; it returns false when never
     * set.
     */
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

    /**
     * Stores the caller's list reference itself, so later changes to that list show through this
     * object.
     */
    public void setAdPictureIdList(List<String> adPictureIdList) {
        this.adPictureIdList = adPictureIdList;
    }

    public int getAdDurationTime() {
        return adDurationTime;
    }

    public void setAdDurationTime(int adDurationTime) {
        this.adDurationTime = adDurationTime;
    }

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
        return twilioSid;
    }

    public void setTwilioSid(String twilioSid) {
        this.twilioSid = twilioSid;
    }

    public String getTwilioAuthToken() {
        return twilioAuthToken;
    }

    public void setTwilioAuthToken(String authToken) {
        this.twilioAuthToken = authToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    /**
     * Holds the caller's list reference, and the list is never saved.
     */
    public void setSelectedSsid(List<String> selectedSsid) {
        this.selectedSsid = selectedSsid;
    }

    public List<String> getAdPictureIdArray() {
        return adPictureIdArray;
    }

    public void setAdPictureIdArray(List<String> adPictureIdArray) {
        this.adPictureIdArray = adPictureIdArray;
    }

    /**
     * Whether the portal page shows the terms of use for the guest to accept.
     */
    private Boolean termsEnable;

    /**
     * Stays null until set, so callers unboxing it must handle null.
     */
    public Boolean getTermsEnable() {
        return termsEnable;
    }

    public void setTermsEnable(Boolean termsEnable) {
        this.termsEnable = termsEnable;
    }
}
