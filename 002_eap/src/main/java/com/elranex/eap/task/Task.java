/*
 * Declares a unit of a task flow: TaskRunner matches the int from execute against each chain's
 * condition to choose the next task. The accessors carry the id, class name and chains that
 * TaskFlow sets.
 */
package com.elranex.eap.task;

import java.util.List;

/**
 * 任务抽象接口
 */
public interface Task {

    /**
     * 任务结果值 - 中断后续流程
     */
    int RESULT_STOP = 0x00;

    /**
     * 任务结果值 - 继续执行
     */
    int RESULT_CONTINUE = 0x1;

    /**
     * 执行任务, 返回的结果值用于选择下一个任务
     */
    int execute(TaskContext context);

    public int getTaskId();
    public void setTaskId(int taskId);

    public String getTaskClassName();
    public void setTaskClassName(String taskClassName);

    public List<TaskChain> getChains();
    public void setChains(List<TaskChain> chains);
    public void addChain(TaskChain chain);
}
