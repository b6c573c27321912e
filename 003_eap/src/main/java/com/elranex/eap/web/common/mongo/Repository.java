/*
 * Declares the generic, string-id data-access operations that AbstractRepository implements over
 * MongoDB.
 */
package com.elranex.eap.web.common.mongo;

import java.util.List;

public interface Repository<T> {
    
	public void add(T t);
	
    public T get(String id);
    
    public List<T> findAll();
    
    public void findAndModify(String id);
    
    public List<T> findByRegex(String column, String regex);
    
    public void removeOne(String id);
    
    public void removeAll();
}
