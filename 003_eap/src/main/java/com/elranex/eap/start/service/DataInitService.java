/*
 * Contract for detecting a first launch and loading initial data.
 */
package com.elranex.eap.start.service;

public interface DataInitService {

    boolean isFirstStartUp();

    void initData(String filePath);

    void initData();
}
