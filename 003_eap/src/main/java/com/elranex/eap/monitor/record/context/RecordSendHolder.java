package com.elranex.eap.monitor.record.context;

import java.util.concurrent.ConcurrentHashMap;

public class RecordSendHolder {
    private static ConcurrentHashMap<String,Boolean> sendConfigMap=new ConcurrentHashMap<>();

    public static void noRecord(String apMac){
        sendConfigMap.put(apMac,false);
    }

    public static void hasRecord(String apMac){
        sendConfigMap.put(apMac,true);
    }

    /**
     * A MAC never registered through noRecord or hasRecord reads as false, so nothing is sent for
     * it.
     */
    public static boolean needSend(String apMac){
        Boolean status = sendConfigMap.get(apMac);
        if(status==null) return false;
        return status;
    }
}
