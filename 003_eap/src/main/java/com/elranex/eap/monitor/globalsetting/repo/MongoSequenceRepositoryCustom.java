package com.elranex.eap.monitor.globalsetting.repo;

/**
 * Hands out increasing numbers per collection name.
 */
public interface MongoSequenceRepositoryCustom {

    /**
     * Increments the counter of this key and returns its new value; a new key starts at 1.
     */
    Integer getSequenceStartNumber(String key);
}
