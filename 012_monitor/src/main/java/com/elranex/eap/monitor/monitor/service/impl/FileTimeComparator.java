/*
 * Orders files by the time FirmwareFileHelper reports for them, except that any file whose time
 * lies after the current moment sorts before every file at or before it.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.monitor.firmware.FirmwareFileHelper;

import java.io.File;
import java.util.Comparator;

class FileTimeComparator implements Comparator {
    final ModelFwService modelFwService;

    FileTimeComparator(ModelFwService modelFwService) {
        this.modelFwService = modelFwService;
    }

    public int compareFileTime(File f1, File f2) {
        long currentTime = System.currentTimeMillis();
        long f1Time = FirmwareFileHelper.getFileTime(f1);
        long f2Time = FirmwareFileHelper.getFileTime(f2);
        // With now at 100: times 150 and 50 give -1 because the future file comes first; 40 and 60
        // give -1; 60 and 40 give 1.
        if (f1Time > currentTime && f2Time <= currentTime) {
            return -1;
        } else if (f1Time <= currentTime && f2Time > currentTime) {
            return 1;
        }
        if (f1Time > f2Time) {
            return 1;
        } else if (f1Time < f2Time) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareFileTime((File) a, (File) b);
    }
}
