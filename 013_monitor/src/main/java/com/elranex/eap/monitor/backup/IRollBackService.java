/*
 * Declares backing up all information to memory, restoring it, and clearing that memory.
 */
package com.elranex.eap.monitor.backup;

public interface IRollBackService {

    /**
     * 备份全部信息到内存
     */
    void backup();

    /**
     * 恢复全部信息
     */
    void restore();

    /**
     * 清空内存
     */
    void emptyCollection();
}
