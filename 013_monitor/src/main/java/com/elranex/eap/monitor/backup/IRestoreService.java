package com.elranex.eap.monitor.backup;

import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 普通恢复
 */
public interface IRestoreService {

    /**
     * 预还原配置
     * @param controlType
     * @param data
     * @return
     */
    OperationResponse prepareRestore(ControlType controlType,JSONObject data);

    /**
     * 还原配置
     * @param request
     * @param response
     * @param controlType
     * @param data
     * @return
     */
    OperationResponse restore(HttpServletRequest request, HttpServletResponse response,ControlType controlType,JSONObject data) throws Exception;
    /**
     * 还原方法
     * @param in
     * @return
     */
    OperationResponse restore(InputStream in);

    /**
     * 还原方法
     * @param path
     * @return
     */
    OperationResponse restore(String path);

    /**
     * 清除所有配置
     */
    void clearConfigAndData();

    /**
     * 重新刷新会话
     * @param siteId
     */
    void refreshSession(String siteId);

}
