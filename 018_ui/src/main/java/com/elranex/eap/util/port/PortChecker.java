package com.elranex.eap.util.port;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-instance guard of the discovery utility: a lock file in the temp folder, held with an
 * exclusive file lock while the utility runs. Its path is the context path handed out by
 * {@link #acquire()} and given back to {@link #release(String)}.
 */
public class PortChecker {

    private static final Logger logger = LoggerFactory.getLogger(PortChecker.class);

    private static final String LOCK_NAME = "eap-discover.lock";

    private static FileChannel channel;
    private static FileLock lock;
    private static File lockFile;

    /**
     * Takes the lock file for this process and writes the process id into it.
     *
     * @return the absolute path of the lock file, or null when another process holds it
     */
    public static synchronized String acquire() {
        // Any lock and channel from an earlier call are let go first. Otherwise a second tryLock
        // in this JVM would throw OverlappingFileLockException instead of returning null.
        stop();
        close();
        File file = new File(System.getProperty("java.io.tmpdir"), LOCK_NAME);
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // Returns null at once, without waiting, when another process holds the lock.
            lock = channel.tryLock();
            if (lock == null) {
                logger.warn("Another discovery utility holds {}", file.getAbsolutePath());
                close();
                return null;
            }
            // The file outlives each run, so the previous owner's text is cut before the new name
            // is written.
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(ManagementFactory.getRuntimeMXBean().getName().getBytes(StandardCharsets.UTF_8)));
            // Set only after the lock and write succeed, so release accepts only the path from a
            // successful acquire.
            lockFile = file;
            return file.getAbsolutePath();
        } catch (IOException e) {
            logger.warn("Failed to lock " + file.getAbsolutePath(), e);
            stop();
            close();
            return null;
        }
    }// acquire()

    /**
     * Gives up the lock file named by path, if this process holds it, and deletes it.
     *
     * @param path the context path returned by acquire
     */
    public static synchronized void release(String path) {
        // Any other path is ignored, so a stale or foreign path never deletes the file.
        if (path == null || lockFile == null || !lockFile.getAbsolutePath().equals(path)) {
            return;
        }
        // close clears lockFile, so the file is kept in a local first.
        File file = lockFile;
        // Unlock and close before deleting, because some platforms refuse to delete a file that is
        // still open.
        stop();
        close();
        if (!file.delete()) {
            logger.debug("Could not delete {}", path);
        }
    }// release()

    /**
     * Releases the file lock held by this process; the file stays.
     */
    public static synchronized void stop() {
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException e) {
                logger.debug("Failed to release lock", e);
            }
            lock = null;
        }
    }// stop()

    /**
     * Closes the lock file's channel, which also drops a lock still held.
     */
    public static synchronized void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                logger.debug("Failed to close lock file", e);
            }
            channel = null;
        }
        lockFile = null;
    }// close()
}// class PortChecker
