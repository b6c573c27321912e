/*
 * Drives startup and shutdown of the controller. bootstrap() loads the properties directory and
 * sets the language, then prepareEnvironment() resolves the home directory, copies database,
 * credential and port settings into system properties, checks ports and starts the heartbeat
 * thread. After that it records process ids, loads the model caches, starts the mongo process,
 * starts the monitor service when not embedded, and adds the firewall rule. Later steps and other
 * code read the system properties set here, such as eap.home and eap.mongo.*. HeartbeatTask and
 * ProcessCheckTask share this instance through the package-visible fields and call restartMongo()
 * and shutdown() from their own threads.
 */
package com.elranex.eap.start;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.core.logging.LoggingInitializer;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.start.service.EapInitService;
import com.elranex.eap.start.service.impl.EapInitServiceImpl;
import com.elranex.eap.start.service2.MongoService;
import com.elranex.eap.start.service2.MonitorService;
import com.elranex.eap.task.TaskFlow;
import com.elranex.eap.task.TaskRunner;
import com.elranex.eap.util.DeploymentMode;
import com.elranex.eap.util.LaunchInfoReporter;
import com.elranex.eap.util.crypto.CryptoUtils;
import com.elranex.eap.util.crypto.RandomStrings;
import com.elranex.eap.util.model.ModelCache;
import com.elranex.eap.util.system.SystemUtil;
import org.apache.commons.lang.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.Naming;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bootstrap for controller .
 *
 */
public class EapBootstrap {

    /**
     * Package-visible so HeartbeatTask and ProcessCheckTask log through the same logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(EapBootstrap.class);
    /**
     * eapHome starts as the raw eap.home value (default "."); resolveEapHome replaces it with its
     * canonical path and sets binDir to that path's bin subdirectory.
     */
    private String eapHome, binDir;
    /**
     * Created only outside embedded mode, by initMongoLauncher, and started at the end of
     * bootstrap after mongo has been started.
     */
    private MonitorService mongoLauncher;
    /**
     * Created lazily by startMongoProcess or resetMongoProcess; while it is null, isMongoRunning
     * reports false.
     */
    private MongoService mongoProcess;
    private EapInitService initService;
    /**
     * Holds the last line of the pid file, read by recordProcessIds; it stays null when that file
     * is missing, which ProcessCheckTask treats as nothing to check.
     */
    String applicationPid;
    /**
     * Id of this JVM's own process; shutdown() kills it as the final step.
     */
    private String bootstrapPid;
    /**
     * ProcessCheckTask holds this lock and uses checking to return at once if a check is already
     * running; checking is volatile so a change is seen across threads.
     */
    Object lock = new Object();
    volatile boolean checking = false;
    /**
     * Set by loadGcSetting; both tasks call System.gc() only when this is true.
     */
    boolean gcEnabled = false;

    // the interval for checking the running process.
    private final int pidCheckInterval = 10;
    /**
     * Static, so every instance shares this one scheduler thread; scheduleProcessCheck runs
     * ProcessCheckTask on it.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * prepare environment for controller to start up.
     *
     * @return 0 if success, otherwise -1.
     */
    protected synchronized int prepareEnvironment() {
        // get the eap.home property
        eapHome = System.getProperty("eap.home", ".");

        // init logging

        initLogging();

        // load settings
        loadSettings();

        // On Windows the RMI launch info is set before startHeartbeat runs, because the heartbeat
        // loop reports through LaunchInfoReporter.
        if (SystemUtil.isWindowsOS())
            this.initRmiLaunchInfo();
        LOG.debug("going to check env");

        // An initService that is already set is kept; otherwise the default implementation is
        // created.
        if (initService == null)
            initService = new EapInitServiceImpl();

        // Any non-zero port check result returns -1 before the heartbeat thread is started.
        if (initService.checkPorts() != 0)
            return -1;

        startHeartbeat();

        return 0;
    }

    private void initLogging() {
        LoggingInitializer.init();
    }

    /**
     * load needed settings for startup.
     *
     */
    private void loadSettings() {
        // load EAP home
        resolveEapHome();

        // resolveEapHome must run first: createMongoUserFile builds its path from the canonical
        // eapHome.
        loadMongoSettings();

        // The database credentials: made on the first start, then read on every start.
        createMongoUserFile();
        // Runs after createMongoUserFile, so on a first start it reads the file that was just
        // written.
        loadMongoCredentials();

        loadHttpsPort();
    }

