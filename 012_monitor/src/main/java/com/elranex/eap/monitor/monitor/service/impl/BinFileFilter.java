/*
 * Filename filter that accepts only non-blank names ending in the case-sensitive suffix ".bin";
 * for example "fw.bin" passes, but "fw.BIN" and "fw.bin.tmp" do not.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.StringUtils;

class BinFileFilter implements FilenameFilter {
    final ApService service;

    BinFileFilter(ApService service) {
        this.service = service;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (!StringUtils.isBlank(name) && name.endsWith(".bin")) {
            return true;
        }
        return false;
    }
}
