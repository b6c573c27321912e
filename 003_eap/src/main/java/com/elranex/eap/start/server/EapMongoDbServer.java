/*
 * Starts, watches, stops and repairs a local mongod process for the launcher. configure reads
 * mongodb.properties into the fields that every other method uses, so it has to run first. doStart
 * clears the mongod.lock file, launches the command, polls the port and then reads the process id
 * from the pid file. isRunning and doStop rely on that recorded id, and doStop falls back to a
 * shutdown by port when none was read. repair shares the lock-file step and blocks until the
 * repair process exits.
 */
package com.elranex.eap.start.server;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.EapStartException;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapMongoDbServer extends EapAbstractServer {

    /**
     * Port kept as a string; it is polled after launch and checked by checkEnv.
     */
    private String mongodPort;

    /**
     * Holds the full launch command line: the mongod executable, a space, then the configured
     * arguments.
     */
    private String mongodPath;

    private String dbPath;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maximum number of port polls after launch, 500 ms apart; for example, 20 allows about ten
     * seconds for mongod to open its port.
     */
    private int checkTimes;

    private String repairCommand;

    private static final String SPACE = " ";

    /**
     * Process id set by record; while it is null or blank, doStop shuts the database down by port
     * instead of killing a process.
     */
    private String pid;

    private String pidPath;

    @Override
    protected void configure() {
        Configuration conf =
                ConfigurationLoader.load("mongodb.properties");
        mongodPort = conf.getProperty("eap.mongod.port");
        dbPath = conf.getProperty("eap.mongod.db");
        checkTimes = Integer.valueOf(conf.getProperty("eap.mongod.started.check.times"));
        // Windows and other systems read different executable properties but share the same
        // argument and repair suffixes.
        if (SystemUtil.isWindowsOS()) {
            mongodPath =
                    conf.getProperty("eap.win.mongod") + SPACE
                            + conf.getProperty("eap.mongod.args");
            repairCommand =
                    conf.getProperty("eap.win.mongod") + SPACE
                            + conf.getProperty("eap.mongod.repair.command");
        } else {
            System.out.println("========EAP_LINUX_MONGOD_KEY======");
            mongodPath =
                    conf.getProperty("eap.linux.mongod") + SPACE
                            + conf.getProperty("eap.mongod.args");
            repairCommand =
                    conf.getProperty("eap.linux.mongod") + SPACE
                            + conf.getProperty("eap.mongod.repair.command");
            System.out.println("mongodPath = " + mongodPath);
            System.out.println("repairCommand = " + repairCommand);
        }
        pidPath = conf.getProperty("eap.mongod.pid.path");
    }

    @Override
    protected void checkEnv() {
        // Keeps checking the mongod port until the no-argument checkPort returns 1.
        while (checkPort() != 1) {
            checkPort(mongodPort);
        }
    }

    @Override
    public void doStart() {
        // A mongod.lock left in the data directory must be removed first; if it cannot be, startup
        // returns without an error or a launch message.
        if (!deleteLockFile()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("execute command : " + mongodPath);
        }

        try {
            // Linux runs the command through sh, while any other system runs it directly.
            if (SystemUtil.isLinuxOS()) {
                SystemUtil.executeBySh(mongodPath);
            } else {
                SystemUtil.execute(mongodPath);
            }
        } catch (IOException e) {
            logger.error("fail to start up mongodb server .", e);
            throw new EapStartException(e);
        }

        int count = 0;
        boolean flag = false;
        try {
            // The process counts as up once its port is occupied, and the pid is recorded only at
            // that point.
            while (!flag && count < checkTimes) {
                if (SystemUtil.portOccupied(mongodPort)) {
                    record();
                    flag = true;
                    break;
                }
                count++;
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // An error while polling is only logged; flag stays false, so the failure branch below
            // still reports the error and throws.
            logger.warn("fail to start up mongodb server .", e);
        }
        if (flag) {
            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.MSG, l.get("launch.msg.mongodb"));
        } else {
            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.ERROR,
                    "Fail to start mongo DB server");
            throw new EapStartException("Fail to start mongo DB server");
        }
    }

    private void record() {
        try {
            File pidFile = new File(pidPath);
            if (pidFile.exists()) {
                BufferedReader reader =
                        new BufferedReader(new FileReader(pidFile));
                String line = null;
                // Keeps only the last line of the pid file.
                while (null != (line = reader.readLine())) {
                    pid = line;
                }
                reader.close();
            }
            logger.debug("mongodb process id is :" + pid);
            // The file is deleted after reading, and a failed delete only produces a debug
            // message.
            boolean delete = pidFile.delete();
            if (!delete) {
                logger.debug("fail to delete pid file");
            }
        } catch (IOException e) {
            logger.error("fail to record process ids .", e);
            throw new EapStartException(e);
        }
    }

    @Override
    public boolean isRunning() {
        try {
            // Allows two rechecks one second apart before reporting a stop: false, false, false
            // returns false, while false then true returns true.
            boolean mongoRunning = SystemUtil.checkProcess(pid);
            int reCheckTimes = 0;
            if (!mongoRunning) {
                while (reCheckTimes < 2 && !mongoRunning) {
                    Thread.sleep(1000);
                    mongoRunning = SystemUtil.checkProcess(pid);
                    reCheckTimes++;
                }
            }
            if (reCheckTimes == 2 && !mongoRunning) {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            logger.warn(e.getLocalizedMessage(), e);
            return false;
        }
        return true;
    }

    @Override
    public void doStop() {
        // Reloads the port from configuration instead of using the field.
        Configuration conf =
                ConfigurationLoader.load("mongodb.properties");
        String port = conf.getProperty("eap.mongod.port");
        try {
            if (!StringUtil.isNull(pid)) {
                SystemUtil.killProcessByProcessID(pid);
            } else {
                SystemUtil.shutDownMongoDb(port);
            }
        } catch (IOException e1) {
            logger.warn("shut down failed .", e1);
        }
    }

    /**
     * Tries to delete the lock file up to 30 times, sleeping one second after each failed attempt,
     * and returns true once it is gone, including when it never existed. An interrupted sleep just
     * moves on to the next attempt.
     */
    public boolean deleteLockFile() {
        int count = 30;
        int current = 0;
        File file = new File(dbPath, "mongod.lock");
        if (file.exists()) {
            while (current < count) {
                try {
                    current++;
                    boolean flag = file.delete();
                    if (!flag) {
                        Thread.sleep(1000);
                    } else {
                        return true;
                    }
                } catch (InterruptedException e) {

                }
            }
        }

        return !file.exists();
    }

    public String getMongodPort() {
        return mongodPort;
    }

    /**
     * Clears the lock, then runs the configured repair command and waits for it to finish; any
     * failure is rethrown as EapStartException.
     */
    public void repair() {
        if (!deleteLockFile()) {
            return;
        }
        logger.debug("execute command : " + repairCommand);
        try {
            if (SystemUtil.isLinuxOS()) {
                Process process = SystemUtil.executeBySh(repairCommand);
                process.waitFor();
            } else {
                Process process = SystemUtil.execute(repairCommand);
                process.waitFor();
            }
        } catch (IOException | InterruptedException e) {
            logger.error("fail to start up mongodb server .", e);
            throw new EapStartException(e);
        }
    }

}
