/*
 * Keeps a static map from task id to its ScheduledFuture so a task can be checked or cancelled by
 * id.
 */
package com.elranex.eap.monitor.task.registry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * 任务注册器
 */
public class TaskRegistry {
  private static ConcurrentHashMap<String, ScheduledFuture> futures = new ConcurrentHashMap<String, ScheduledFuture>();
  
  /**
   * A second register for the same id replaces the stored future without cancelling the earlier
   * one.
   */
  public static void register(String taskId, ScheduledFuture future){
    futures.put(taskId, future);
  }
  
  public static void cancel(String taskId){
    ScheduledFuture future = futures.get(taskId);
    if(future != null){
      // cancel(true) interrupts the task if it is running. The entry is removed even when no
      // future was stored.
      future.cancel(true);
    }
    futures.remove(taskId);
  }
  
  public static boolean isRegistered(String taskId){
    return futures.get(taskId) != null;
  }

}
