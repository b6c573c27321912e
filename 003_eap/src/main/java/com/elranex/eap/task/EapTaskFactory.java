/*
 * Turns a fully qualified class name into an EapTask by reflection: getEapTask keeps one shared
 * instance per name, while newTask builds a fresh one on every call.
 */
package com.elranex.eap.task;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description eap任务工厂
 */
public class EapTaskFactory {

    /**
     * Keyed by class name. Only successful creations are stored, so a name that failed is tried
     * again on the next call.
     */
    private static final Map<String, EapTask> tasks = new HashMap<>();

    /**
     * 根据taskClassName获取task实例
     *
     * @param className 完整类名
     * @return EapTask
     */
    public static synchronized EapTask getEapTask(String className) {
        if (!tasks.containsKey(className)) {
            EapTask task = newTask(className);
            if (null != task) {
                tasks.put(className, task);
                return task;
            } else {
                return null;
            }
        }
        return tasks.get(className);
    }

    /**
     * 根据taskClassName通过反射的方式, 新建一个task
     *
     * @param className 完整类名
     * @return EapTask
     */
    static EapTask newTask(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // Needs an accessible no-argument constructor; each caught failure makes this method
            // return null.
            return (EapTask) clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        }
        return null;
    }
}
