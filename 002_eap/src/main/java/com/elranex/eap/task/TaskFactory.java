package com.elranex.eap.task;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务工厂
 */
public class TaskFactory {
    /**
     * There is one instance per class name, so setTaskId and addChain on what getTask returns
     * change the same object; a flow takes a new instance per entry from instantiate.
     */
    private static final Map<String, Task> taskCache = new HashMap<>();

    public synchronized static Task getTask(String className) {
        if (!taskCache.containsKey(className)) {
            Task task = instantiate(className);
            if (null != task) {
                taskCache.put(className, task);
                return task;
            }
            return null;
        }
        return taskCache.get(className);
    }

    static Task instantiate(String className) {
        try {
            // If the class is missing or cannot be created, this returns null and the error is
            // swallowed. A class that is not a Task fails the cast with ClassCastException, which
            // is not caught.
            return (Task) Class.forName(className).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // ignore
        }
        return null;
    }
}
