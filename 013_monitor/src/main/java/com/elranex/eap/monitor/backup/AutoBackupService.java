package com.elranex.eap.monitor.backup;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Manages automatically created backup files. Methods taking ControlType and JSONObject report
 * their outcome through OperationResponse. Export writes the file to the servlet response.
 */
public interface AutoBackupService {
    /**
     * 自动备份
     */
    void backup();
    /**
     * 恢复自动备份文件
     * @param type 备份文件类型
     * @param data 备份内容
     * @return
     */
    OperationResponse restoreAutoBackupFile(ControlType type,JSONObject data);

    /**
     * 导出自动备份文件
     * @return
     */
    OperationResponse exportAutoBackupFile(HttpServletResponse response,ControlType type,JSONObject data);

    /**
     * 删除自动备份文件
     * @param type
     * @param data
     * @return
     */
    OperationResponse deleteAutoBackupFile(ControlType type,JSONObject data);

    /**
     * 获取自动备份文件列表
     * @param type
     * @param data
     * @return
     */
    OperationResponse getGridAutoBackupFiles(ControlType type,JSONObject data);

}
