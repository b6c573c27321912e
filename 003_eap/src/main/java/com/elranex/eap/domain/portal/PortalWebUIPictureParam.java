/*
 * Holds one img string read from JSON; other keys are ignored, and img stays null when missing.
 */
package com.elranex.eap.domain.portal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalWebUIPictureParam {
    private String img;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
