/*
 * Holds one portal configuration record that Spring Data maps to a MongoDB document, with Bean
 * Validation constraints on its editable text and number fields. Most members are plain
 * getter/setter pairs. Four of them (radiusPassword, twilioSid, twilioAuthToken, phoneNumber) pass
 * values through Base64AesUtil instead, encrypting in the setter and decrypting in the getter, so
 * callers of the normal accessors see readable text while the field keeps the encrypted form. The
 * JsonIgnore getPlain accessors at the end return those stored fields unchanged. Fields marked
 * Transient carry in-memory data that is never written to the database.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elranex.eap.util.Base64AesUtil;

import java.util.List;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Each instance maps to a document in the setting collection. The site, key and templateType
 * fields are indexed, so queries on them can use MongoDB indexes.
 */
@Document(collection = "setting")
public class PortalSetting {
    /**
     * The field initializers below supply the starting state: 0 days, 0 hours, 1 minute,
     * portalAccept true, the default background and logo paths, and key "portal". Every other
     * reference field starts null and every primitive starts at 0 or false.
     */
    public PortalSetting(){
    }
    /**
     * Spring Data maps this to the document _id. It stays null on a new instance until the record
     * is saved or a caller sets it.
     */
    @Id
    private String id;

    /**
     * Spring Data's Transient keeps this value out of MongoDB entirely, so a record loaded from
     * the database always has it null until it is set in memory.
     */
    @Transient
    private Integer index;

    /**
     * Pattern validation matches the whole string. An empty string passes through the ^$ branch;
     * otherwise the value must be 1 to 31 characters, none of them a line break. A null value is
     * not checked by Pattern, so an absent name also passes.
     */
    @Pattern(regexp = "^$|.{1,31}", message = "Length of Portal Name is from 1 to 31")
    private String portalName;

    private String authType;

    /**
     * Range bounds are inclusive and a null value passes. For example, 4 is accepted, while 5
     * fails with this message.
     */
    @Range(min = 0, max = 4, message = "Value of 'Authentication Timeout' is from 0 to 4.")
    private Integer authTimeout;

    /**
     * With the defaults of 0, 0 and 1, a new record already satisfies all three ranges. Each part
     * is bounded on its own, so 29 days, 23 hours, 59 minutes is the largest combination the
     * annotations allow.
     */
    @Range(min = 0, max = 29, message = "Value of Day is from 0 to 29.")
    private Integer portalDay = 0;

    @Range(min = 0, max = 23, message = "Value of Hour is from 0 to 23.")
    private Integer portalHour = 0;

    @Range(min = 0, max = 59, message = "Value of Minute is from 0 to 59.")
    private Integer portalMin = 1;

    /**
     * Unlike the day, hour and minute fields, this Long has no Range constraint, and nothing in
     * this class computes it from them.
     */
    private Long authDuration;

    private Boolean dailyLimitEnable;

    private Boolean httpsRedirectEnable;

    private Boolean redirectEnable;

    private String redirectUrl;

    private String customizatoion;

    private String externalPortalUrl;

    @Pattern(regexp = "^$|.{1,31}", message = "Length of Username is from 1 to 31.")
    private String userName;

    /**
     * Both setPassword and setGuestPassword write this field, and getPassword returns it
     * unchanged. Unlike radiusPassword it never passes through Base64AesUtil. The length rule is
     * the same as for portalName: empty, or 1 to 31 characters.
     */
    @Pattern(regexp = "^$|.{1,31}", message = "Length of Password is from 1 to 31.")
    private String password;

    @Pattern(regexp = "^$|\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b", message = "Value of Radius Server Ip should be correct ip address.")
    private String radiusServerIp;

    /**
     * Holds the output of Base64AesUtil.encrypt from setRadiusPassword, not the text the caller
     * passed in. getRadiusPassword decrypts it on every read, while getPlainRadiusPassword and
     * toString expose this stored form.
     */
    private String radiusPassword;

    /**
     * Radius port num
     */
    @Range(min = 0, max = 65535, message = "Value of Radius Port is form 0 to 65535.")
    private Integer port;

    private String rmtPortalUrl;

    @Pattern(regexp = "^$|.{1,31}", message = "Length of Login Title is from 1 to 31.")
    private String portalTitle;

    private Boolean termsEnable;

    private String portalUseTerm;

    /**
     * Starts as Boolean.TRUE, while the other Boolean flags in this class (dailyLimitEnable,
     * httpsRedirectEnable, redirectEnable, termsEnable) start null.
     */
    private Boolean portalAccept = true;

    private String externalPortalServer;

    /**
     * These three are kept encrypted. Their setters encrypt the input and their getters decrypt
     * it, so JSON written by Jackson through the normal getters carries the decrypted values, and
     * JSON read through the setters is encrypted on arrival.
     */
    private String twilioSid;
    private String twilioAuthToken;
    private String phoneNumber;

    /**
     * Inclusive range of 0 to 10. The field is boxed and Range ignores null, so an unset value
     * also passes.
     */
    @Range(min = 0, max = 10, message = "Value of max user is from 0 to 10.")
    private Integer maxUser;

