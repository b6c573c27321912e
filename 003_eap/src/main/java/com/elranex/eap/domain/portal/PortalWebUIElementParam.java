/*
 * Carries the look of one portal page as a plain bean: template and background choice, picture ids
 * for the background, logo and advertisements, colours and texts, button placement, and
 * advertisement timing with a skip option. It has no logic beyond getters and setters, and
 * toString prints every field by reflection.
 */
package com.elranex.eap.domain.portal;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PortalWebUIElementParam {

    private String id;
    private String portalId;
    private String name;
    /**
     * Mode and type fields are plain ints that default to 0 when never set, so 0 cannot be told
     * apart from unset; the meaning of each number is decided by the code that reads it.
     */
    private int templateType;
    private int backgroundMode;
    private String backgroundPictureId;
    /**
     * Colours are held as free strings, and nothing here checks their format.
     */
    private String backgroundColor;
    private String logoPictureId;
    private String welcomeInfo;
    private String copyrightInfo;
    private String inputBoxColor;
    private int buttonPosition;
    private String buttonColor;
    private String buttonTextColor;
    /**
     * Booleans default to false, and the "is" getter forms make the bean properties adEnable and
     * allowSkip.
     */
    private boolean adEnable;
    private int adPictureMode;
    /**
     * A single string rather than a list, so any splitting into separate ids is left to the code
     * that uses it.
     */
    private String adPictureIdList;
    /**
     * The duration and the carousel interval are ints with no range or unit check, and both are 0
     * until set.
     */
    private int adDurationTime;
    private int adPictureCarouselInterval;
    private boolean allowSkip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPortalId() {
        return portalId;
    }

    public void setPortalId(String portalId) {
        this.portalId = portalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getAdPictureIdList() {
        return adPictureIdList;
    }

    public void setAdPictureIdList(String adPictureIdList) {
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

    /**
     * Reflection lists every field, with unset strings printed as null and unset numbers as 0.
     */
    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }
}
