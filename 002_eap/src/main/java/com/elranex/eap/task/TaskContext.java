/*
 * Holds named values that every task of one flow run shares; an unset name reads as null and
 * setting a name again overwrites it.
 */
package com.elranex.eap.task;

import java.util.HashMap;
import java.util.Map;

public class TaskContext {
    public static final String MONGODB_SERVER = "context.mongodb.server";
    private Map<String, Object> attributes = new HashMap<>();

    public Object getAttribute(String name){
        return attributes.get(name);
    }

    public void setAttribute(String name,Object attribute){
        attributes.put(name,attribute);
    }


}
