/*
 * Base for compatibility commands: stores the operation type, then calls the subclass init from
 * the constructor, before any subclass field initializers have run.
 */
package com.elranex.eap.monitor.compatibility;

public abstract class AbstractDbCompatible implements CompatibleCommand {

    private OperationType operationType;

    public AbstractDbCompatible(OperationType operationType) {
        this.operationType = operationType;
        init();
    }

    /**
     * 初始化数据
     */
    protected abstract void init();

    public OperationType getOperationType() {
        return operationType;
    }
}