    /**
     * write encrypted default mongo credentials if the file is missing .
     *
     */
    private void createMongoUserFile() {
        // The file is <eapHome>/properties/mongodb-user.properties.
        File userFile = new File(
                this.eapHome + File.separator + "properties" + File.separator + "mongodb-user.properties");
        String username = "tpeap";
        // A new six-character password is generated on every call, but it is written only when the
        // file is missing, so an existing file keeps its credentials.
        String password = RandomStrings.generate(6);
        // Both values are encrypted with the key from CryptoUtils.getKey(); loadMongoCredentials
        // decrypts them with the same key.
        String encryptedUsername = CryptoUtils.encrypt(username, CryptoUtils.getKey());
        String encryptedPassword = CryptoUtils.encrypt(password, CryptoUtils.getKey());

        if (!userFile.exists()) {
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(userFile));
                // The keys written here are the same keys that loadMongoCredentials reads back.
                writer.write("eap.mongo.username=" + encryptedUsername);
                writer.write("\n");
                writer.write("eap.mongo.password=" + encryptedPassword);
                writer.flush();
            } catch (IOException e) {
                // A write failure is only logged. If the values end up empty, loadMongoCredentials
                // stops startup with a StartupException.
                LOG.warn("write exception ", e);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOG.warn("close exception ", e);
                }
            }
        }
    }

    /**
     * load and decrypt mongo credentials into system properties .
     *
     */
    private void loadMongoCredentials() {
        Configuration loader = ConfigurationLoader.load("mongodb-user.properties");
        String encryptedUsername = loader.getProperty("eap.mongo.username");
        String encryptedPassword = loader.getProperty("eap.mongo.password");

        // StringUtils.isEmpty is true for both null and "", so a missing key and a blank value
        // both abort startup.
        if (StringUtils.isEmpty(encryptedUsername) || StringUtils.isEmpty(encryptedPassword)) {
            LOG.error("username or password is null");
            throw new StartupException("username or password is null");
        }
        String username = CryptoUtils.decrypt(encryptedUsername, CryptoUtils.getKey());
        String password = CryptoUtils.decrypt(encryptedPassword, CryptoUtils.getKey());
        // The decrypted plaintext is published as system properties for code that connects to the
        // database.
        System.setProperty("eap.mongo.username", username);
        System.setProperty("eap.mongo.password", password);
    }

    /**
     * resolve eap home .
     *
     */
    private void resolveEapHome() {
        try {
            // A canonical path resolves relative parts: an eap.home of "." in /opt/x becomes
            // /opt/x, and binDir becomes /opt/x/bin.
            this.eapHome = new File(this.eapHome).getCanonicalPath();
            this.binDir = new File(this.eapHome, "/bin").getCanonicalPath();
        } catch (IOException e) {
            LOG.error("fail to get eap home property .", e);
            throw new StartupException(e);
        }
        // The canonical values are written back so other code reading eap.home sees the resolved
        // path.
        System.setProperty("eap.home", eapHome);
        System.setProperty("eap.home.bin", binDir);
        loadGcSetting();
    }

    private void loadGcSetting() {
        Configuration loader = ConfigurationLoader.load("eap.properties");
        // Boolean.valueOf is true only for "true", ignoring case; a missing or other value leaves
        // GC requests off.
        this.gcEnabled = Boolean.valueOf(loader.getProperty("eap.system.gc.enable"));
    }

    /**
     * load https port .
     *
     */
    private void loadHttpsPort() {
        Configuration loader = ConfigurationLoader.load("jetty.properties");
        // The property must exist: System.setProperty rejects a null value with
        // NullPointerException.
        System.setProperty("https.connector.port", loader.getProperty("https.connector.port"));
    }

    /**
     * load mongo settings .
     *
     */
    private void loadMongoSettings() {
        Configuration mongodb = ConfigurationLoader.load("mongodb.properties");
        // Both keys must be present in mongodb.properties, since System.setProperty rejects a null
        // value.
        System.setProperty("eap.mongo.database", mongodb.getProperty("eap.mongo.database"));
        System.setProperty("eap.mongod.port", mongodb.getProperty("eap.mongod.port"));
    }

    /**
     * record the bootstrap process id, read the application process id from
     * the pid file and delete the file.
     *
     * @throws StartupException
     *             when reading the process id failed .
     */
    protected void recordProcessIds() {
        try {
            // bootstrap process id
            bootstrapPid = SystemUtil.getCurrentSystemProcessID();

            File pidFile = getPidFile();
            // When there is no pid file, applicationPid keeps its previous value, which is null on
            // a first call.
            if (pidFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(pidFile));
                String line = null;
                // Each line overwrites the previous one, so the last line wins; an empty file
                // leaves applicationPid unchanged.
                while (null != (line = reader.readLine())) {
                    applicationPid = line;
                }
                reader.close();
            }

            LOG.debug("eap process id is :" + bootstrapPid + "; application process id is " + applicationPid);
            // delete() returns false when the file was absent, and that case is only logged at
            // debug level.
            if (!pidFile.delete())
                LOG.debug("fail to delete pid file");
        } catch (IOException e) {
            LOG.error("fail to record process ids .", e);
            // Outside embedded mode this runs on a background thread, so the StartupException does
            // not reach bootstrap's caller.
            throw new StartupException(e);
        }
    }

    /**
     * get pid File .
     *
     * @return File
     */
    protected File getPidFile() {
        // The pid file is <eapHome>/data/pid.
        return new File(eapHome + "/data", "pid");
    }

    /**
     * Called by the tasks when the application process has gone. It stops mongo, polls every 200
     * ms until mongo no longer reports running, releases it, then kills this process.
     */
    public void shutdown() {
        try {
            if (this.isMongoRunning())
                mongoProcess.stop();

            // The wait has no time limit; an interrupt is logged and polling continues.
            while (this.isMongoRunning()) {
                try {
                    LOG.debug("mongodb is still running.");
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LOG.warn(e.getLocalizedMessage());
                }
            }

            mongoProcess.release();

            LOG.debug("success to shutdown mongo database");
            // This kills the bootstrap's own process, so nothing after it is expected to run; a
            // failure of the kill is wrapped in StartupException.
            SystemUtil.killProcessByProcessID(this.bootstrapPid);
            LOG.debug("success to kill process :" + this.bootstrapPid);
        } catch (IOException e) {
            LOG.error("fail to stop eap .", e);
            throw new StartupException(e);
        }
    }

    /**
     * Used by daemon stop and by ShutdownHook. It waits like shutdown() but does not kill the
     * process, and the null check lets it run when mongo was never created.
     */
    public void stop() {
        if (this.isMongoRunning())
            mongoProcess.stop();

        while (this.isMongoRunning()) {
            try {
                LOG.debug("mongodb is still running.");
                Thread.sleep(200);
            } catch (InterruptedException e) {
                LOG.warn(e.toString());
            }
        }

        if (null != mongoProcess) {
            mongoProcess.release();
        }
        LOG.debug("success to shutdown mongodb database");
    }

    /**
     * load configurations from disk .
     *
     * @throws StartupException
     *             when fail to load configuration
     */
    protected void loadConfigurations() {
        try {
            // Loads everything under the properties directory; an IOException aborts startup with
            // StartupException.
            ConfigurationLoader.load(this.getPropertiesDir());
        } catch (IOException e) {
            LOG.error("fail to load configurations .", e);
            throw new StartupException(e);
        }
    }

    /**
     * init mongo launcher
     *
     */
    private void initMongoLauncher() {
        mongoLauncher = new MonitorService();
        // Only prepared here; bootstrap starts it after mongo has been started.
        mongoLauncher.prepare();
    }

    /**
     * check whether mongod is running.
     *
     * @return true if so .
     */
    final boolean isMongoRunning() {
        // A missing process counts as not running, so restart paths will create one.
        if (mongoProcess == null)
            return false;
        return mongoProcess.isRunning();
    }

    /**
     * return properties directory.
     *
     * @return File
     */
    private File getPropertiesDir() {
        return new File(this.eapHome, "properties");
    }

    /**
     * schedule for check specific process.
     *
     */
    private void scheduleProcessCheck() {
        // The first check runs 10 seconds after scheduling and then every 10 seconds, on the
        // shared single scheduler thread.
        scheduler.scheduleAtFixedRate(new ProcessCheckTask(this), this.pidCheckInterval, this.pidCheckInterval,
                TimeUnit.SECONDS);
    }

    /**
     * Called by startMongoIfNeeded, HeartbeatTask and ProcessCheckTask; reset first ensures an
     * instance exists and is stopped before start.
     */
    final void restartMongo() {
        this.resetMongoProcess();
        this.startMongoProcess();
    }

    /**
     * start mongo process .
     *
     */
    protected void startMongoProcess() {
        // The instance is created on first use and reused on later calls; start() runs on every
        // call.
        if (null == mongoProcess) {
            mongoProcess = new MongoService();
        }
        mongoProcess.start();
    }

    /**
     * reset mongo process .
     *
     */
    private void resetMongoProcess() {
        // An existing instance is stopped, then reset; otherwise a new instance is only reset, and
        // startMongoProcess reuses it afterwards.
        if (null != this.mongoProcess) {
            this.mongoProcess.stop();
            this.mongoProcess.reset();
        } else {
            this.mongoProcess = new MongoService();
            this.mongoProcess.reset();
        }
    }

    /**
     * execute bootstrap.
     *
     * @return int
     */
    public int bootstrap() {
        // Returns -1 when prepareEnvironment or either model cache load fails; otherwise it
        // returns 0.
        LOG.debug("Load configuration ...");
        // load configurations from disk
        loadConfigurations();

        // init Localizer with language setting
        Localizer.setLanguageByName(ConfigurationLoader.load("eap.properties").getProperty("eap.language"));

        // prepare environment
        if (prepareEnvironment() != 0) {
            LOG.error("init failed");
            return -1;
        }

        // Outside embedded mode the pid file is read on a separate thread so startup does not wait
        // for it; in embedded mode it runs inline and its exception propagates.
        if (!DeploymentMode.isEmbedded()) {
            // init mongo launcher
            this.initMongoLauncher();

            // record process ids in background thread
            new Thread(() -> {
                recordProcessIds();
            }).start();
        } else
            recordProcessIds();

        // A negative load result is reported as an error through LaunchInfoReporter and ends
        // bootstrap with -1 before mongo starts.
        if (ModelCache.loadModelVersionMap() < 0) {
            LOG.error("Load {} failed!", "/json/model_version_map.json");
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, "Load model version map failed.");
            return -1;
        }

        if (ModelCache.loadIncompatibleModels() < 0) {
            LOG.error("Load {} failed!", "/json/incompatibleModels.json");
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, "Load incompatible models failed.");
            return -1;
        }

        LOG.info("going to start mongod.");

        startMongoIfNeeded();

        // mongoLauncher exists only when not embedded, which matches the branch above that created
        // it.
        if (!DeploymentMode.isEmbedded())
            mongoLauncher.start();

        startServices();

        return 0;
    }

    private void startServices() {
        SystemUtil.deleteFireWallRule();
        SystemUtil.addFireWallRule();
    }

    private void startMongoIfNeeded() {
        // start mongodb server if necessary
        startMongoProcess();
        // If the first start leaves mongo not running, one restart is tried; its result is not
        // checked here, and the heartbeat retries later.
        if (!isMongoRunning())
            restartMongo();

    }

    /**
     * rename mongo executable files .
     *
     */
    private void renameMongoBinaries() {
        String eapHomeDir = System.getProperty("eap.home.bin");
        File mongo64 = new File(eapHomeDir, "mongo64.exe");
        File mongo32 = new File(eapHomeDir, "mongo.exe");
        File mongod64 = new File(eapHomeDir, "mongod64.exe");
        File mongod32 = new File(eapHomeDir, "mongod.exe");

        // When the 64-bit file exists, the plain-named file is deleted first and the 64-bit file
        // is renamed to take its place; the results of delete and renameTo are not checked.
        if (mongo64.exists()) {
            if (mongo32.exists())
                mongo32.delete();
            mongo64.renameTo(mongo32);
        }

        if (mongod64.exists()) {
            if (mongod32.exists())
                mongod32.delete();
            mongod64.renameTo(mongod32);
        }
    }

    /**
     * execute startup tasks .
     *
     */
    public void runStartupTasks() throws Exception {
        LOG.debug("startup...");
        System.out.println("startup...");
        try {
            // Any exception from building or running the task flow is logged and not rethrown, so
            // startup continues.
            TaskRunner.run(new TaskFlow(
                    "/xml/startup-tasks.xml"));
        } catch (Exception e) {
            LOG.error(e.toString(), e);
        }
    }

    /**
     * init rmi and launch info .
     *
     */
    protected void initRmiLaunchInfo() {
        String rmiPort = System.getProperty("eap.rmi.port");
        LOG.debug("rmi port : " + rmiPort);
        // The eap.rmi.port system property takes priority; a null or empty value falls back to
        // eap.properties.
        if (null == rmiPort || rmiPort.isEmpty()) {
            Configuration config = ConfigurationLoader.load("eap.properties");
            rmiPort = config.getProperty("eap.rmi.port");
        }
        try {
            LaunchInfoReporter.setLaunchInfo((LaunchInfoBean) Naming.lookup("rmi://localhost:" + rmiPort + "/eap-launch-info"));
        } catch (Exception e) {
            LOG.error("failed to init rmi : ", e);
        }
    }

    private void startHeartbeat() {
        // Each call starts another thread running HeartbeatTask's endless loop.
        new Thread(new HeartbeatTask(this)).start();
    }
}
