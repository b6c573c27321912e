/*
 * Mutable document of the portalWebUIElement collection, which Jackson can also bind from JSON
 * while ignoring unknown keys. Each field has a getter and setter with no validation. Pictures are
 * not embedded: the background, logo and advert pictures are held only as id strings. The int
 * fields hold codes that are stored as given, with no range check.
 */
package com.elranex.eap.domain.portal;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The look of a portal page: template, colours, texts, pictures and adverts.
 * Stored in the "portalWebUIElement" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "portalWebUIElement")
public class PortalWebUIElement {
    @Id
    private String id;
    /**
     * Only the picture's id is kept here; the picture record itself is stored separately.
     */
    private String backgroundPictureId;
    private String logoPictureId;
    /**
     * The advert picture ids are kept as a list, so their order is preserved in the stored
     * document; the list may be null.
     */
    private List<String> adPictureIdList;
    /**
     * portalId links this look to a portal by id only; nothing here checks that the portal exists.
     */
    private String portalId;
    private String name;
    /**
     * templateType, backgroundMode, buttonPosition, adPictureMode and adPictureCarouselInterval
     * are primitive ints, so a new instance, or a document lacking them, reads as 0.
     */
    private int templateType;
    private int backgroundMode;
    /**
     * Colours are free strings; no format is checked.
     */
    private String backgroundColor;
    private String welcomeInfo;
    private String copyrightInfo;
    private String inputBoxColor;
    private int buttonPosition;
    private String buttonColor;
    private String buttonTextColor;
    /**
     * adEnable and allowSkip are false on a new instance and on a document that lacks them.
     */
    private boolean adEnable;
    private int adPictureMode;
    private int adPictureCarouselInterval;
    private boolean allowSkip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBackgroundPictureId() {
        return backgroundPictureId;
    }

    public void setBackgroundPictureId(String backgroundPictureId) {
        this.backgroundPictureId = backgroundPictureId;
    }

    public String getLogoPictureId() {
        return logoPictureId;
    }

    public void setLogoPictureId(String logoPictureId) {
        this.logoPictureId = logoPictureId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this object.
     */
    public List<String> getAdPictureIdList() {
        return adPictureIdList;
    }

    /**
     * Keeps the caller's list without copying it, so later changes by the caller show here too.
     */
    public void setAdPictureIdList(List<String> adPictureIdList) {
        this.adPictureIdList = adPictureIdList;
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

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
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
}
