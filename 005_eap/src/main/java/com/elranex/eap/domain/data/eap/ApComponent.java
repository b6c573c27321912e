/*
 * Persistent MongoDB record, stored in the apComponent collection, that pairs a mac and a version
 * with two string-to-integer maps; it has only plain getters and setters.
 */
package com.elranex.eap.domain.data.eap;

import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "apComponent")
public class ApComponent {
    @Id
    private String id;

    /**
     * Declares an index on mac so that queries filtering by it need not scan the whole collection.
     */
    @Indexed
    private String mac;

    private String version;

    private Map<String, Integer> reportComponents;

    private Map<String, Integer> realComponents;

    public String getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public Map<String, Integer> getReportComponents() {
        return reportComponents;
    }

    public Map<String, Integer> getRealComponents() {
        return realComponents;
    }

    public String getVersion() {
        return version;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Stores the caller's map reference directly, so later changes to that map show through this
     * object; setRealComponents behaves the same way.
     */
    public void setReportComponents(Map<String, Integer> reportComponents) {
        this.reportComponents = reportComponents;
    }

    public void setRealComponents(Map<String, Integer> realComponents) {
        this.realComponents = realComponents;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
