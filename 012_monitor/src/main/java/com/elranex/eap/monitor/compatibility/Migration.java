/*
 * Tasks have one entry point, execute, with no arguments or result.
 */
package com.elranex.eap.monitor.compatibility;

/**
 * 这是一个约定
 * 指定了表版本迁移类需要实现的接口
 */
public interface Migration {
    void execute();
}
