/*
 * Prepares and supervises an application process together with its MongoDB daemon. prepare() must
 * run first: init() resolves the home directory, sets system properties from property files, looks
 * up the RMI launch info and starts a heartbeat thread. It then reads the peer process id from the
 * pid file, loads configurations and the model map, starts mongod (repairing and restarting it
 * once if it is not running) and resets a firewall rule. startup() then runs the XML task group.
 * The heartbeat thread, and ShutdownTask when scheduled, restart a dead mongod and call stop()
 * once the peer process is found dead.
 */
package com.elranex.eap.start;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.controller.Controller;
import com.elranex.eap.domain.modeldb.ModelMapDbFactory;
import com.elranex.eap.i18n.L;
import com.elranex.eap.net.security.RsaCipher;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.EapStartException;
import com.elranex.eap.start.server.EapMongoDbServer;
import com.elranex.eap.task.EapTaskEngine;
import com.elranex.eap.task.EapTaskGroup;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.encrypt.PasswordUtil;
import com.elranex.eap.util.crypto.Rc4Streams;
import com.elranex.eap.util.system.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Title EapBootstrap.java
 * @ClassName: EapBootstrap
 * @Description: 启动时任务
 * 
 */
public class EapBootstrap {
	private static final Logger logger = LoggerFactory.getLogger(EapBootstrap.class);
	/**
	 * Starts as the eap.home property or ".", and eapSystemProperty replaces it with its canonical
	 * path; the pid file and the properties directory are resolved from it.
	 */
	private String _eapHome;
	private String _binHome;
	private EapMongoDbServer mongoDbServer;
	/**
	 * Last line of the pid file, or null if the file was absent; the heartbeat thread and
	 * ShutdownTask check this process.
	 */
	private String applicationProcessId;
	/**
	 * This JVM's own process id, which stop() kills as its last step.
	 */
	private String eapProcessId;
	private Object _lock = new Object();
	/**
	 * Read and set only inside synchronized(_lock), so a ShutdownTask tick skips its check while
	 * another one is still running.
	 */
	private volatile boolean _checking = false;
	private boolean systemGcEnable = false;
	/**
	 * Used both as the ShutdownTask period in seconds and as the number of successful heartbeats
	 * between mongod checks.
	 */
	private final int MONGO_CHECK_INTERVAL = 10;
	
	/**
	 * Static, so every instance shares this one scheduling thread.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * eapSystemProperty, reached through initSystemProperty, sets systemGcEnable before the
	 * heartbeat thread starts and reads it.
	 */
	protected synchronized void init() {
		_eapHome = System.getProperty("eap.home", ".");
		
		// step 0 generate private key for netty
		initNettyPrivateKey();
		
		// step 1 : initSystemProperty
		initSystemProperty();
		
		// init rmi
		this.rmiInit();
		
		systemHeartbeat();// system heart beat for auto start
	}

	//generate private key for netty .
	private void initNettyPrivateKey(){
		RsaCipher.initilize();
	}
	
	private void initSystemProperty() {
		eapSystemProperty();
		mongoSystemProperty();
		jettySystemProperty();
	}
	
