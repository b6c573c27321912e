/*
 * Holds per-site roaming options in the "setting" collection. The key field starts as "roaming",
 * so documents saved from new instances carry that value unless setKey changes it.
 */
package com.elranex.eap.domain.roaming.document;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document (collection = "setting")
public class RoamingSetting {

    @Id
    private String id;
    // Indexed so the document for one site can be looked up directly.
    @Indexed
    private String site;
    // Boxed Integers, so an option absent from a stored document reads back as null rather than 0.
    private Integer fastRoaming;
    private Integer dualBand11kReport;
    private Integer forceDisassociation;
    private String key ="roaming";
    
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSite() {
		return site;
	}
	public void setSite(String site) {
		this.site = site;
	}
	public Integer getFastRoaming() {
		return fastRoaming;
	}
	public void setFastRoaming(Integer fastRoaming) {
		this.fastRoaming = fastRoaming;
	}
	public Integer getDualBand11kReport() {
		return dualBand11kReport;
	}
	public void setDualBand11kReport(Integer dualBand11kReport) {
		this.dualBand11kReport = dualBand11kReport;
	}
	public Integer getForceDisassociation() {
		return forceDisassociation;
	}
	public void setForceDisassociation(Integer forceDisassociation) {
		this.forceDisassociation = forceDisassociation;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
    

}
