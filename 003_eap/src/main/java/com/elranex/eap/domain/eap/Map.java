/*
 * Describes one map picture of a site, saved as a document in the map collection. It keeps the
 * map's name, file path, file reference and file id, a dimension text, the ppm scale value, a type
 * number and whether this map is the selected one. The class holds data only, with no checks tying
 * these fields together. Its simple name is the same as java.util.Map, so code using both must
 * fully qualify one of them.
 */
package com.elranex.eap.domain.eap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A site map image on which APs are placed.
 * Stored in the "map" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "map")
public class Map {
    private String site;
    private String name;
    private String filePath;
    /**
     * ppm is a primitive double, so a map saved without it reads back as 0.0.
     */
    private double ppm;
    @Id
    private String id;
    private String dimension;
    private String file;
    /**
     * isSelected is exposed by two getters, isSelected and getSelected, which both return this
     * same field; the only setter is setSelected.
     */
    private boolean isSelected;
    private String fileId;
    /**
     * type is a plain int that defaults to 0; the meaning of its values is not defined here.
     */
    private int type;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public double getPpm() {
        return ppm;
    }

    public void setPpm(double ppm) {
        this.ppm = ppm;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
