/*
 * Runs the controller's web applications in an embedded Jetty server configured from
 * jetty.properties. init builds the server in a fixed order. setupDirectories prepares the temp
 * directory and records the webapps directory and context path. configureConnectors adds the HTTP
 * and HTTPS connectors, the thread pool and the form size limit. deployWebApps then reads all of
 * these fields to create one web app per entry in the webapps directory. checkPorts rereads both
 * connector ports for the base class's check, onStart starts the server, and joinServer and
 * loadXmlConfig act on that same server.
 */
package com.elranex.eap.start.service2;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.util.LaunchInfoReporter;
import org.apache.commons.lang.StringUtils;
import com.elranex.eap.util.file.FileUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyServer extends AbstractService {

    private Server server;

    private String contextPath;

    private String webappsDir;

    private String tmpDir;

    private int maxFormContentSize;

    private static final Logger LOGGER2 = LoggerFactory.getLogger(JettyServer.class);

    @Override
    public void onStart() {

        try {
            // A failure is logged and rethrown as StartupException, which AbstractService.start
            // catches to mark the service FAILED.
            server.start();

        } catch (Exception e) {
            LOGGER2.error("fail to start up jetty server .", e);

            throw new StartupException(e);
        }
        LaunchInfoReporter.report(InfoType.MSG, "Web server started");
    }

    @Override
    public void onStop() {

    }

    @Override
    protected void init() {
        this.server = new Server();
        // setupDirectories and configureConnectors must both run before deployWebApps, which reads
        // the directories, context path and maxFormContentSize they store.
        this.setupDirectories();
        this.configureConnectors();
        this.deployWebApps();
    }

    @Override
    protected void checkPorts() {
        // Check whether port is occupied or not.
        Configuration config = ConfigurationLoader.load("jetty.properties");
        // Both keys are read afresh on each call, and verifyPortsAvailable throws at the first
        // occupied one, HTTP before HTTPS.
        String httpPortStr = config.getProperty("http.connector.port");
        String httpsPortStr = config.getProperty("https.connector.port");
        this.verifyPortsAvailable(httpPortStr, httpsPortStr);
    }

    public void joinServer() {
        try {
            // Blocks the calling thread until the server's threads end; an interrupt becomes
            // StartupException.
            this.server.join();

        } catch (InterruptedException e) {
            LOGGER2.error("fail to join thread .", e);

            throw new StartupException(e);
        }
    }

    private void configureConnectors() {
        Configuration config = ConfigurationLoader.load("jetty.properties");
        //http connector
        SelectChannelConnector selectChannelConnector = new SelectChannelConnector();
        // Integer.valueOf throws NumberFormatException when a numeric key is missing or not a
        // number, which aborts init and with it the constructor; the same holds for each numeric
        // setting below.
        selectChannelConnector.setPort(Integer.valueOf(config.getProperty("http.connector.port")));
        this.server.addConnector(selectChannelConnector);

        //https connector
        // Setup SslContextFactory
        SslContextFactory sslContextFactory = new SslContextFactory();
        // The store paths are the eap.home system property with the configured path appended and
        // no separator added, e.g. a home of /opt/eap and a path of /keystore give
        // /opt/eap/keystore.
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
        sslSelectChannelConnector.setPort(Integer.valueOf(config.getProperty("https.connector.port")));
        sslSelectChannelConnector.setMaxIdleTime(Integer.valueOf(config
                .getProperty("max.idle.time")));
        sslSelectChannelConnector.setAcceptors(Integer.valueOf(config
                .getProperty("connector.acceptors")));
        sslSelectChannelConnector.setAcceptQueueSize(Integer.valueOf(config
                .getProperty("connector.accept.queue.size")));
        sslSelectChannelConnector.setLowResourcesMaxIdleTime(Integer.valueOf(config
                .getProperty("connector.accept.queue.size")));
        sslSelectChannelConnector.setLowResourcesConnections(Integer.valueOf(config
                .getProperty("low.resources.connections")));
        this.server.addConnector(sslSelectChannelConnector);

        //threadPool 
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMinThreads(Integer.valueOf(config.getProperty("min.threads")));
        threadPool.setMaxThreads(Integer.valueOf(config.getProperty("max.threads")));

        // Boolean.parseBoolean reads the configured string's own true/false value.
        threadPool.setDetailedDump(Boolean.parseBoolean(config.getProperty("detailed.dump")));
        // Replaces the server's default thread pool. The server flags after this use the same
        // Boolean.parseBoolean, so a missing key reads as false.
        this.server.setThreadPool(threadPool);

        //server config
        this.server.setStopAtShutdown(Boolean.parseBoolean(config.getProperty("stop.at.shutdown")));

        this.server
                .setSendServerVersion(Boolean.parseBoolean(config.getProperty("send.server.version")));

        this.server.setSendDateHeader(Boolean.parseBoolean(config.getProperty("send.date.header")));

        this.server.setDumpAfterStart(Boolean.parseBoolean(config.getProperty("dump.after.start")));

        this.server.setDumpBeforeStop(Boolean.parseBoolean(config.getProperty("dump.before.stop")));

        this.server.setGracefulShutdown(Integer.valueOf(config.getProperty("graceful.shutdown")));

        // Stored rather than applied here, because deployWebApps sets it on each web app.
        this.maxFormContentSize = Integer.valueOf(config.getProperty("max.form.content.size"));
    }

    private void setupDirectories() {
        Configuration config = ConfigurationLoader.load("jetty.properties");
        // These locals shadow the fields; each field is assigned only after its branch's checks
        // pass.
        String tmpDir = config.getProperty("tmp.dir");
        String webappsDir = config.getProperty("webapps");
        String contextPath = config.getProperty("context.path");

        // initial file system.
        if (!StringUtils.isEmpty(tmpDir)) {
            // Only a non-empty tmp.dir is prepared and stored; when it is empty, the tmpDir field
            // stays null.
            File work = new File(tmpDir);

            if (!work.exists()) {
                // mkdir creates a single level, so the parent of tmp.dir must already exist.
                if (!work.mkdir()) {
                    throw new StartupException("can't create work directory");
                }

            } else {
                if (!work.isDirectory()) {
                    // A plain file at that path is deleted and replaced by a directory.
                    if (work.delete()) {
                        if (!work.mkdir()) {
                            throw new StartupException("can't create work directory ");
                        }
                    } else {
                        throw new StartupException("can't create work directory ");
                    }
                } else {
                    // On systems other than Linux, an existing directory is emptied by deleting
                    // and recreating it; on Linux it is kept with its contents.
                    if (!SystemUtil.isLinuxOS()) {
                        if (this.deleteRecursively(work)) {
                            //达到重置状态目的
                            if (!work.mkdir()) {
                                throw new StartupException("can't create work directory");
                            }
                        } else {
                            throw new StartupException("can't delete work directory ");
                        }
                    }
                }
            }

            this.tmpDir = tmpDir;
        }

        // contextPath is recorded only together with a non-empty webapps directory.
        if (!StringUtils.isEmpty(webappsDir)) {
            this.webappsDir = webappsDir;
            if (!StringUtils.isEmpty(contextPath)) {
                this.contextPath = contextPath;
            }
        }
    }

    /**
     * 
     * Delete the directory recursively.
     *
     * @param path
     *            the file to delete.
     * @return delete success or not.
     */
    private boolean deleteRecursively(File path) {
        // Deletes children depth-first and returns false at the first one that can't be removed,
        // leaving the rest in place. Otherwise the file, or the now empty directory, is deleted
        // itself.
        if (path.isDirectory()) {
            String[] files = path.list();
            for (int i = 0; i < files.length; i++) {
                boolean delete = this.deleteRecursively(new File(path, files[i]));
                if (!delete) {
                    return false;
                }
            }
        }
        return path.delete();
    }

    public void loadXmlConfig(String xmlFilePath) {
        try {
            // Applies a Jetty XML file to the server built in init; any failure is logged and
            // rethrown as StartupException.
            XmlConfiguration serverConf = new XmlConfiguration(new FileInputStream(xmlFilePath));

            serverConf.configure(this.server);

        } catch (Exception e) {
            LOGGER2.error("fail read xml config .", e);

            throw new StartupException(e);
        }
    }

    private void deployWebApps() {
        ContextHandlerCollection handlerCollection = new ContextHandlerCollection();
        File dirs = FileUtil.getFile(this.webappsDir);
        // When the webapps directory is missing or is not a directory, no handler is set here.
        if (null != dirs && dirs.isDirectory()) {
            String[] warFiles = dirs.list();
            for (String warFileName : warFiles) {
                WebAppContext webapp = new WebAppContext();
                // Every entry gets the same context path, so several entries in the directory
                // would share one path.
                webapp.setContextPath(this.contextPath);
                webapp.setWar(this.webappsDir + File.separator + warFileName);

                // Each web app gets its own temp folder under tmpDir, named after the entry, e.g.
                // eap.war gives tmpDir/eap.
                File tmpDir2 = FileUtil.getFile(this.tmpDir + File.separator
                        + this.stripWarExtension(warFileName));
                webapp.setTempDirectory(tmpDir2);
                webapp.setMaxFormContentSize(this.maxFormContentSize);
                // The JSP servlet of webdefault.xml ("jsp") compiles its pages with the JDK's javac,
                // which takes no source or target below 7, against the controller's class path
                // (Jetty finds none on Java 9 and later).
                ServletHolder jsp = new ServletHolder();
                jsp.setName("jsp");
                jsp.setInitParameter("compilerSourceVM", "1.8");
                jsp.setInitParameter("compilerTargetVM", "1.8");
                jsp.setInitParameter("classpath", System.getProperty("java.class.path"));
                webapp.getServletHandler().addServlet(jsp);
                handlerCollection.addHandler(webapp);
                // The same collection is set on every pass, so it ends up holding all the web
                // apps.
                this.server.setHandler(handlerCollection);

            }
        }

    }

    private String stripWarExtension(String name) {
        // Drops the last four characters, the .war suffix, e.g. api.war gives api; a name shorter
        // than four characters throws StringIndexOutOfBoundsException.
        return name.substring(0, name.length() - 4);
    }

    public String getContextPath() {
        return this.contextPath;
    }

    public String getWebappsDir() {
        return this.webappsDir;
    }

    public String getTmpDir() {
        return this.tmpDir;
    }

}
