package com.elranex.eap.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the configuration files of ${eap.home}/properties (eap.properties, netty.properties,
 * jetty.properties, mongodb.properties ...) and keeps each one by its file name.
 *
 */
public class ConfigurationLoader {
    /**
     * logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationLoader.class);

    /**
     * suffix of the configuration files.
     */
    private static final String SUFFIX = ".properties";

    /**
     * loaded configurations by file name.
     */
    private static final Map<String, Configuration> configurations = new ConcurrentHashMap<String, Configuration>();

    private ConfigurationLoader() {
    }

    /**
     * load every *.properties file of a directory, replacing those loaded before.
     *
     * @param dir   the properties directory.
     * @throws IOException  when the directory or a file cannot be read.
     */
    public static void load(File dir) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (files == null) {
            throw new IOException("not a readable directory: " + dir);
        }
        // A file that fails to read stops the loop with its IOException; files before it are
        // already stored.
        for (File file : files) {
            // Only plain files ending in .properties; a cached name is replaced, while cached
            // names with no file here stay.
            if (file.isFile() && file.getName().endsWith(SUFFIX)) {
                configurations.put(file.getName(), new Configuration(read(file)));
            }
        }
    }

    /**
     * configuration of a file, read on first use from ${eap.home}/properties or else from the
     * classpath root.
     *
     * @param fileName  name of the file, e.g. "netty.properties".
     * @return  the configuration, without properties if the file is found nowhere (such an empty
     *          one is not kept).
     */
    public static Configuration load(String fileName) {
        // A cached entry, including one from load(File), is returned without reading the file
        // again.
        Configuration configuration = configurations.get(fileName);
        if (configuration != null) {
            return configuration;
        }
        Properties properties = new Properties();
        boolean found = false;
        try {
            String home = System.getProperty("eap.home");
            // Without eap.home only the classpath is tried.
            File file = home == null ? null : new File(new File(home, "properties"), fileName);
            if (file != null && file.isFile()) {
                properties = read(file);
                found = true;
            } else {
                // Resource names have no leading slash, so this is the classpath root.
                InputStream in = ConfigurationLoader.class.getClassLoader().getResourceAsStream(fileName);
                if (in != null) {
                    try {
                        properties.load(in);
                        found = true;
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (IOException e) {
            // A read error leaves found false: the result, possibly partly filled, is returned but
            // not kept, so the next call reads again.
            logger.error("fail to load configuration file " + fileName, e);
        }
        configuration = new Configuration(properties);
        if (!found) {
            // not kept, so a call after eap.home is set still finds the file
            logger.warn("configuration file {} not loaded", fileName);
            return configuration;
        }
        // If another thread stored this name first, its instance is returned, so callers share one
        // Configuration per name.
        Configuration loaded = configurations.putIfAbsent(fileName, configuration);
        return loaded != null ? loaded : configuration;
    }

    /**
     * read a properties file.
     */
    private static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
