package com.elranex.eap.task;

/**
 * One outgoing edge: when the owning task's execute returns condition, the engine runs task
 * nextTaskId. Both default to 0.
 */
public class EapTaskChain {

    /**
     * 下一个task的taskId
     */
    private int nextTaskId;
    /**
     * 下一个任务执行条件，根据该taskId的task返回的int值进行比较
     */
    private int condition;

    /**
     * 获取nextTaskId
     *
     * @return int
     */
    public int getNextTaskId() {
        return this.nextTaskId;
    }

    /**
     * 设置nextTaskId
     *
     * @param nextTaskId 当前任务链的下一个任务ID
     */
    public void setNextTaskId(int nextTaskId) {
        this.nextTaskId = nextTaskId;
    }

    /**
     * 获取condition
     *
     * @return int
     */
    public int getCondition() {
        return this.condition;
    }

    /**
     * 设置condition
     *
     * @param condition 任务链开启的条件
     */
    public void setCondition(int condition) {
        this.condition = condition;
    }
}
