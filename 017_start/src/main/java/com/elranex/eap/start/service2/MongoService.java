/*
 * Runs a local mongod process as a managed service, with commands built from mongodb.properties.
 * init builds the start and repair commands for the current OS and reads the port, database path,
 * check count and pid file path. onStart clears the old lock file, launches mongod and polls the
 * port until it opens, then records the process id from the pid file. That pid drives isRunning
 * and onStop, and onStop falls back on the port when no pid was read. repair reuses the lock-file
 * removal and runs the repair command to completion.
 */
package com.elranex.eap.start.service2;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.util.LaunchInfoReporter;
import org.apache.commons.lang.StringUtils;
import com.elranex.eap.util.system.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mongo service.
 * 
 */
public class MongoService extends AbstractService {

    private static final Logger LOGGER3 = LoggerFactory.getLogger(MongoService.class);
    private String port;
    private String startCommand;
    private String dbPath;
    private int startCheckTimes;
    private String repairCommand;
    private static final String SPACE = " ";
    private String pid;
    private String pidFilePath;

    @Override
    protected void init() {
        Configuration config = ConfigurationLoader.load("mongodb.properties");
        this.port = config.getProperty("eap.mongod.port");
        this.dbPath = config.getProperty("eap.mongod.db");
        // Number of port checks made after launch, 500 ms apart, e.g. 20 allows about 10 seconds.
        this.startCheckTimes = Integer.valueOf(config.getProperty("eap.mongod.started.check.times"));

        String mongodArgs = config.getProperty("eap.mongod.args");

        String repairCommand = config.getProperty("eap.mongod.repair.command");

        // On Windows the mongod path and the arguments are joined with one space. Elsewhere a
        // journal flag is appended to both commands first, e.g. args A with linux.mongod.nojournal
        // true give the Linux mongod path, A and --nojournal, joined by spaces.
        if (SystemUtil.isWindowsOS()) {
            this.startCommand = config.getProperty("eap.win.mongod") + MongoService.SPACE
                    + mongodArgs;
            this.repairCommand = config.getProperty("eap.win.mongod") + MongoService.SPACE
                    + repairCommand;
        } else {
            boolean linuxMongodNoJournal = config.getBoolProperty("linux.mongod.nojournal");

            boolean nojournal = linuxMongodNoJournal;

            String startCommand;

            String repairCommand2;

            if (nojournal) {
                startCommand = mongodArgs + MongoService.SPACE + "--nojournal";
                repairCommand2 = repairCommand + MongoService.SPACE + "--nojournal";
            } else {
                startCommand = mongodArgs + MongoService.SPACE + "--journal";
                repairCommand2 = repairCommand + MongoService.SPACE + "--journal";
            }
            this.startCommand = config.getProperty("eap.linux.mongod") + MongoService.SPACE
                    + startCommand;
            this.repairCommand = config.getProperty("eap.linux.mongod") + MongoService.SPACE
                    + repairCommand2;
        }

        MongoService.LOGGER3.debug("mongodPath: {}", this.startCommand);
        MongoService.LOGGER3.debug("repairCommand: {}", this.repairCommand);
        this.pidFilePath = config.getProperty("eap.mongod.pid.path");
    }

    /**
     * Checks the mongod port until verifyPortsAvailable reports it available.
     */
    @Override
    protected void checkPorts() {
        // Check whether port is occupied or not.
        while (this.verifyPortsAvailable(this.port) != 1) {
            this.verifyPortsAvailable(this.port);
        }
    }

    @Override
    public void onStart() {
        // If the old lock file cannot be removed, startup fails with an error.
        if (!this.removeLockFile()) {
            LaunchInfoReporter.report(InfoType.ERROR, "Fail to start mongo DB server");
            throw new StartupException("Fail to start mongo DB server");
        }
        // Starts up mongo.
        if (MongoService.LOGGER3.isDebugEnabled()) {
            MongoService.LOGGER3.debug("execute command: {}", this.startCommand);
        }
        try {
            // Linux uses executeBySh and other systems use execute; a launch IOException fails the
            // start at once.
            if (SystemUtil.isLinuxOS()) {
                SystemUtil.executeBySh(this.startCommand);

            } else {

                SystemUtil.execute(this.startCommand);
            }

        } catch (IOException e) {
            MongoService.LOGGER3.error("fail to start up mongodb server .", e);

            throw new StartupException(e);
        }

        // Detect mongo whether has started.
        boolean started = false;
        int tryTimes = 0;
        try {
            // An open port counts as started, and readPid runs at that moment, so a pid file
            // written later is not read.
            while (!started && tryTimes < this.startCheckTimes) {
                boolean occupied = SystemUtil.portOccupied(this.port);
                if (occupied) {
                    this.readPid();

                    started = true;

                } else {
                    ++tryTimes;
                    Thread.sleep(500);
                }
            }
        } catch (IOException | InterruptedException e) {
            // An I/O error or an interrupt ends polling with started still false, so the start
            // fails below.
            MongoService.LOGGER3.warn("fail to start up mongodb server .", e);
        }

        if (started) {
            LaunchInfoReporter.report(InfoType.MSG, this.messages.getMessage("launch.msg.mongodb"));
        } else {
            LaunchInfoReporter.report(InfoType.ERROR, "Fail to start mongo DB server");
            throw new StartupException("Fail to start mongo DB server");
        }
    }

