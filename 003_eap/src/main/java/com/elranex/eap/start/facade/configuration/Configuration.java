/*
 * Loads the application's general settings once, when the class is first used, and exposes them
 * through static get. The static block works out the install layout from the location of the
 * running code and publishes it as the system properties eap.home.bin and eap.home. It then reads
 * eap.properties from disk, or from the classpath if the file is absent. Lookups check the loaded
 * properties first and fall back to system properties. A jetty.properties file under eap.home, if
 * it exists, is copied into eap.jetty.port.
 */
package com.elranex.eap.start.facade.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * general configuration
 *
 */
public class Configuration {
    /**
     * This is declared above the static block, so it is already assigned when the block calls
     * setProperties on it.
     */
    private static Configuration configuration = new Configuration();

    static {
        Properties properties = null;
        String filePath = null;
        File propFile = null;
        String dir = "properties";
        String file = "eap.properties";
        // Debug mode (-Ddebug=true) expects eap.properties directly in the code location.
        // Otherwise it expects a properties subfolder under the parent of the code location.
        boolean isDebug = "true".equals(System.getProperty("debug"));
        if (isDebug) {
            filePath = file;
        } else {
            filePath = dir + File.separator + file;
        }

        URL location = Configuration.class.getProtectionDomain().getCodeSource().getLocation();
        String paths = null;
        try {
            paths = URLDecoder.decode(location.getPath(), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // In normal mode the code location is a jar, such as /opt/eap/lib/x.jar. Here binPath
        // becomes /opt/eap/lib and eap.home becomes /opt/eap.
        String binPath = isDebug ? paths : getParentPath(paths);

        System.setProperty("eap.home.bin", binPath);
        System.setProperty("eap.home", getParentPath(binPath));

        filePath = isDebug ? binPath + File.separator + filePath : System.getProperty("eap.home") + File.separator
                + filePath;

        propFile = new File(filePath);

        if (propFile.exists()) {
            FileInputStream fis = null;
            properties = new Properties();
            try {
                fis = new FileInputStream(propFile);
                properties.load(fis);
                configuration.setProperties(properties);
            } catch (IOException e) {
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {

                }
            }
        } else {
            // Fallback when no file exists on disk: eap.properties is loaded from the root of the
            // classpath.
            InputStream in = Configuration.class.getClassLoader().getResourceAsStream(file);
            Properties prop = new Properties();
            try {
                prop.load(in);
                configuration.setProperties(prop);
            } catch (IOException e) {
            }

        }
        // This must run after eap.home has been set above, because it builds its path from that
        // property.
        getJettyPort();

    }

    /**
     * Has no body. Calling it only forces the static initializer to run at a chosen moment.
     */
    public static void init() {
    }

    public static String get(String key) {
        return configuration.getProperty(key);
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * A key in the loaded properties wins. When no properties were loaded, or the key is missing,
     * the JVM system property of the same name is returned, or null.
     */
    public String getProperty(String key) {
        String value = null;
        if (properties != null) {
            value = (String) properties.get(key);
        }
        if (value == null) {
            return System.getProperty(key);
        }
        return value;
    }

    private Properties properties;

    public static void main(String[] args) {
        boolean isDebug = "true".equals(System.getProperty("debug"));
        URL location = Configuration.class.getProtectionDomain().getCodeSource().getLocation();
        String paths = null;
        try {
            paths = URLDecoder.decode(location.getPath(), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String binPath = isDebug ? paths : getParentPath(paths);

        System.err.println("eap.home.bin" + binPath);
        System.err.println("eap.home" + getParentPath(binPath));

        System.err.println(getParentPath("/home/sampleuser/eap/lib/com.tp-link.eap.start-0.0.1-SNAPSHOT.jar"));
    }

    /**
     * Strips the last path segment by removing a trailing slash followed by letters, digits, dots,
     * dashes, underscores or spaces. If nothing was removed, the path is retried with the platform
     * separator so Windows backslash paths also work.
     */
    private static String getParentPath(String sharedPath) {
        String parentPath = sharedPath.replaceAll("\\/[\\.a-zA-Z0-9\\-\\_\\s]*$", "");
        //windows
        if (parentPath.endsWith(sharedPath)) {
            return sharedPath.replaceAll("\\" + File.separator + "[\\.a-zA-Z0-9\\-\\_\\s]*$", "");
        }
        return parentPath;
    }

    /**
     * Reads http.connector.port from eap.home/properties/jetty.properties and republishes it as
     * eap.jetty.port. It returns silently when the file does not exist.
     */
    private static void getJettyPort() {
        Properties properties = new Properties();
        String propertiesRoot = System.getProperty("eap.home") + File.separator + "properties";
        String propertiesFile = propertiesRoot + File.separator + "jetty.properties";
        File propFile = null;
        propFile = new File(propertiesFile);
        if (!propFile.exists()) {
            return;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(propFile);
            properties.load(fis);
            System.setProperty("eap.jetty.port", properties.getProperty("http.connector.port"));
        } catch (IOException e) {
        } finally {
            try {
                fis.close();
            } catch (IOException e) {

            }
        }
    }

}
