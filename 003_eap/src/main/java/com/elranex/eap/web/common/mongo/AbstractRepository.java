/*
 * Generic base for MongoDB data-access classes. A subclass fixes the type argument, the
 * constructor reads it by reflection into entityClass, and the query methods pass entityClass to
 * the MongoTemplate to choose the mapped type and collection. The template is injected or set
 * through the setter and must be present before any method runs. The remove methods load matching
 * documents and delete them one by one.
 */
package com.elranex.eap.web.common.mongo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public abstract class AbstractRepository<T> implements Repository<T> {
    @Autowired
    protected MongoTemplate mongoTemplate;
    protected Class<T> entityClass;

    public AbstractRepository() {
        super();
        // getClass() returns the runtime subclass, so for DemoDao this yields Demo.
        entityClass = getEntityClass();
    }

    public void add(T user) {
        mongoTemplate.insert(user);
    }
    
    public T get(String id) {
    	 return getMongoTemplate().findById(id, entityClass);
    }

    public List<T> findAll() {
        return getMongoTemplate().find(new Query(), entityClass);
    }

    public void findAndModify(String id){
        // Matches the first document whose id equals the argument; the Update carries no
        // operations.
        this.getMongoTemplate().updateFirst(new Query(Criteria.where("id").is(id)), new Update(), entityClass);
    }
    
    @Override
    public List<T> findByRegex(String column, String regex) {
        // The caller's string is used as a regular expression, compiled case-insensitive and
        // unanchored, so "ab" matches "xABy"; an invalid pattern throws PatternSyntaxException
        // before any query is sent.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);  
        Criteria criteria = new Criteria(column).regex(pattern);  
        Query query = new Query(criteria);    
        return this.getMongoTemplate().find(query, entityClass);
    }
    
    @Override
    public void removeAll() {
        // Loads the whole collection into memory and removes each document separately; on an empty
        // collection nothing is removed.
        List<T> list = this.findAll();
        if (list != null) {
            for (Object object : list) {
                this.getMongoTemplate().remove(object);
            }
        }
    }
    
    @Override
    public void removeOne(String id) {
        
        // in() with one value matches the same documents as is(id); findOne acts as an existence
        // check before the full find.
        Criteria criteria = Criteria.where("id").in(id);
        if (criteria != null) {
            Query query = new Query(criteria);
            if (query != null) {
                 Object object = this.getMongoTemplate().findOne(query, entityClass);
                
                if (object != null) {
                    List<T> list = this.getMongoTemplate().find(query, entityClass);
                    for (T entity : list) {
                        this.getMongoTemplate().remove(entity);
                    }
                }
            }
        }
    }
    
    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }
    
    public void setMongoTemplate(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    protected Class<T> getEntityClass() {
        // Only a parameterized direct superclass gives a type argument; a raw subclass, or one
        // with an unresolved type variable, leaves entityClass null or not a real Class.
        Type type = getClass().getGenericSuperclass();
        Class<T> entityClass = null;
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            entityClass = (Class<T>) types[0];
        }
        return entityClass;
    }
}
