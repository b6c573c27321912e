package com.elranex.eap.domain.mesh.document;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Mesh settings of a site.
 * Stored in the shared "setting" collection, one document per site, told apart from the other
 * setting types by its key field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "setting")
public class MeshSetting {
    /** kept apart from the other types in the setting collection by this key */
    private String key = "mesh";
    private boolean meshEnable;
    private boolean autoFailoverEnable;
    /**
     * This is an int, unlike the boolean flags above, so it is stored and compared as a number.
     */
    private int defGatewayEnable;
    private String gateway;
    /**
     * Ties the document to its site; together with key, it picks out this site's mesh entry among
     * the settings.
     */
    private String site;
    /**
     * Boxed, so a stored document without this field loads as null rather than false.
     */
    private Boolean fullSector;
    /**
     * Spring Data fills a null id with a generated one on the first save; if the id is set, save
     * replaces that document.
     */
    @Id
    private String id;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isMeshEnable() {
        return meshEnable;
    }

    public void setMeshEnable(boolean meshEnable) {
        this.meshEnable = meshEnable;
    }

    public boolean isAutoFailoverEnable() {
        return autoFailoverEnable;
    }

    public void setAutoFailoverEnable(boolean autoFailoverEnable) {
        this.autoFailoverEnable = autoFailoverEnable;
    }

    public int getDefGatewayEnable() {
        return defGatewayEnable;
    }

    public void setDefGatewayEnable(int defGatewayEnable) {
        this.defGatewayEnable = defGatewayEnable;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Boolean getFullSector() {
        return fullSector;
    }

    public void setFullSector(Boolean fullSector) {
        this.fullSector = fullSector;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
