/*
 * Finds the installation home from the location of this class's own jar or class directory,
 * publishes it as the eap.home and eap.home.bin system properties, and loads eap.properties into
 * one shared instance during class initialisation. The home is found by stripping path segments
 * with resolveHome. With the system property debug=true the file is read beside the code location;
 * otherwise it is read from the properties folder under home, falling back to a classpath
 * eap.properties. getProperty answers from the loaded file first and from system properties
 * second.
 */
package com.elranex.eap.start.facade.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapProperties {
	/**
	 * Assigned before the static block runs, because static initialisers execute in textual order;
	 * the block then fills it through setProperties.
	 */
	private static EapProperties INSTANCE = new EapProperties();
	private static final Logger logger = LoggerFactory.getLogger(EapProperties.class);

	static {
		Properties props = null;
		boolean debug = "true".equals(System.getProperty("debug"));
		String propFileName = debug ? "eap.properties"
				: "properties" + File.separator + "eap.properties";

		URL url = EapProperties.class.getProtectionDomain().getCodeSource().getLocation();
		String libParentPath = null;
		try {
			libParentPath = URLDecoder.decode(url.getPath(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String eapHomeLibPath;
		// Outside debug mode the code source is the jar, e.g. /opt/eap/lib/start.jar: one
		// resolveHome gives /opt/eap/lib, the second gives the home /opt/eap, and the file is read
		// from /opt/eap/properties/eap.properties.
		if (debug) {
			eapHomeLibPath = libParentPath;
		} else {
			eapHomeLibPath = resolveHome(libParentPath);
		}

		String eapHome = resolveHome(eapHomeLibPath);
		String eapHomeBinPath = eapHome + File.separator + "bin";
		System.setProperty("eap.home", eapHome);
		System.setProperty("eap.home.bin", eapHomeBinPath);
		logger.debug("eap.home is {}, eap.home.bin is {}.", eapHome, eapHomeBinPath);

		String eapPropertiesPath;
		if (debug) {
			eapPropertiesPath = eapHomeLibPath + File.separator + propFileName;
		} else {
			eapPropertiesPath = System.getProperty("eap.home") + File.separator + propFileName;
		}
		File file = new File(eapPropertiesPath);
		if (file.exists()){
			props = new Properties();
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				props.load(is);
				INSTANCE.setProperties(props);
			} catch (IOException e) {
			} finally {
				try {
					is.close();
				} catch (IOException e){
				}
			}
		} else {
			InputStream inputStream = EapProperties.class.getClassLoader().getResourceAsStream("eap.properties");
			Properties prop = new Properties();
			try {
				prop.load(inputStream);
				INSTANCE.setProperties(prop);
			} catch (IOException e) {
			}
		}

		// Runs last because it reads eap.home, which is set above.
		loadJettyProperties();
	}

	/**
	 * Calling it triggers class initialisation, which runs the static loading block if it has not
	 * run yet.
	 */
	public static void preload() {}

	public static String getProperty(String key) {
		return INSTANCE.lookupProperty(key);
	}
	
	private Properties properties;
	public void setProperties(Properties props){
		properties = props;
	}
	/**
	 * Values from the loaded file take precedence; a missing key, or no file loaded at all, falls
	 * back to System.getProperty, which also exposes the eap.home and eap.jetty.port values set
	 * during initialisation.
	 */
	public String lookupProperty(String key){
		String val = null;
		if (properties != null){
			val = (String)properties.get(key);
		}
		if (val == null){
			return System.getProperty(key, null);
		}
		
		return val;
	}

	/**
	 * Repeats the static block's path derivation and prints to standard error the lib path, the
	 * derived home, and resolveHome applied to a fixed sample jar path.
	 */
	public static void printHomePaths(String[] args) {
		boolean debug = "true".equals(System.getProperty("debug"));
		URL url = EapProperties.class.getProtectionDomain().getCodeSource().getLocation();
		String libParentPath = null;
		try {
			libParentPath = URLDecoder.decode(url.getPath(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String eapHomeLibPath;
		if (debug) {
			eapHomeLibPath = libParentPath;
		} else {
			eapHomeLibPath = resolveHome(libParentPath);
		}
		System.err.println("eap.home.bin" + eapHomeLibPath);

		System.err.println("eap.home" + resolveHome(eapHomeLibPath) );

		System.err.println(resolveHome("/home/devuser/eap/lib/com.tp-link.eap.start-0.0.1-SNAPSHOT.jar"));
	}

	// strips the last path element, falling back to the platform separator
	private static String resolveHome(String path) {
		// Removes a trailing slash followed by a segment made only of letters, digits, dots,
		// hyphens, underscores or whitespace, e.g. /home/x/lib/a-1.jar becomes /home/x/lib; a last
		// segment with any other character leaves the path unchanged.
		String parentPath = path.replaceAll("\\/[\\.a-zA-Z0-9\\-\\_\\s]*$","");
		// parentPath is never longer than path, so this holds only when nothing was stripped; the
		// retry uses File.separator, which on Windows matches a backslash-separated last segment.
		if (parentPath.endsWith(path)) {
			parentPath = path.replaceAll( "\\" +File.separator+"[\\.a-zA-Z0-9\\-\\_\\s]*$","");
		}

		return parentPath;
	}

	/**
	 * Only when home/properties/jetty.properties exists, copies its http.connector.port into the
	 * eap.jetty.port system property.
	 */
	private static void loadJettyProperties() {
		Properties props = new Properties();
		String propFileName = System.getProperty("eap.home") + File.separator
				+ "properties" + File.separator + "jetty.properties";
		File file = new File(propFileName);
		if (!file.exists()){
			return;
		}

		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			props.load(is);
			System.setProperty("eap.jetty.port", props.getProperty("http.connector.port"));
		} catch (IOException ex) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				return;
			}
		}
	}

}