    /**
     * The value must be empty, or a plus sign followed by exactly one of the listed digit groups,
     * since Pattern matches the entire string. Because the whole string must match, the regex
     * engine backtracks through the alternatives, so both +1 and +1684 pass regardless of their
     * order in the list, while 44 without the plus fails.
     */
    @Pattern(regexp = "^$|\\+(93|374|994|973|880|975|673|855|86|670|995|852|91|62|98|964|972|81|962|850|82|965|996|856|961|853|60|960|976|95|977|968|92|970|63|974|7|966|65|94|963|886|992|66|90|90|993|971|998|84|967|355|376|43|375|32|387|359|3491|385|357|420|45|372|298|358|33|49|350|30|36|354|353|39|371|423|370|352|389|356|373|377|382|31|47|48|351|40|378|381|421|386|34|46|41|380|44|379|213|244|229|267|226|257|237|3491|238|236|235|269|242|243|253|20|240|291|251|241|220|233|224|245|225|254|266|231|218|261|265|223|222|230|212|258|264|227|234|262|250|239|221|248|232|252|27|211|34|249|268|255|228|216|256|260|263|1684|61|682|679|689|1671|692|691|687|64|1670|680|675|685|677|676|688|678|1684|1264|1268|297|247|1|1246|501|1441|1|1345|506|53|1767|1809|1809201|503|299|1473|590|1671|502|509|504|1876|596|52|1664|599|505|1670|507|1787|1869|1758|508|1784|1868|1649|1|1284|1340|54|591|55|56|57|593|500|594|592|595|51|597|598|58|883)", message = "Invalid country code.")
    private String countryCode;

    /**
     * To save background path
     */
    private String backgroundPath = "/theme/img/portal/background.jpg";

    /**
     * To save logo path
     */
    private String logoPath = "/theme/img/portal/portalLogo_picture@2x.png";

    /**
     * To save advertisement image path
     */
    @Transient
    private String advertiseImgPath;

    /**
     * To indicate which site the setting belongs to
     */
    @Indexed
    private String site;

    /**
     * Setting key
     */
    @Indexed
    private String key = "portal";

    /**
     * Selected SSIDs
     */
    @Transient
    private List<String> selectedSsid;

    /**
     * Like the other primitive int and boolean fields that follow, this defaults to 0 or false
     * rather than null. A document that lacks the field therefore loads with that default.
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
    private boolean adEnable;
    private int adPictureMode;
    private List<String> adPictureIdList;
    private List<String> adPictureIdArray;
    private int adDurationTime;
    private int adPictureCarouselInterval;
    private boolean allowSkip;
    private String gwId;
    private String gwSecret;
    private String pageId;
    private String pageName;

    private List<String> freeAuthPolicyIdList;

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
     * Writes the same password field as setPassword. Under Jackson's bean naming it also accepts a
     * guestPassword property on input, but there is no matching getter, so output only shows
     * password.
     */
    public void setGuestPassword(String guestPassword){
        this.password = guestPassword;
    }

    public String getRadiusServerIp() {
        return radiusServerIp;
    }

    public void setRadiusServerIp(String radiusServerIp) {
        this.radiusServerIp = radiusServerIp;
    }

    /**
     * Decrypts the stored field on each call. The result therefore differs from what
     * getPlainRadiusPassword and toString show for the same record.
     */
    public String getRadiusPassword() {
        return Base64AesUtil.decrypt(radiusPassword);
    }

    /**
     * Encrypts at once, so callers must pass readable text. Passing the stored form from
     * getPlainRadiusPassword back in would encrypt already encrypted text, and getRadiusPassword
     * would then return that encrypted text rather than the original.
     */
    public void setRadiusPassword(String radiusPassword) {
        this.radiusPassword = Base64AesUtil.encrypt(radiusPassword);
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

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Lists only some fields: portalName, maxUser, countryCode, the template, ad and gateway
     * fields, and the three Twilio-related fields are absent. radiusPassword appears in its stored
     * encrypted form because the field is read directly, not through the decrypting getter.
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
        return Base64AesUtil.decrypt(twilioSid);
    }

    public void setTwilioSid(String twilioSid) {
        this.twilioSid = Base64AesUtil.encrypt(twilioSid);
    }

    public String getTwilioAuthToken() {
        return Base64AesUtil.decrypt(twilioAuthToken);
    }

    public void setTwilioAuthToken(String authToken) {
        this.twilioAuthToken = Base64AesUtil.encrypt(authToken);
    }

    /**
     * Unlike countryCode, which is stored as entered and checked against a pattern, the phone
     * number has no validation constraint and is kept only in encrypted form.
     */
    public String getPhoneNumber() {
        return Base64AesUtil.decrypt(phoneNumber);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = Base64AesUtil.encrypt(phoneNumber);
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

    /**
     * selectedSsid is Transient, so this returns null on any record read from MongoDB until a
     * caller sets it. The list reference is returned as is, so changes made through it affect this
     * record.
     */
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

    /**
     * Returns the stored list reference itself, not a copy. Adding to or removing from the result
     * changes this record and what is saved next.
     */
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

    /**
     * JsonIgnore keeps all four getPlain accessors out of Jackson output. Each returns its field
     * exactly as stored, which is encrypted text for any value that came in through the matching
     * setter.
     */
    @JsonIgnore
    public String getPlainTwilioSid() {
        return twilioSid;
    }

    @JsonIgnore
    public String getPlainTwilioAuthToken() {
        return twilioAuthToken;
    }

    @JsonIgnore
    public String getPlainPhoneNumber() {
        return phoneNumber;
    }

    @JsonIgnore
    public String getPlainRadiusPassword() {
        return radiusPassword;
    }
}
