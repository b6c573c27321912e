/*
 * Supplies the bookkeeping part of Task (id, class name and outgoing chains) and leaves execute to
 * subclasses. TaskFlow fills these fields while parsing, and TaskRunner reads the chains after
 * each execute to pick the next task.
 */
package com.elranex.eap.task;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTask implements Task {

    protected int taskId;

    protected String taskClassName;

    /**
     * Starts as an empty list so addChain works without setChains; setChains swaps in the caller's
     * list, and getChains hands out this same list.
     */
    protected List<TaskChain> chains = new ArrayList<>();

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getTaskClassName() {
        return taskClassName;
    }

    @Override
    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    @Override
    public List<TaskChain> getChains() {
        return chains;
    }

    @Override
    public void setChains(List<TaskChain> chains) {
        this.chains = chains;
    }

    @Override
    public void addChain(TaskChain chain) {
        chains.add(chain);
    }
}