    /**
     * Keeps the last line of the pid file as the pid, then tries to delete the file. A missing
     * file leaves pid unchanged, and only a read error throws.
     */
    private void readPid() {
        try {
            File pidFile = new File(MongoService.this.pidFilePath);
            if (pidFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(pidFile));
                String content = null;

                while (null != (content = reader.readLine())) {
                    this.pid = content;
                }
                reader.close();
            }

            MongoService.LOGGER3.debug("mongodb process id is :" + this.pid);
            boolean deleted = pidFile.delete();
            if (!deleted) {
                MongoService.LOGGER3.debug("fail to delete pid file");
            }
        } catch (IOException e) {
            MongoService.LOGGER3.error("fail to record process ids .", e);

            throw new StartupException(e);
        }
    }

    /**
     * Replaces the status-based check with a process check on the stored pid. If the process is
     * absent, it is checked twice more, a second apart, and false comes only when all three checks
     * miss; an I/O error or interrupt also gives false.
     */
    @Override
    public boolean isRunning() {
        try {
            boolean exist = SystemUtil.checkProcess(MongoService.this.pid);
            int i = 0;
            if (!exist) {
                while (i < 2 && !exist) {// check the process 2 seconds
                    Thread.sleep(1000);
                    exist = SystemUtil.checkProcess(MongoService.this.pid);
                    ++i;
                }
            }

            if (i == 2 && !exist) {// the process does not exist after check 2 seconds
                return false;
            }

            return true;
        } catch (IOException | InterruptedException e) {
            MongoService.LOGGER3.warn(e.getLocalizedMessage(), e);

            return false;
        }

    }

    @Override
    public void onStop() {
        // The port is reread from the configuration rather than taken from the port field; an
        // IOException from the kill or shutdown is only logged.
        String mongodPort = ConfigurationLoader.load("mongodb.properties").getProperty(
                "eap.mongod.port");

        try {
            if (!StringUtils.isEmpty(this.pid)) {
                SystemUtil.killProcessByProcessID(this.pid);
            } else {
                SystemUtil.shutDownMongoDb(mongodPort);
            }
        } catch (IOException e) {
            MongoService.LOGGER3.warn("shut down failed .", e);
        }
    }

    /**
     * Makes up to 30 attempts to delete mongod.lock in the database path, sleeping a second after
     * each failure, so it gives up after about 30 seconds; an interrupt skips that sleep. Returns
     * true when the file is gone or was never there.
     */
    public boolean removeLockFile() {
        // Removes pre starting mongo lock file.
        int times = 30;
        int currTimes = 0;
        File journalDir = new File(this.dbPath, "mongod.lock");
        if (journalDir.exists()) {
            while (currTimes < times) {
                try {
                    ++currTimes;
                    boolean delete = journalDir.delete();
                    if (!delete) {
                        Thread.sleep(1000);
                    } else {
                        return true;
                    }
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }

        if (journalDir.exists())
            return false;
        return true;
    }

    public String getPort() {

        return this.port;
    }

    public void repair() {
        // If the lock file can't be removed, this returns without running the repair or reporting
        // anything.
        if (!this.removeLockFile()) {
            return;
        }

        MongoService.LOGGER3.debug("execute command : " + this.repairCommand);

        try {
            if (SystemUtil.isLinuxOS()) {
                Process process = SystemUtil.executeBySh(this.repairCommand);
                // Waits for the repair process to exit; its exit code is not checked.
                process.waitFor();

            } else {
                Process process = SystemUtil.execute(this.repairCommand);
                process.waitFor();
            }

        } catch (IOException | InterruptedException e) {
            MongoService.LOGGER3.error("fail to start up mongodb server .", e);

            throw new StartupException(e);
        }
    }
}
