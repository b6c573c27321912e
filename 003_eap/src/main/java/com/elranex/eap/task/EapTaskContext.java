package com.elranex.eap.task;

/**
 * The context that the tasks of an EapTaskGroup share: values one task stores for the tasks after it.
 * EapTaskGroup holds a TaskContext, which is one.
 */
public interface EapTaskContext {

    Object getValue(String name);

    void setValue(String name, Object value);
}
