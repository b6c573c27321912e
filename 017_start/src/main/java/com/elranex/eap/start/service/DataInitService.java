/*
 * Contract for first-start seeding: checks whether seeding is needed, then runs it.
 */
package com.elranex.eap.start.service;

public interface DataInitService {

    boolean needInit();

    int init();
}
