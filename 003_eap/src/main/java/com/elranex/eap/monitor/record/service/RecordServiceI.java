/*
 * Declares the operations on per-AP setting records: listing pending records, finding one by AP
 * and status, changing a record's status, deleting, creating an AP's initial record, and several
 * refreshRecord overloads that differ in how the target APs are chosen. SendRecordJob uses
 * getRecord with PENDING and then setStatus to SENDING.
 */
package com.elranex.eap.monitor.record.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.CommonCloneable;
import com.elranex.eap.domain.record.SettingRecord;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;

public interface RecordServiceI {

    public List<SettingRecord> getPendingRecords();
    
    public SettingRecord refreshRecord(SettingRecord sr);
    
    public void deleteRecord(String recordId,boolean removeConfigSetting);

    public void initApRecord(Ap ap);

    public void refreshRecord(String apMac,String serviceName,Object content);

    public void refreshRecord(String apMac,Object content);

	public void refreshRecord(String apMac, Object content, List<Ap> adoptedAps);

    /**
     * Refreshes the setting in the records of the APs the query selects, each AP with its own copy
     * of the content.
     */
    public void refreshRecord(String settingTarget, CommonCloneable content, Query query);

    /**
     * SendRecordJob calls this with PENDING to find the record it should send.
     */
    public SettingRecord getRecord(String apMac, SettingRecord.SettingStatus setting);

    public void setStatus(String recordId, SettingRecord.SettingStatus status);
    
}
