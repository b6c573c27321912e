package com.elranex.eap.task;

import java.util.List;

/**
 * @Description eap任务接口
 */
public interface EapTask {

    /**
     * 执行task
     *
     * @param taskContext 任务上下文
     * @return int
     */
    int execute(TaskContext taskContext);

    /**
     * 获取taskId
     *
     * @return int
     */
    int getTaskId();

    /**
     * 设置taskId
     *
     * @param taskId 任务Id
     */
    void setTaskId(int taskId);

    /**
     * 获取taskClassName
     *
     * @return String
     */
    String getTaskClassName();

    /**
     * 设置taskClassName
     *
     * @param taskClassName 任务类名
     */
    void setTaskClassName(String taskClassName);

    /**
     * 获取taskChains
     *
     * @return List<EapTaskChain>
     */
    List<EapTaskChain> getTaskChains();

    /**
     * 设置taskChains
     *
     * @param taskChains 下一任务链列表
     */
    void setTaskChains(List<EapTaskChain> taskChains);

    /**
     * 添加taskChain
     *
     * @param taskChain 任务链
     */
    void addTaskChain(EapTaskChain taskChain);
}
