/*
 * Runs a task group as a chain: starting from the group's start task, it executes each task with
 * the group's one shared context and follows the first chain whose condition equals the returned
 * value. A run ends when no chain matches or the next task cannot be found. The method is static
 * and synchronized, so only one group runs at a time.
 */
package com.elranex.eap.task;

import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * @Description eap 任务处理引擎
 */
public class EapTaskEngine {

    /**
     * 执行task
     *
     * @param taskGroup 任务组
     */
    public static synchronized void runTasks(EapTaskGroup taskGroup) {
        int startTaskId = taskGroup.getStartTaskId();
        EapTask task = taskGroup.getTaskByTaskId(startTaskId);
        TaskContext taskContext = taskGroup.getTaskContext();
        int condition;
        // Chains that lead back to an earlier task keep this loop going until some task returns a
        // value that no chain matches.
        while (null != task) {
            // 执行任务
            condition = task.execute(taskContext);
            // 根据条件查找需要执行的下一个task
            task = getNextTask(taskGroup, task.getTaskChains(), condition);
        }
    }

    /**
     * 根据条件，查找下一个需要执行的任务
     *
     * @param taskStore  任务组
     * @param taskChains 任务链
     * @param condition  下一个任务执行条件，根据该taskId的task返回的int值进行比较
     * @return EapTask
     */
    private static EapTask getNextTask(EapTaskGroup taskStore, List<EapTaskChain> taskChains, int condition) {
        if (CollectionUtils.isEmpty(taskChains)) {
            return null;
        }
        for (EapTaskChain taskChain : taskChains) {
            if (taskChain.getCondition() == condition) {
                // The first matching chain wins; later chains with the same condition are ignored.
                // Example: returning 0 with chains (0 to task 2, 1 to task 3) runs task 2 next.
                return taskStore.getTaskByTaskId(taskChain.getNextTaskId());
            }
        }
        return null;
    }
}
