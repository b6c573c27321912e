/*
 * Wraps the model-to-version mapping entries read from JSON; the list starts empty, so a document
 * without the key gives an empty list rather than null.
 */
package com.elranex.eap.domain.modeldb;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelMapDb {
    @JsonProperty("model_version_mapping_list")
    private List<ModelMap> model_version_mapping_list = new ArrayList<>();
    @JsonProperty("model_version_mapping_list")
    public List<ModelMap> getModelMapArrayList() {
        return model_version_mapping_list;
    }

    /**
     * This setter is annotated with the key "modelMapArrayList", while the field and the getter
     * use "model_version_mapping_list".
     */
    @JsonProperty("modelMapArrayList")
    public void setModelMapArrayList(List<ModelMap> model_version_mapping_list) {
        this.model_version_mapping_list = model_version_mapping_list;
    }

}
