/*
 * Waits for MongoDB to be up on its configured port. It then creates the database user named by
 * system properties, by running a mongo command built from mongodb.properties. Returns 1 on
 * success and 0 if that command throws IOException.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.task.TaskContext;

import java.io.IOException;

public class EapCreateDBUserTask extends com.elranex.eap.task.AbstractTask {

    @Override
    public int execute(TaskContext taskContext) {
        int waitTimes = 10;
        int waitTime = 200;
        int i = 0;
        // Polls up to 10 times at 200 ms each, so the wait is capped near 2 seconds. After that,
        // user creation is attempted whether or not the port is taken.
        while (true) {
            if (isMongoDbRunning()) {
                break;
            }
            if (i >= waitTimes) {
                break;
            }
            try {
                Thread.sleep(waitTime);
                i++;
            } catch (InterruptedException ignore) {
            }
        }
        Configuration config = ConfigurationLoader.load("mongodb.properties");
        String username = System.getProperty("eap.mongo.username");
        String password = System.getProperty("eap.mongo.password");
        // The command line joins the executable, the database and the extra arguments with single
        // spaces.
        String js = config.getProperty("eap.mongo.exe") + " " + config.getProperty("eap.mongo.database") + " " + config.getProperty("eap.mongo.args");
        try {
            com.elranex.eap.util.system.SystemUtil.addUser(js, username, password);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private boolean isMongoDbRunning() {
        try {
            // A busy mongod port is read as the database being up; a failed check counts as not
            // running.
            return com.elranex.eap.util.system.SystemUtil.portOccupied(getMongodPort());
        } catch (IOException e) {
            return false;
        }
    }

    private String getMongodPort() {
        Configuration config = ConfigurationLoader.load("mongodb.properties");
        return config.getProperty("eap.mongod.port");
    }
}
