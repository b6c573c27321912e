/*
 * Extends Client with a signal level and a device type for display, both filled by
 * convertFromClient from an existing Client.
 */
package com.elranex.eap.monitor.monitor.model;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.util.CommonUtils;

import org.springframework.beans.BeanUtils;

public class ClientModel extends Client {
    private int signalLevel;
    private String clientType = "unknown";

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public static ClientModel convertFromClient(Client client) {
        if (client == null) {
            return null;
        }
        ClientModel clientModel = new ClientModel();
        // Matching bean properties are copied, so the model starts with all of the client's
        // fields.
        BeanUtils.copyProperties(client, clientModel);
        // 设置signalLevel
        int level = clientModel.getSnr() == null ? 0 : CommonUtils.toLevelIndex(clientModel.getSnr());
        clientModel.setSignalLevel(level);
        //根据名称，设置类型
        String type = CommonUtils.detectDeviceType(client.getName());
        clientModel.setClientType(type);
        return clientModel;
    }
}
