/*
 * Links one task to the next: when a task's execute result equals condition, TaskRunner moves on
 * to the task whose id is nextTaskId.
 */
package com.elranex.eap.task;

public class TaskChain {
    // 下一个任务id
    private int nextTaskId;
    // 任务结果
    private int condition;

    public int getNextTaskId() {
        return nextTaskId;
    }

    public void setNextTaskId(int nextTaskId) {
        this.nextTaskId = nextTaskId;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }
}
