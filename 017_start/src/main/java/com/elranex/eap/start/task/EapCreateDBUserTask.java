/*
 * Creates the MongoDB user once mongod is up. It polls the mongod port up to 10 times, 200 ms
 * apart, about 2 seconds at most, and then proceeds whether or not the port became busy. The user
 * name and password come from system properties. The shell command is the configured executable,
 * database and arguments joined by spaces. It returns 1 on success and 0 if adding the user throws
 * an I/O error.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

public class EapCreateDBUserTask extends AbstractTask {
    @Override
    public int execute(TaskContext context) {
        int maxRetry = 10;
        int retry = 0;
        int delay = 200;
        // wait until mongod is listening on its port
        while(!isMongodRunning() && retry < maxRetry) {
            try {
                // If the sleep is interrupted, retry is not incremented, so the interrupted
                // attempt does not count toward the limit and the loop keeps waiting.
                Thread.sleep(delay);
                retry++;
            } catch (InterruptedException ignored) {
            }
        }

        Configuration configuration = ConfigurationLoader.load("mongodb.properties");
        String username = System.getProperty("eap.mongo.username");
        String password = System.getProperty("eap.mongo.password");
        String shell = configuration.getProperty("eap.mongo.exe") + " " +
                configuration.getProperty("eap.mongo.database") + " " + configuration.getProperty("eap.mongo.args");

        try {
            SystemUtil.addUser(shell, username, password);
        } catch (IOException e) {
            return 0;
        }

        return 1;
    }

    /**
     * Any I/O error while probing counts as mongod not running.
     */
    private boolean isMongodRunning() {
        try {
            return SystemUtil.portOccupied(getMongodPort());
        } catch (IOException e) {
            return false;
        }
    }

    private String getMongodPort() {
        return ConfigurationLoader.load("mongodb.properties").getProperty("eap.mongod.port");
    }
}