	/**
	 * Existing files are never overwritten; the random credentials are generated on every call and
	 * are simply dropped when the file exists. Write and close errors are only logged.
	 */
	private void createMongoUserFileIfNeed() {
		File userFile = new File(
				_eapHome + File.separator + "properties" + File.separator + "mongodb-user.properties");

		String username = "tpeap";
		String password = Rc4Streams.randomString(6);
		String encryptedUsername = PasswordUtil.encryRC4String(username, PasswordUtil.getEncryptKey());
		String encryptedPassword = PasswordUtil.encryRC4String(password, PasswordUtil.getEncryptKey());

		if (!userFile.exists()) {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(userFile));
				writer.write("eap.mongo.username=" + encryptedUsername);
				writer.write("\n");
				writer.write("eap.mongo.password=" + encryptedPassword);
				writer.flush();
			} catch (IOException e) {
				logger.warn("write exception ", e);
			} finally {
				try {
					if (writer != null)
						writer.close();
				} catch (IOException e) {
					logger.warn("close exception ", e);
				}
			}
		}
	}
	
	/**
	 * Reverses createMongoUserFileIfNeed with the same key; if either key is missing or empty,
	 * startup is aborted with EapStartException.
	 */
	private void mongoUserSystemProperty() {
		// mongoDbUser user/password
		Configuration mongoUserConf = ConfigurationLoader.load("mongodb-user.properties");
		String encryptedUsername = mongoUserConf.getProperty("eap.mongo.username");
		String encryptedPassword = mongoUserConf.getProperty("eap.mongo.password");
		if (!StringUtil.isNull(encryptedUsername) && !StringUtil.isNull(encryptedPassword)) {
			String username = PasswordUtil.decryRC4(encryptedUsername, PasswordUtil.getEncryptKey());
			String password = PasswordUtil.decryRC4(encryptedPassword, PasswordUtil.getEncryptKey());
			System.setProperty("eap.mongo.username", username);
			System.setProperty("eap.mongo.password", password);
		} else {
			logger.error("username or password is null");
			throw new EapStartException("username or password is null");
		}
	}
	
	private void eapSystemProperty() {

		try {
			// With eap.home unset and the working directory /opt/app, this gives /opt/app, and the
			// next line gives /opt/app/bin.
			_eapHome = new File(_eapHome).getCanonicalPath();
			_binHome = new File(_eapHome, "/bin").getCanonicalPath();
		} catch (IOException e) {
			logger.error("fail to get eap home property .", e);
			throw new EapStartException(e);
		}

		System.setProperty("eap.home", _eapHome);
		System.setProperty("eap.home.bin", _binHome);
		initSystemGcEnable();
	}
	
	private void initSystemGcEnable(){
		Configuration eapConf = ConfigurationLoader.load("eap.properties");
		// Boolean.valueOf returns false for null or any text other than a case-insensitive "true".
		systemGcEnable = Boolean.valueOf(eapConf.getProperty("eap.system.gc.enable"));
	}
	
	private void jettySystemProperty() {
		Configuration jettyconf = ConfigurationLoader.load("jetty.properties");
		
		// System.setProperty throws NullPointerException when the key is missing from
		// jetty.properties.
		System.setProperty("https.connector.port", jettyconf
				.getProperty("https.connector.port"));
	}
	private void mongoSystemProperty() {
		Configuration conf = ConfigurationLoader.load("mongodb.properties");
		System.setProperty("eap.mongo.database", conf.getProperty("eap.mongo.database"));
		System.setProperty("eap.mongod.port", conf.getProperty("eap.mongod.port"));
	}
	
	/**
	 * Must follow init(), because getPidFile depends on _eapHome. Only the last line of the file
	 * is kept. The file is then deleted, and a failed delete is only logged.
	 */
	protected void record() {

		try {
			eapProcessId = SystemUtil.getCurrentSystemProcessID();
			File pidFile = getPidFile();
			if (pidFile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(pidFile));
				String line = null;
				while (null != (line = reader.readLine())) {
					applicationProcessId = line;
				}
				reader.close();
			}
			logger.debug("eap process id is :" + eapProcessId + "; application process id is "
					+ applicationProcessId);
			boolean delete =  pidFile.delete();
			if(!delete)
				logger.debug("fail to delete pid file");
		} catch (IOException e) {
			logger.error("fail to record process ids .", e);
			throw new EapStartException(e);
		}
	}
	
	protected File getPidFile(){
		return new File(_eapHome + "/data", "pid");
	}

	/**
	 * Waits without a time limit for mongod to stop, and an interrupt only logs and keeps waiting.
	 * After the lock file is deleted, the JVM kills its own process.
	 */
	public void stop() {
		try {
			if (mongodbIsRunning())
				mongoDbServer.stop();
			while (mongodbIsRunning()) {
				try {
					logger.debug("mongodb is still running.");
					Thread.sleep(200);// not limit the time , if stop failed, need human intervene .
				} catch (InterruptedException e) {
					logger.warn(e.getLocalizedMessage());
				}
			}
			mongoDbServer.deleteLockFile();
			logger.debug("success to shutdown mongo database");
			SystemUtil.killProcessByProcessID(eapProcessId);
			logger.debug("success to kill process :" + eapProcessId);
		} catch (IOException e) {
			logger.error("fail to stop eap .", e);
			throw new EapStartException(e);
		}
	}

	protected void loadConfigurations() {

		try {
			ConfigurationLoader.loadConfigurationDir(getConfigurationsFileDir());
		} catch (IOException e) {
			logger.error("fail to load configurations .", e);
			throw new EapStartException(e);
		}
	}
	
	protected void loadModelMap(){
		try {
			ModelMapDbFactory.loadModelMapJsonFile(getConfigurationsFileDir() + "/model_map.json");
		} catch (IOException e) {
			logger.error("fail to loadModelMapJsonFile.", e);
			throw new EapStartException(e);
		}
	} 

	/**
	 * Throws NullPointerException if no server has been created yet.
	 */
	private boolean mongodbIsRunning() {
		return mongoDbServer.isRunning();
	}

	private File getConfigurationsFileDir() {
		return new File(_eapHome, "properties");
	}
	
	// application exit listener and auto start application
	private void applicationExitListener(){
		// First run after 10 seconds, then every 10 seconds on the shared single thread.
		executor.scheduleAtFixedRate(new ShutdownTask(), MONGO_CHECK_INTERVAL, MONGO_CHECK_INTERVAL, TimeUnit.SECONDS);
	}
	
	//restart mongod automatic
	private void restartMongod() {
		repairMongoDb();
		startMongoDb();
	}
	protected void startMongoDb(){
		if(null == mongoDbServer)
			mongoDbServer = new EapMongoDbServer();
		mongoDbServer.start();
	}
	/**
	 * A running server is stopped before repair; if there is none, a fresh one is created so that
	 * repair has a target.
	 */
	private void repairMongoDb(){
		if(null != mongoDbServer){ //repair
			mongoDbServer.stop();
			mongoDbServer.repair();
		}else{
			mongoDbServer = new EapMongoDbServer();
			mongoDbServer.repair();
		}
	}

	/**
	 * Order matters: init sets eap.home, record needs _eapHome, and configurations must load
	 * before eap.properties and the model map are read. The MongoDB executables are renamed before
	 * mongod is first started.
	 */
	public void prepare() {
		this.init();

		this.record();

		logger.debug("Load configuration ...");
		this.loadConfigurations();

		Configuration configuration = ConfigurationLoader.load("eap.properties");
		this.loadModelMap();
		logger.debug("Load model-map succeeded!");
		// check version between model_map.json file and db
		ModelMapDbFactory.checkAndGetModelVersion("EAP220","2.0.0 Build ");

		// Reads eap.language from the eap.properties configuration loaded above.
		L.setLanguageType(configuration.getProperty("eap.language"));
		
		renameMongoDbFile();
		
		ensureStartMongoDb();
		addFireWallRule();
	}
	
	private void addFireWallRule(){
		// Any existing rule is removed first, so a restart does not stack a second copy.
		SystemUtil.deleteFireWallRule();
		SystemUtil.addFireWallRule();
	}

	/**
	 * Only one retry is made: repair followed by start, with no further check of the result.
	 */
	private void ensureStartMongoDb() {
		this.startMongoDb();
		if (!mongodbIsRunning()) {
			this.restartMongod();
		}
	}
	
	/**
	 * Runs under _lock. If the first check finds the peer dead, it rechecks up to four times, one
	 * second apart, and calls stop() only if all four fail. For example, a process seen again on
	 * the third recheck leaves reCheckTimes at 3, so mongod is checked instead.
	 */
	class ShutdownTask implements Runnable {
		public void run() {
			synchronized (_lock) {
				// try to lock when ApplicationExitListener running , should not run ,
				// prevent task executed by many times when previous task haven't executed over .
				if (_checking)
					return;
				_checking = true;
				try {
					logger.debug("start to check application process: " + applicationProcessId);
					if (null == applicationProcessId) {
						logger.debug("application process id is null");
						return;
					}
					boolean applicationRunning = SystemUtil.checkProcess(applicationProcessId);
					int reCheckTimes = 0;
					if(!applicationRunning){
						while((reCheckTimes < 4) && (!applicationRunning)){
							Thread.sleep(1000);
							applicationRunning = SystemUtil.checkProcess(applicationProcessId);
							reCheckTimes ++ ;
						}
					}
					
					// reCheckTimes stays 0 when the first check succeeds, so reaching 4 means
					// every recheck failed.
					if (reCheckTimes == 4 && !applicationRunning) {
						logger.debug("application isn't running , should exit");
						stop();
					} else {
						logger.debug("checked result : application is still running");
						if(systemGcEnable)
							System.gc();
						boolean mongodRunning = mongodbIsRunning();
						if (!mongodRunning && Controller.isStarted()) {
							logger.debug("mongod was shutdown , restarting it");
							restartMongod();
						}
					}
				} catch (IOException | InterruptedException e) {
					logger.warn(e.getLocalizedMessage());
				}
				// Cleared after each run so that the next scheduled tick can check again.
				_checking = false;
			}
		}
	}
	
	/**
	 * The 64-bit executables take the plain names. Any existing target is deleted first, because
	 * File.renameTo may fail when the target already exists.
	 */
	private void renameMongoDbFile(){
		String binHome = System.getProperty("eap.home.bin");
		File mongo64 = new File(binHome, "mongo64.exe");
		File mongo = new File(binHome, "mongo.exe");
		File mongod64 = new File(binHome, "mongod64.exe");
		File mongod = new File(binHome, "mongod.exe");
		
		if(mongo64.exists()){
			if(mongo.exists())
				mongo.delete();
			mongo64.renameTo(mongo);
		}
		
		if(mongod64.exists()){
			if(mongod.exists())
				mongod.delete();
			mongod64.renameTo(mongod);
		}
		
	}
	
	public void startup() throws Exception {
		// Relies on eap.home having been set to the canonical home in prepare().
		String filePath = System.getProperty("eap.home") + File.separator + "xml" + File.separator + "startup-tasks.xml";
		EapTaskGroup group = new EapTaskGroup(filePath);
		EapTaskEngine.runTasks(group);
	}
	
	protected void rmiInit() {
		String port = System.getProperty("eap.rmi.port");
		logger.debug("rmi port : " + port);
		if (port == null || port.isEmpty()) {
			Configuration configuration = ConfigurationLoader.load("eap.properties");
			port = configuration.getProperty("eap.rmi.port");
		}

		try {
			String rmiUrl = "rmi://localhost:" + port + "/eap-launch-info";
			LaunchInfoBean launchInfoBean = (LaunchInfoBean) Naming.lookup(rmiUrl);
			FacadeUtil.setLaunchInfo(launchInfoBean);
		} catch (Exception e) {
			logger.error("failed to init rmi : ", e);
		}
	}
	
	/**
	 * The settings are read once when the thread starts; a missing or non-numeric value throws
	 * NumberFormatException and ends the thread. The interval is in milliseconds, because it is
	 * passed to Thread.sleep.
	 */
	private void systemHeartbeat() {
		new Thread(new Runnable() {
			private int errorNum = 0;
			private int mongoCheckCount = 0;
			private int gcCount = 0;
			
			public void run() {
				Configuration configuration = ConfigurationLoader.load("eap.properties");
				int interval = Integer.valueOf(configuration.getProperty("eap.heartbeat.interval"));
				int times = Integer.valueOf(configuration.getProperty("eap.heartbeat.times"));
				int gcInterval = Integer.valueOf(configuration.getProperty("eap.system.gc.interval"));
				
				while (true) {
					try {
						logger.debug("send heartbeat...");
						FacadeUtil.sendHeartbeat();
						// Any success resets the failure streak, so only consecutive failures
						// count toward times.
						errorNum = 0;
						
						mongoCheckCount ++;
						// With MONGO_CHECK_INTERVAL at 10, mongod is checked on every tenth
						// successful heartbeat.
						if(mongoCheckCount >= MONGO_CHECK_INTERVAL){
							boolean mongodRunning = mongodbIsRunning();
							if (!mongodRunning && Controller.isStarted()) {
								logger.debug("mongod was shutdown , restarting it");
								restartMongod();
							}
							mongoCheckCount = 0;
						}
						
						gcCount ++;
						if(gcCount >= gcInterval){
							if(systemGcEnable)
								System.gc();
							gcCount = 0;
						}
						
					} catch (RemoteException e) {
						logger.debug("failed to send heartbeat: ", e);

						// 当heartbeat发送times次都失败的情况下，认为项目服务没启动或者失败的状态下，需要关闭项目。
						errorNum ++;
						// For example, with times 3 the peer process is checked after the third
						// failure in a row. A live process resets the streak, and a dead one stops
						// everything.
						if (errorNum >= times) {
							try {
								boolean applicationRunning = SystemUtil.checkProcess(applicationProcessId);
								logger.debug("application check result : " + applicationRunning + " pid is "
										+ applicationProcessId);
								if(!applicationRunning){
									logger.debug("EAP Controller is not running, exit...");
									stop();
								}else
									errorNum = 0;
							} catch (IOException e1) {
								logger.debug("EAP Controller is not running, exit...");
								stop();
							}
						}
					}
					try {
						// Interrupts are ignored, so the loop never ends on its own.
						Thread.currentThread().sleep(interval);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}	
}
