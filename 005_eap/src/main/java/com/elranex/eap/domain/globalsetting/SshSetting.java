/*
 * Holds one site's SSH access settings (port, on/off flag and layer-3 access) as a document in the
 * shared "setting" collection, where the key value "ssh" distinguishes it from other setting
 * types.
 */
package com.elranex.eap.domain.globalsetting;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "setting")
public class SshSetting {

    @Id
    private String id;

    /**
     * The defaults give a new instance port 0 and SSH disabled; layer3Access has no default and
     * stays null until set.
     */
    private Integer sshserverPort = 0;

    private Boolean sshenable = false;

    private Boolean layer3Access;

    @Indexed
    private String site;

    /**
     * Defaults to "ssh"; unlike site, it is not indexed.
     */
    private String key = "ssh";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSshserverPort() {
        return sshserverPort;
    }

    public void setSshserverPort(Integer sshserverPort) {
        this.sshserverPort = sshserverPort;
    }

    public Boolean getSshenable() {
        return sshenable;
    }

    public void setSshenable(Boolean sshenable) {
        this.sshenable = sshenable;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getLayer3Access() {
        return layer3Access;
    }

    public void setLayer3Access(Boolean layer3Access) {
        this.layer3Access = layer3Access;
    }

    @Override
    public String toString() {
        return "SshSetting[" +
            "id='" + id + '\'' +
            ", sshserverPort=" + sshserverPort +
            ", sshenable=" + sshenable +
            ", site='" + site + '\'' +
            ", key='" + key + '\'' +
            ", layer3Access='" + layer3Access + '\'' +
            ']';
    }
}
