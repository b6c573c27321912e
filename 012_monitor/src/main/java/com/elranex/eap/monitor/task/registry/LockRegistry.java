/*
 * Hands out one shared monitor object per task id and creates it the first time that id is asked
 * for.
 */
package com.elranex.eap.monitor.task.registry;

import java.util.concurrent.ConcurrentHashMap;

public class LockRegistry {
  private static ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();
  
  /**
   * The method is synchronized, so two first calls for the same id still get the same object.
   */
  public synchronized static Object lockFor(String taskId){
    if(locks.get(taskId) == null){
      locks.put(taskId, new Object());      
    }
    return locks.get(taskId);
  }

}
