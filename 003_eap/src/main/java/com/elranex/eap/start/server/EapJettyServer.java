/*
 * Builds an embedded Jetty server from jetty.properties and runs it under the EapAbstractServer
 * life cycle. The superclass constructor calls configure(), which first prepares the work
 * directory, then sets the connectors, thread pool and server flags, and last registers one web
 * application per entry in the webapps directory. The superclass start() checks through checkEnv()
 * that both ports are free before doStart() starts Jetty. join() then blocks until the server
 * ends.
 */
package com.elranex.eap.start.server;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.EapStartException;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>Web Server</b>
 * used to read Jetty relative configuration from properties instead of XML.
 */
public class EapJettyServer extends EapAbstractServer {

	/**
	 * These fields are assigned in configure() while the superclass constructor is running. They
	 * have no initializers, because a subclass initializer runs afterwards and would overwrite the
	 * values set there.
	 */
	private Server jettyServer;
	private String contextPath ;
	private String warApps ; 
	private String tmpDir ;
	private int maxfomrcontentsize;
	private static final Logger logger = LoggerFactory.getLogger(EapJettyServer.class);

	@Override
	public void doStart() {
		try {
			jettyServer.start();
		} catch (Exception e) {
			logger.error("fail to start up jetty server .", e);
			System.out.println("fail to start jetty server");
			// Rethrown so that start() in the superclass sets the state to FAILED and passes it on.
			throw new EapStartException(e);
		}
		FacadeUtil.sendCommand(LaunchInfoBean.InfoType.MSG, "Web server started");
	}

	@Override
	public void doStop() {
	}

	@Override
	protected void configure() {
		// The order matters: setWebEnv sets tmpDir, warApps and contextPath, and setWebParams sets
		// the form size limit. applyHandle reads all of them.
		jettyServer = new Server();
		setWebEnv();
		setWebParams();
		applyHandle();
	}
	
	
	@Override
	protected void checkEnv() {
		Configuration conf = ConfigurationLoader.load("jetty.properties");
		
		String httpPort = conf.getProperty("http.connector.port");
		String httpsPort = conf.getProperty("https.connector.port");
		
		// checkPort throws EapStartException at the first occupied port, so start() stops before
		// doStart runs.
		checkPort(httpPort,httpsPort);
	}

	
	public void join() {
		try {
			// Blocks the calling thread until Jetty's thread pool ends. An interrupt is rethrown
			// as EapStartException.
			jettyServer.join();
		} catch (InterruptedException e) {
			logger.error("fail to join thread .", e);
			throw new EapStartException(e);
		}
	}
	
	private void setWebParams() {
		Configuration conf = ConfigurationLoader.load("jetty.properties");
		// Create http connector.
		SelectChannelConnector selectConnector = new SelectChannelConnector();
		selectConnector.setPort(Integer.valueOf(conf.getProperty("http.connector.port")));
		jettyServer.addConnector(selectConnector);
		
		SslContextFactory sslContext = new SslContextFactory();
		// The home directory and the relative path are joined without a separator, so the property
		// must begin with one. For example, /home/eap and /keys/store.jks give
		// /home/eap/keys/store.jks.
		sslContext.setKeyStorePath(System.getProperty("eap.home") + conf.getProperty("key.store.path"));
		sslContext.setKeyStorePassword(conf.getProperty("ssl.key.store.password"));
		sslContext.setKeyManagerPassword(conf.getProperty("ssl.manager.password"));
		sslContext.setTrustStore(System.getProperty("eap.home") + conf.getProperty("trust.store.path"));
		sslContext.setTrustStorePassword(conf.getProperty("ssl.trust.store.password"));
		// Create https connector.
		SslSelectChannelConnector sslConnector = new SslSelectChannelConnector(sslContext);
		sslConnector.setPort(Integer.valueOf(conf.getProperty("https.connector.port")));
		sslConnector.setMaxIdleTime(Integer.valueOf(conf.getProperty("max.idle.time")));
		sslConnector.setAcceptors(Integer.valueOf(conf.getProperty("connector.acceptors")));
		sslConnector.setAcceptQueueSize(Integer.valueOf(conf.getProperty("connector.accept.queue.size")));
		sslConnector.setLowResourcesMaxIdleTime(Integer.valueOf(conf.getProperty("connector.accept.queue.size")));
		sslConnector.setLowResourcesConnections(Integer.valueOf(conf.getProperty("low.resources.connections")));
		jettyServer.addConnector(sslConnector);
		
		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setMinThreads(Integer.valueOf(conf.getProperty("min.threads")));
		threadPool.setMaxThreads(Integer.valueOf(conf.getProperty("max.threads")));
		// Boolean.parseBoolean gives false for a missing key or for any text other than "true" in
		// any case. A missing numeric key throws NumberFormatException.
		threadPool.setDetailedDump(Boolean.parseBoolean(conf.getProperty("detailed.dump")));
		jettyServer.setThreadPool(threadPool);
		jettyServer.setStopAtShutdown(Boolean.parseBoolean(conf.getProperty("stop.at.shutdown")));
		jettyServer.setSendServerVersion(Boolean.parseBoolean(conf.getProperty("send.server.version")));
		jettyServer.setSendDateHeader(Boolean.parseBoolean(conf.getProperty("send.date.header")));
		jettyServer.setDumpAfterStart(Boolean.parseBoolean(conf.getProperty("dump.after.start")));
		jettyServer.setDumpBeforeStop(Boolean.parseBoolean(conf.getProperty("dump.before.stop")));
		jettyServer.setGracefulShutdown(Integer.valueOf(conf.getProperty("graceful.shutdown")));
		maxfomrcontentsize = Integer.valueOf(conf.getProperty("max.form.content.size"));
	}
	
