package com.elranex.eap.domain.modeldb;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the model map JSON file: a model name, a regex that the whole firmware version
 * string must match, and the model (hardware) version those firmwares belong to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelMap {
    /**
     * The JSON keys are snake_case, so each field is tied to its key here; NON_NULL leaves unset
     * fields out when written.
     */
    @JsonProperty("model_name")
    private String modelName;
    @JsonProperty("fw_version_regex")
    private String fwVersionRegex;
    /**
     * The hardware version shared by every firmware that the regex above matches.
     */
    @JsonProperty("model_version")
    private String modelVersion;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getFwVersionRegex() {
        return fwVersionRegex;
    }

    public void setFwVersionRegex(String fwVersionRegex) {
        this.fwVersionRegex = fwVersionRegex;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }
}
