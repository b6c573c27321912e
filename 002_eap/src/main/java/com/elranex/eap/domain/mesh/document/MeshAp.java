/*
 * Maps a mesh access point as its own MongoDB document type carrying the Ap fields, and
 * convertFromAp builds one from an existing Ap by copying its properties one setter at a time.
 */
package com.elranex.eap.domain.mesh.document;

import com.elranex.eap.domain.eap.Ap;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Without an explicit collection name, Spring Data derives the collection from the class name.
 */
@Document
public class MeshAp extends Ap {
    
    /**
     * No-argument constructor, used by convertFromAp and by the mapping layer when it reads
     * documents.
     */
    public MeshAp() {
        
    }
    
    /**
     * Returns null for a null input, otherwise a new MeshAp whose listed properties are read from
     * ap through its getters. Any Ap property not set below keeps the default of a fresh MeshAp,
     * so a property added to Ap is not carried over until a matching setter call is added here.
     */
    public static MeshAp convertFromAp(Ap ap) {
        if(ap == null) {
            return null;
        }
        MeshAp meshAp = new MeshAp();
        
        // The id is copied too, so saving the result reuses the source Ap's identifier.
        meshAp.setId(ap.getId());
        meshAp.setName(ap.getName());
        meshAp.setMac(ap.getMac());
        meshAp.setSite(ap.getSite());
        meshAp.setLongIp(ap.getLongIp());
        meshAp.setStatus(ap.getStatus());
        meshAp.setModel(ap.getModel());
        meshAp.setModelVersion(ap.getModelVersion());
        meshAp.setVersion(ap.getVersion());
        meshAp.setClientNum(ap.getClientNum());
        meshAp.setClientNum2g(ap.getClientNum2g());
        meshAp.setClientNum5g(ap.getClientNum5g());
        meshAp.setDownload(ap.getDownload());
        meshAp.setUpload(ap.getUpload());
        meshAp.setWlan2g(ap.getWlan2g());
        meshAp.setWlan5g(ap.getWlan5g());
        meshAp.setTx(ap.getTx());
        meshAp.setRx(ap.getRx());
        meshAp.setTx2g(ap.getTx2g());
        meshAp.setTx5g(ap.getTx5g());
        meshAp.setRadio2gConfig(ap.getRadio2gConfig());
        meshAp.setRadio5gConfig(ap.getRadio5gConfig());
        meshAp.setNeedUpgrade(ap.getNeedUpgrade());
        meshAp.setIp(ap.getIp());
        meshAp.setRealtimeStatus(ap.getRealtimeStatus());
        meshAp.setAdopted(ap.isAdopted());
        meshAp.setDeviceMisc(ap.getDeviceMisc());
        meshAp.setRadio(ap.getRadio());
        meshAp.setRadio5g(ap.getRadio5g());
        meshAp.setLocation(ap.getLocation());
        meshAp.setAdoptStatus(ap.getAdoptStatus());
        meshAp.setWp2g(ap.getWp2g());
        meshAp.setWp5g(ap.getWp5g());
        meshAp.setHop(ap.getHop());
        meshAp.setUplink(ap.getUplink());
        meshAp.setDownlink(ap.getDownlink());
        meshAp.setChannel5G(ap.getChannel5G());
        meshAp.setWirelessLinked(ap.getWirelessLinked());
        meshAp.setManagedMark(ap.getManagedMark());
        
        return meshAp;
    }
    
}
