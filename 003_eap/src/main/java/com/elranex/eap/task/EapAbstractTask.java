/*
 * Base for tasks run by EapTaskEngine, holding the task id, a class name and the outgoing chains
 * that choose the next task from the value execute returns; subclasses supply execute.
 */
package com.elranex.eap.task;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description Eap任务抽象类
 */
public abstract class EapAbstractTask implements EapTask {

    protected int taskId;
    protected String taskClassName;
    /**
     * Starts as an empty list, so addTaskChain works without a prior setTaskChains. setTaskChains
     * keeps the given list itself, so later additions also change the caller's list, and a null
     * list makes addTaskChain throw.
     */
    protected List<EapTaskChain> taskChains = new ArrayList<>();

    /**
     * 获取taskId
     *
     * @return int
     */
    @Override
    public int getTaskId() {
        return this.taskId;
    }

    /**
     * 设置taskId
     *
     * @param taskId 任务Id
     */
    @Override
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * 获取taskClassName
     *
     * @return String
     */
    @Override
    public String getTaskClassName() {
        return this.taskClassName;
    }

    /**
     * 设置taskClassName
     *
     * @param taskClassName 任务类名
     */
    @Override
    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    /**
     * 获取taskChains
     *
     * @return List<EapTaskChain>
     */
    @Override
    public List<EapTaskChain> getTaskChains() {
        return this.taskChains;
    }

    /**
     * 设置taskChains
     *
     * @param taskChains 下一任务链列表
     */
    @Override
    public void setTaskChains(List<EapTaskChain> taskChains) {
        this.taskChains = taskChains;
    }

    /**
     * 添加taskChain
     *
     * @param taskChain 任务链
     */
    @Override
    public void addTaskChain(EapTaskChain taskChain) {
        this.taskChains.add(taskChain);
    }
}
