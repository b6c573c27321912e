package com.elranex.eap.monitor.firmware;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.monitor.kickout.FirmwareVersionUtil;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File operations on the EAP firmware folder, and the lookup of a model's record in the local
 * model map file.
 */
public class FirmwareFileHelper {

    private static final Logger log = LoggerFactory.getLogger(FirmwareFileHelper.class);

    private FirmwareFileHelper() {
    }

    /**
     * The time of a firmware file is its last-modified time in milliseconds, 0 when it is missing.
     */
    public static long getFileTime(File file) {
        if (file == null) {
            return 0L;
        }
        // File.lastModified() itself returns 0 for a missing file or an I/O error, so only null
        // needs its own check here.
        return file.lastModified();
    }

    /**
     * Deletes one file; a blank path or a missing file is ignored.
     */
    public static boolean deleteFile(String path) {
        // false means nothing was removed: a null or blank path, a missing file, or a failed
        // delete (only that last case is logged).
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean deleted = file.delete();
        if (!deleted) {
            log.warn("Failed to delete file {}.", path);
        }
        return deleted;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursively(String path) {
        if (path == null) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        // Children go first because File.delete() fails on a folder that is not empty. listFiles()
        // is null for a plain file or an unreadable folder, so those go straight to the delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A failure is only logged and the caller is not told. A child that stays behind also
        // makes its parent's delete fail.
        if (!file.delete()) {
            log.warn("Failed to delete {}.", file.getAbsolutePath());
        }
    }

    /**
     * Total size in bytes of all files under the path (the file's own size for a file).
     */
    public static long getTotalSize(String path) {
        if (path == null) {
            return 0L;
        }
        return getTotalSize(new File(path));
    }

    private static long getTotalSize(File file) {
        if (!file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0L;
        // null for a folder that cannot be listed, which then counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += getTotalSize(child);
            }
        }
        return total;
    }

    /**
     * Adds every file (not folder) under the path to the list, walking sub-folders.
     */
    public static void collectFiles(String path, List<File> files) {
        // A null list is ignored rather than created, so the caller must pass one in to get any
        // results.
        if (path == null || files == null) {
            return;
        }
        collectFiles(new File(path), files);
    }

    private static void collectFiles(File file, List<File> files) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            // Files are added in listFiles() order, which File does not define, so callers must
            // not rely on the order.
            files.add(file);
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collectFiles(child, files);
            }
        }
    }

    /**
     * The model's record in the local model map file, or null when it has none.
     */
    public static ModelFw findModelFwByVersion(String modelModelVersion) {
        return FirmwareVersionUtil.findModelFw(modelModelVersion);
    }
}
