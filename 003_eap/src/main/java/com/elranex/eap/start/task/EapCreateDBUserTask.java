/*
 * Adds the configured database user once mongod is up: it polls the mongod port, then builds an
 * add-user command line from mongodb.properties and passes it to SystemUtil with credentials read
 * from system properties. Returns 1 on success and 0 if the command raises an IOException.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

public class EapCreateDBUserTask extends EapAbstractTask {

    @Override
    public int execute(TaskContext taskContext) {

        // Wait briefly for mongod to occupy its port before adding the user
        int sleepCount = 10;
        int sleepTime = 200;
        int count = 0;
        // With 10 tries of 200 ms the wait lasts at most about 2 seconds; if the port is still
        // free after that, the add-user step runs anyway.
        while (!alreadyRunning() && count < sleepCount) {
            try {
                // An interrupt is swallowed and count is not advanced, so that try is repeated.
                Thread.sleep(sleepTime);
                count++;
            } catch (InterruptedException e) {
            }
        }

        Configuration conf = ConfigurationLoader
                .load("mongodb.properties");
        String username = System.getProperty("eap.mongo.username");
        String password = System.getProperty("eap.mongo.password");
        // The command is the executable, database and extra arguments joined by single spaces.
        String addUserCommand = conf.getProperty("eap.mongo.exe") + " "
                + conf.getProperty("eap.mongo.database") + " "
                + conf.getProperty("eap.mongo.args");
        try {
            SystemUtil.addUser(addUserCommand, username, password);
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }
    
    /**
     * An IOException while probing the port counts as not running, so the wait loop keeps polling.
     */
    private boolean alreadyRunning() {
        boolean isRunning = false;
        try{
            isRunning = SystemUtil.portOccupied(getMongoDPort());
        } catch(IOException e) {
            isRunning = false;
        }
        return isRunning;
    }
    
    /**
     * Reloads mongodb.properties on each call, so each poll reads the port afresh.
     */
    private String getMongoDPort() {
        Configuration conf = ConfigurationLoader
                .load("mongodb.properties");
        return conf.getProperty("eap.mongod.port");
    }

}