	private void setWebEnv(){
		Configuration conf = ConfigurationLoader.load("jetty.properties");
		// These locals shadow the fields of the same names. The fields are set only after the
		// values are checked.
		String tmpDir =  conf.getProperty("tmp.dir");
		String warApps = conf.getProperty("webapps");
		String contextPath = conf.getProperty("context.path");
		// set work directory.
		if(!StringUtil.isNull(tmpDir)){
			File file = new File(tmpDir);
			if (!file.exists()) {
				if(!file.mkdir()){
					throw new EapStartException("can't create work directory");
				}
			} else if (!file.isDirectory()) {
				if (file.delete()) {
					if(!file.mkdir()){
						throw new EapStartException("can't create work directory ");
					}
				}else{
					throw new EapStartException("can't create work directory ");
				}
				
			} else {
				if(deleteDir(file)){
					if(!file.mkdir()){
						throw new EapStartException("can't create work directory");
					}
				}else{
					throw new EapStartException("can't delete work directory ");
				}
 				
			}
			this.tmpDir = tmpDir;
		}
		
		// set war packages location
		if(!StringUtil.isNull(warApps)){
			this.warApps = warApps ;
			// contextPath is kept only when webapps is set as well.
			if(!StringUtil.isNull(contextPath)){
				this.contextPath = contextPath;
			}
		}
	}
	

	/**
	 * Deletes depth-first. It stops at the first entry that cannot be removed, returning false and
	 * leaving the rest in place.
	 */
	private boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	
	public void readXmlConfig(String xmlConfigPath) {
		try {
			XmlConfiguration configuration = new XmlConfiguration(new FileInputStream(xmlConfigPath));
			// Applies the Jetty XML settings on top of the server already built from the
			// properties. Any failure is rethrown as EapStartException.
			configuration.configure(jettyServer);
		} catch (Exception e) {
			logger.error("fail read xml config .", e);
			throw new EapStartException(e);
		}
	}
	
	private void applyHandle(){
		ContextHandlerCollection handler = new ContextHandlerCollection();
		WebAppContext webapp;
		File wars = FileUtil.getFile(warApps);
		// A missing or non-directory webapps path leaves the server with no handler. Otherwise
		// every entry gets its own context in one shared collection, with the same contextPath and
		// form size limit.
		if(null != wars && wars.isDirectory()){
			for(String warName : wars.list()){
				webapp = new WebAppContext();
				webapp.setContextPath(contextPath);
				webapp.setWar(warApps + File.separator + warName);
				// For example, portal.war unpacks under the path tmpDir/portal.
				webapp.setTempDirectory(FileUtil.getFile(tmpDir + File.separator + getWorkName(warName)));
				webapp.setMaxFormContentSize(maxfomrcontentsize);
				handler.addHandler(webapp);
				jettyServer.setHandler(handler);
			}
		}
	}
	
	private String getWorkName(String warName){
		// Drops the last four characters, the length of an extension such as .war.
		return warName.substring(0, warName.length() - 4);
	}

	public String getContextPath() {
		return this.contextPath ;
	}
	public String getWarPath() {
		return this.warApps ;
	}
	public String getTmpDir() {
		return this.tmpDir ;
	}
	
}
