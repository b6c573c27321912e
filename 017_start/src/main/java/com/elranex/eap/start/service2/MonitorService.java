/*
 * Runs a small fixed-port Jetty server during controller start-up and builds the status and
 * device-info responses. init builds the server with HTTP and HTTPS connectors and one
 * IndexRedirectServlet on /. It also starts a thread that waits for the shared ready flag and then
 * opens and closes one MongoClient. onStart starts the server, runs the proxy start command and
 * stops the server ten minutes later. The static flags are shared by every instance: markReady or
 * startMonitor sets readyFlag, notifyProxyStop sets stopFlag, and buildStatusResponse reports
 * stopFlag as startupStatus.
 */
package com.elranex.eap.start.service2;

import com.mongodb.MongoClient;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.monitor.status.ResetStatus;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorService extends AbstractService {

    static final Logger LOGGER4 = LoggerFactory.getLogger(MonitorService.class);
    private static final String METHOD_KEY = "method";
    private static final String ERROR_CODE_KEY = "errorCode";
    private static final String MSG_KEY = "msg";
    private static final String RESULT_KEY = "result";
    private static final String STARTUP_STATUS_KEY = "startupStatus";
    private static final String CONTROLLER_PORT_HTTPS_KEY = "controllerPortHttps";

    private static final String FIRMWARE_VERSION_KEY = "firmwareVersion";
    private static final String IS_RESET_KEY = "isReset";
    private static final String MODEL_KEY = "model";
    private static final String MODEL_VERSION_KEY = "modelVersion";
    private static final String MAC_KEY = "mac";
    private static final String SN_KEY = "sn";

    private static final String GET_CONTROLLER_STARTUP_STATUS_METHOD = "getControllerStartupStatus";
    private static final String GET_FACTORY_INFO_METHOD = "getFactoryInfo";
    private static final int ERROR_CODE_OK = 0;
    private static final int ERROR_CODE_FAILURE = -1;
    /**
     * Static, so calling markReady on any instance, or calling startMonitor, releases the waiting
     * thread of every instance.
     */
    private static AtomicBoolean readyFlag = new AtomicBoolean(false);
    /**
     * Becomes true once notifyProxyStop runs and is never cleared in this class.
     */
    private static AtomicBoolean stopFlag = new AtomicBoolean(false);
    /**
     * 10 × 60 × 1000 = 600000 ms after onStart, the server is stopped.
     */
    private static final long SHUTDOWN_DELAY_MS = 10 * 60 * 1000;
    private Server server;
    /**
     * Fixed ports rather than values from jetty.properties; checkPorts verifies them before start.
     */
    private static final int HTTP_PORT = 8088;
    private static final int HTTPS_PORT = 8043;

    /**
     * Connector limits: 300000 ms idle time, and 5000 ms idle time under low resources, which
     * begin above 1000 connections.
     */
    private static final int MAX_IDLE_TIME = 5 * 60 * 1000;
    private static final int ACCEPT_QUEUE_SIZE = 100;
    private static final int LOW_RESOURCES_MAX_IDLE_TIME = 5 * 1000;
    private static final int LOW_RESOURCES_CONNECTIONS = 1000;
    private static final String START_TAG = "eapcontroller-proxy start";
    private static final String STOP_TAG = "eapcontroller-proxy stop";

    public static void notifyProxyStart() {
        MonitorService.runCommand(START_TAG);
    }

    public static void notifyProxyStop() {
        // The flag is set whatever the command's outcome, since runCommand reports failure only
        // through its return value, which is dropped here.
        MonitorService.runCommand(STOP_TAG);
        stopFlag.set(true);
    }

    public void markReady() {
        MonitorService.readyFlag.set(true);
    }

    /**
     * Static form of markReady, for the start-up tasks, which hold no instance.
     */
    public static void startMonitor() {
        MonitorService.readyFlag.set(true);
    }

    @Override
    protected void onStart() {
        try {
            // Errors from the server start or the proxy command are only logged, so
            // AbstractService.start still marks the service STARTED.
            server.start();
            MonitorService.notifyProxyStart();
            LOGGER4.info("Eap monitor server is started.");
        } catch (Exception e) {
            LOGGER4.error(e.toString(), e);
        }

        // The monitor server is stopped after a fixed delay.
        new Thread(() -> {
            try {
                // An interrupt only cuts the wait short; the server is still stopped afterwards.
                Thread.sleep(SHUTDOWN_DELAY_MS);
            } catch (InterruptedException e) {
                LOGGER4.error(e.toString(), e);
            }

            try {
                server.stop();
                LOGGER4.info("Eap monitor server is exited.");
            } catch (Exception e) {
                LOGGER4.error(e.toString(), e);
            }
        }).start();
    }

    @Override
    protected void onStop() {
        // Stops nothing itself; the server is stopped by the delayed thread from onStart.
        super.onStop();
    }

    @Override
    protected void init() {
        this.server = new Server();
        // Only the key store and trust store settings come from jetty.properties; the ports and
        // limits are the constants above.
        Configuration config = ConfigurationLoader.load("jetty.properties");

        //http connector
        SelectChannelConnector selectChannelConnector = new SelectChannelConnector();
        selectChannelConnector.setPort(HTTP_PORT);
        this.server.addConnector(selectChannelConnector);

        //https connector
        // Setup SslContextFactory
        SslContextFactory sslContextFactory = new SslContextFactory();
        sslContextFactory
                .setKeyStorePath(System.getProperty("eap.home")
                        + config.getProperty("key.store.path"));
        sslContextFactory.setKeyStorePassword(config.getProperty("ssl.key.store.password"));
        sslContextFactory.setKeyManagerPassword(config.getProperty("ssl.manager.password"));
        sslContextFactory.setTrustStore(System.getProperty("eap.home")
                + config.getProperty("trust.store.path"));
        sslContextFactory.setTrustStorePassword(config.getProperty("ssl.trust.store.password"));

        SslSelectChannelConnector sslSelectChannelConnector = new SslSelectChannelConnector(
                sslContextFactory);
        sslSelectChannelConnector.setPort(HTTPS_PORT);
        sslSelectChannelConnector.setMaxIdleTime(MAX_IDLE_TIME);

        // Sets size of accept queue.
        sslSelectChannelConnector.setAcceptQueueSize(ACCEPT_QUEUE_SIZE);

        // Sets maximum idle time for a connection when resources are low.
        sslSelectChannelConnector.setLowResourcesMaxIdleTime(LOW_RESOURCES_MAX_IDLE_TIME);

        // Sets the number of connections above which resources are considered low.
        sslSelectChannelConnector.setLowResourcesConnections(LOW_RESOURCES_CONNECTIONS);
        this.server.addConnector(sslSelectChannelConnector);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);

        // 设置初始重定向目标
        handler.setContextPath("/");
        // This one servlet receives every path under / and is constructed with this service
        // instance.
        handler.addServlet(new ServletHolder(new IndexRedirectServlet(this)), "/");

        this.server.setHandler(handler);

        // Once marked ready, opens a mongo client to preload its resources.
        new Thread(() -> {
            // Polls every 500 ms until readyFlag is set; an interrupt is logged and polling goes
            // on.
            while (true) {
                if (!readyFlag.get()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LOGGER4.error(e.toString(), e);
                    }
                } else {
                    break;
                }
            }

            String host = "127.0.0.1";
            // The eap.mongod.port system property must hold an integer by the time the flag is
            // set; otherwise parseInt throws here and ends this thread.
            int port = Integer.parseInt(System.getProperty("eap.mongod.port"));
            MongoClient mongoClient = null;
            try {
                LOGGER4.debug("Triggering loading resource of mongo can speed up startup of jetty server.");
                // The client is closed straight away in finally; only a RuntimeException from its
                // constructor is caught and logged.
                mongoClient = new MongoClient(host, port);
            } catch (RuntimeException e) {
                LOGGER4.error(e.toString(), e);
            } finally {
                if (mongoClient != null) {
                    mongoClient.close();
                }
            }
        }).start();
    }

    @Override
    protected void checkPorts() {
        // Both fixed ports are checked, HTTP first, and either one being taken throws
        // StartupException.
        this.verifyPortsAvailable(String.valueOf(HTTP_PORT), String.valueOf(HTTPS_PORT));
    }

    /**
     * Gives errorCode 0 and a result holding stopFlag as startupStatus and the
     * https.connector.port system property as controllerPortHttps, e.g. {errorCode:0,
     * result:{startupStatus:false, controllerPortHttps:N}}; parseInt throws if that property is
     * unset.
     */
    static JSONObject buildStatusResponse() {
        JSONObject rsp = new JSONObject();
        rsp.put(ERROR_CODE_KEY, ERROR_CODE_OK);

        JSONObject result = new JSONObject();

        int controllerPort = Integer.parseInt(System.getProperty("https.connector.port"));
        result.put(STARTUP_STATUS_KEY, MonitorService.stopFlag.get());
        result.put(CONTROLLER_PORT_HTTPS_KEY, controllerPort);
        rsp.put(RESULT_KEY, result);

        return rsp;
    }

    /**
     * Reads each field from its JSON file under /tmp/sysinfo, with isReset taken from ResetStatus;
     * a missing key gives an empty string.
     */
    static JSONObject buildDeviceInfoResponse() {
        JSONObject rsp = new JSONObject();
        rsp.put(ERROR_CODE_KEY, ERROR_CODE_OK);

        JSONObject result = new JSONObject();
        result.put(FIRMWARE_VERSION_KEY,
                MonitorService.readJsonProperty("firmware-version", "/tmp/sysinfo/firmware-info.json"));
        result.put(IS_RESET_KEY, ResetStatus.isReset());
        result.put(MODEL_KEY,
                MonitorService.readJsonProperty("product_name", "/tmp/sysinfo/device-info.json"));
        result.put(
                MODEL_VERSION_KEY,
                MonitorService.readJsonProperty("product_version", "/tmp/sysinfo/device-info.json"));
        result.put(MAC_KEY, MonitorService.readJsonProperty("mac", "/tmp/sysinfo/tddp.json"));
        result.put(SN_KEY, MonitorService.readJsonProperty("sn", "/tmp/sysinfo/tddp.json"));
        rsp.put(RESULT_KEY, result);
        return rsp;
    }

    private static String readJsonProperty(String property, String jsonPath) {
        String value = "";
        JSONObject devinfo = JSONObject.fromObject(FileUtil.readFile(new File(jsonPath)));

        // A null parse and an absent key are each logged and return the empty default.
        if (devinfo != null) {
            if (devinfo.has(property)) {
                value = devinfo.getString(property);
            } else {
                LOGGER4.error("Failed to get property({}) from file({}).", property, jsonPath);
            }
        } else {
            LOGGER4.error("Failed to get property({}) from file({}).", property, jsonPath);
        }

        return value;
    }

    /**
     * Runs the command and joins all its standard output lines without separators. Any output at
     * all counts as failure and is returned as EXECUTE_FAILED with that text; no output gives
     * SUCCESS, and an IOException gives COMMAND_ERROR.
     */
    private static OperationResponse runCommand(String cmd) {
        try {
            Process pro = SystemUtil.execute(cmd);
            BufferedReader br = new BufferedReader(new InputStreamReader(pro.getInputStream(),
                    "UTF-8"));
            String line = null;
            StringBuilder ll = new StringBuilder();

            while ((line = br.readLine()) != null) {
                ll.append(line);
            }
            br.close();
            if (!ll.toString().equals("")) {
                LOGGER4.warn("Failed to execute command: {}", cmd);
                return new OperationResponse(ResErrorCode.EXECUTE_FAILED, ll.toString());
            }
        } catch (IOException e) {
            LOGGER4.error("Run command {} error", cmd);
            return new OperationResponse(ResErrorCode.COMMAND_ERROR);
        }
        return new OperationResponse(ResErrorCode.SUCCESS);
    }
}
