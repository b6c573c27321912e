/*
 * Runs a TaskFlow from its first task, passing the flow's shared context to each task. The task's
 * result is matched against its chains in order, and the first match's nextTaskId gives the next
 * task. The run stops when no chain matches, when a task has no chains, or when the target id is
 * unknown.
 */
package com.elranex.eap.task;

import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * 任务执行器
 */
public class TaskRunner {
    /**
     * Synchronized on the class, so only one flow runs at a time in the process.
     */
    public static synchronized void run(TaskFlow taskFlow) {
        Task task = taskFlow.getTask(taskFlow.getFirstTaskId());
        TaskContext context = taskFlow.getContext();

        int result;
        while(null != task) {
            result = task.execute(context);
            // For example, a result of 1 with chains {0→3, 1→2} moves on to task 2.
            task = findNextTask(taskFlow,task.getChains(),result);
        }
    }

    private static Task findNextTask(TaskFlow taskFlow, List<TaskChain> chains, int result) {
        if (CollectionUtils.isEmpty(chains)) {
            return null;
        }

        for (TaskChain taskChain : chains) {
            if (taskChain.getCondition() == result) {
                return taskFlow.getTask(taskChain.getNextTaskId());
            }
        }
        return null;
    }
}
