package com.elranex.eap.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * How this controller is deployed: a software controller on a host of the local network, or an
 * embedded (hardware) controller, as the controller type in eap.properties says.
 */
public class DeploymentMode {

    public static boolean isSoftware() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * The exact negation of isSoftware, so a controller is always one or the other.
     */
    public static boolean isEmbedded() {
        return !CommonUtils.isSoftwareController();
    }

    /**
     * The same test as isSoftware: a software controller always counts as a local deployment.
     */
    public static boolean isLocalDeployment() {
        return CommonUtils.isSoftwareController();
    }

    /**
     * The id of the host this controller runs on: the machine id where the system has one, else
     * the host name.
     */
    public static String getDeviceId() {
        File machineId = new File("/etc/machine-id");
        try {
            if (machineId.exists()) {
                // trim drops the trailing newline that ends the file.
                return new String(Files.readAllBytes(machineId.toPath()), StandardCharsets.UTF_8).trim();
            }
            // Used when the file is absent, as on hosts without /etc/machine-id.
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // UnknownHostException is an IOException, so a host name that cannot be resolved also
            // gives "localhost".
            return "localhost";
        }
    }
}
