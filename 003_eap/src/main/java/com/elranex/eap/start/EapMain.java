/*
 * Entry point that picks the startup path from the operating system. On Linux, args[0] selects
 * "start", which registers the bootstrap with RMI and then prepares it and runs its startup tasks,
 * or "stop", which looks up the launch info over RMI, sends STOP and exits. On Windows, it always
 * prepares and starts.
 */
package com.elranex.eap.start;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.facade.RMI;
import com.elranex.eap.start.facade.configuration.Configuration;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

/**
 * 启动类,用于启动当前项目
 * 
 */
public class EapMain {

    public static void main(String[] args) throws Exception {
        if (SystemUtil.isLinuxOS()) {
            // Running on Linux with no arguments throws ArrayIndexOutOfBoundsException.
            executeLinux(args[0]);
        }
        if (SystemUtil.isWindowsOS()) {
            executeWindows();
        }
    }

    private static void configureLogFile() {
        String log4jFilePath = System.getProperty("eap.home", ".") + File.separator + "properties"
                + File.separator + "log4j.properties";
        File log4jFile = new File(log4jFilePath);
        // If log4j.properties is absent, log4j is left unconfigured.
        if (log4jFile.exists()) {
            PropertyConfigurator.configure(log4jFilePath);
        }
    }

    private static void executeLinux(String runType) throws Exception {
        Configuration.init();
        configureLogFile();

        EapBootstrap bootstrap = new EapBootstrap();

        if (runType.equals("start")) {
            RMI.init(bootstrap);

            bootstrap.prepare();

            // the main eap task
            bootstrap.startup();
        }

        if (runType.equals("stop")) {
            System.err.println("Stopping.....");
            // Stopping needs only the RMI lookup, not prepare().
            bootstrap.rmiInit();

            FacadeUtil.sendCommand(LaunchInfoBean.InfoType.STOP, null);
            System.err.println("Stopped.");
            System.exit(0);
        }

    }

    private static void executeWindows() throws Exception {
        configureLogFile();

        EapBootstrap bootstrap = new EapBootstrap();

        bootstrap.prepare();

        // the main eap task
        bootstrap.startup();
    }

}
