package com.elranex.eap.monitor.backup;

import com.fasterxml.jackson.core.JsonGenerator;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 普通备份
 */
public interface IBackupService {

    /**
     * 备份配置
     * @param data
     * @return
     */
    OperationResponse backup(HttpServletResponse response,ControlType type,JSONObject data);

    /**
     * 备份配置和数据
     * @param out
     * @return
     */
    OperationResponse backup(OutputStream out, int oi, long startTime, int flag);

    /**
     * 备份主要数据
     * @param gen
     * @param siteId
     * @throws IOException
     */
    void backupMainInfo(JsonGenerator gen, String siteId) throws IOException;

    /**
     * 备份站点配置数据
     * @param gen
     * @param siteId
     * @throws IOException
     */
    void backupSiteSetting(JsonGenerator gen, String siteId) throws IOException;

    /**
     * 备份本地用户数据
     * @param gen
     * @param siteId
     * @throws IOException
     */
    void backupLocalUser(JsonGenerator gen, String siteId) throws IOException;

    /**
     * 备份会员数据
     * @param gen
     * @param siteId
     * @throws IOException
     */
    void backupVoucher(JsonGenerator gen, String siteId) throws IOException;

}
