/*
 * Contract for the setting records of each AP. Callers can list pending records, refresh a record
 * by value or type, fetch one by AP MAC and status, set its status, delete it, and initialize an
 * AP's record, including the same-version case.
 */
package com.elranex.eap.monitor.record.service;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.record.SettingRecord;
import com.elranex.eap.domain.record.SettingRecord.SettingStatus;

import java.util.List;

public interface RecordService {

    List<SettingRecord> getPendingRecords();

    SettingRecord refreshRecord(SettingRecord record);

    void deleteRecord(String apMac, boolean initVer);

    void initApRecord(Ap ap);

    void refreshRecord(String apMac, String recordType, Object value);

    void refreshRecord(String apMac, Object value);

    void refreshRecord(String apMac, Object value, List<Ap> includedSgtAps);

    SettingRecord getRecord(String apMac, SettingStatus recordType);

    void setStatus(String apMac, SettingStatus status);

    void initRecordForSameVersion(Ap ap);
    
}
