package com.elranex.eap.domain.message;

/**
 * 超时类型
 */
public enum TimeoutType {
    
    /**
     * Each value names the stage in which the timeout happened.
     */
    PENDING_TIMEOUT, //待引导时的超时
    ADOPT_TIMEOUT,   //待管理时的超时
    CONNECTED_TIMEOUT,//连接后的超时
    IPCHANGE_TIMEOUT; //ip变更超时
}
