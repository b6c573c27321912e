/*
 * Tests ConfigurationLoader against a temporary home folder. It loads the properties folder, reads
 * a file by name, and shows that a file missing on one lookup is read once it has been written.
 */
package com.elranex.eap.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The lookup the start rests on: files of the properties folder, and a file that appears after
 * the first lookup (mongodb-user.properties on a first start).
 */
public class ConfigurationLoaderTest {

    private static void write(File file, String text) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }

    @Test
    public void aFileMissingAtFirstIsFoundOnceItExists() throws IOException {
        File home = Files.createTempDirectory("eap-home").toFile();
        File properties = new File(home, "properties");
        properties.mkdirs();
        write(new File(properties, "a.properties"), "k=from-dir\n");
        String old = System.getProperty("eap.home");
        // eap.home is process-wide, so the finally block restores it, or clears it when it was
        // unset, and later tests don't see the temporary folder.
        System.setProperty("eap.home", home.getPath());
        try {
            ConfigurationLoader.load(properties);
            assertEquals("from-dir", ConfigurationLoader.load("a.properties").getProperty("k"));

            // A missing file gives empty properties rather than null or an exception. That miss
            // must not be remembered, because the same name is loaded again after the file is
            // written.
            assertNull(ConfigurationLoader.load("late-user.properties").getProperty("u"));
            write(new File(properties, "late-user.properties"), "u=x\n");
            assertEquals("x", ConfigurationLoader.load("late-user.properties").getProperty("u"));
        } finally {
            if (old == null) {
                System.clearProperty("eap.home");
            } else {
                System.setProperty("eap.home", old);
            }
        }
    }

    @Test(expected = IOException.class)
    public void aPropertiesFolderThatIsNoFolderFails() throws IOException {
        // A path that does not exist is not a folder either, so loading it throws IOException.
        ConfigurationLoader.load(new File("/nonexistent/properties"));
    }
}
