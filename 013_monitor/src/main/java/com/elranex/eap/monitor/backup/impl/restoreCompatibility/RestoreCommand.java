/*
 * Base for per-file-type restore commands: construction calls the subclass's init() before the
 * subclass constructor body runs, and restore receives the data plus optional arguments.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility;

import java.io.IOException;

/**
 * 针对备份文件不同版本的兼容性恢复，恢复方法基类
 */
public abstract class RestoreCommand {
    public RestoreCommand () {
        init();
    }
    /**
     *
     * 模版恢复方法
     * @param toRestore 待恢复的文件对应的数据类型
     */
    public abstract void restore(Object toRestore, Object[] arg) throws IOException;

    protected abstract void init();
}
