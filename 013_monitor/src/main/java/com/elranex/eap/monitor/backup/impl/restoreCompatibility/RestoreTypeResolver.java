package com.elranex.eap.monitor.backup.impl.restoreCompatibility;

import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreTypeResolver {
    private static final Logger logger = LoggerFactory.getLogger(RestoreTypeResolver.class);

    /**
     * Public and mutable; any entry added must keep the ascending order.
     */
    public static final List<VersionEntry> versionEntries;

    // minimum software version for each compatibility type, in ascending order
    static {
        versionEntries = new ArrayList<>();
        versionEntries.add(new VersionEntry("0.0.0", RestoreCompatibleType.V0));
        versionEntries.add(new VersionEntry("3.0.2", RestoreCompatibleType.V302));
        versionEntries.add(new VersionEntry("3.1.0", RestoreCompatibleType.V310));
    }

    // returns every type whose minimum version the given version reaches, or null for an empty version
    public static List<RestoreCompatibleType> resolveRestoreTypes (String softWareVersion) throws Exception {
        if (StringUtil.isEmpty(softWareVersion)) {
            logger.warn("Invalid empty softWareVersion");
            return null;
        }

        // Both sides are compared as CommonUtils.parseThreePartVersion values, never as strings.
        int v = CommonUtils.parseThreePartVersion(softWareVersion);
        // Results keep versionEntries order, oldest type first. CompatibleRestorer relies on this
        // order so that newer commands overwrite older ones.
        List<RestoreCompatibleType> types = new ArrayList<>();
        for (int i = 0; i < versionEntries.size(); i++) {
            if (v >= CommonUtils.parseThreePartVersion(versionEntries.get(i).getVersion())) {
                types.add(versionEntries.get(i).getType());
            }
        }
        return types;
    }
}
