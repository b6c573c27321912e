/*
 * Checks that none of the ports the application needs is already taken. checkEnv reads the
 * MongoDB, Jetty and Netty property files for nine port values and hands them to checkPortsInUse.
 * That method probes each port, builds a localized message listing every busy one and publishes it
 * as a launch error. The result is 0 when all ports are free and -1 otherwise; an I/O failure
 * while probing becomes a StartException.
 */
package com.elranex.eap.start.service.impl;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.error.ErrorCode;
import com.elranex.eap.i18n.MessageBundle;
import com.elranex.eap.network.config.ReservedPorts;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.StartException;
import com.elranex.eap.start.service.EnvCheckService;
import com.elranex.eap.util.LaunchInfoNotifier;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("eapInitService")
@KeepClass
public class EapInitServiceImpl implements EnvCheckService {
    private Logger logger = LoggerFactory.getLogger(EapInitServiceImpl.class);
    private MessageBundle messages = MessageBundle.forClass(EapInitServiceImpl.class);

    @Override
    public int checkEnv() {
        // The config variable is reused for three files, so each property has to be read before
        // the next load replaces it.
        Configuration config = ConfigurationLoader.load("mongodb.properties");
        String mongodPort = config.getProperty("eap.mongod.port");
        logger.debug("mongodPort: {}", mongodPort);
        config = ConfigurationLoader.load("jetty.properties");
        String httpPort = config.getProperty("http.connector.port");
        String httpsPort = config.getProperty("https.connector.port");
        logger.debug("httpPort: {}", httpPort);
        logger.debug("httpsPort: {}", httpsPort);
        config = ConfigurationLoader.load("netty.properties");
        String discoveryPort = config.getProperty("eap.discovery.port");
        String managePort = config.getProperty("eap.manage.port");
        String adoptPort = config.getProperty("eap.adopt.port");
        String upgradePort = config.getProperty("eap.upgrade.port");
        String searchPort = config.getProperty("controller.search.port");
        String controllerDiscoveryPort = config.getProperty("controller.discovery.port");
        logger.debug("discoveryPort: {}", discoveryPort);
        logger.debug("managePort: {}", managePort);
        logger.debug("adoptPort: {}", adoptPort);
        logger.debug("upgradePort: {}", upgradePort);
        // The order of the arguments decides the order in which busy ports appear in the error
        // message.
        return checkPortsInUse(mongodPort, httpPort, httpsPort, discoveryPort, adoptPort, upgradePort, managePort, searchPort, controllerDiscoveryPort);
    }

    private int checkPortsInUse(String... ports) {
        List<String> portsInUse = new ArrayList<String>();
        // Used as a flag: it is set to 1 when any busy port equals one of the three ReservedPorts
        // utility constants, which adds the check-utility hint to the message.
        int needCheckUtility = 0;
        for (String p : ports) {
            try {
                // Each port string is passed to SystemUtil.portOccupied unchanged; a busy port is
                // then parsed only to compare it with the utility constants.
                if (SystemUtil.portOccupied(p)) {
                    portsInUse.add(p);
                    int portInt = Integer.valueOf(p);
                    logger.error("Port {} is already in use.", p);
                    if (ReservedPorts.FIRST_UTILITY_PORT == portInt || ReservedPorts.THIRD_UTILITY_PORT == portInt || ReservedPorts.SECOND_UTILITY_PORT == portInt) {
                        needCheckUtility = 1;
                    }
                }
            } catch (IOException e) {
                // The first I/O failure stops the whole check by throwing, so later ports are not
                // probed and no -1 is returned.
                logger.warn(e.toString());
                throw new StartException(ErrorCode.IO_ERROR, e.getMessage());
            }
        }
        if (portsInUse.size() > 0) {
            StringBuilder errorMessage = new StringBuilder();
            // One busy port uses the single-port text. With more, the first gets the capitalised
            // text, the ports between first and last get the plain port text, and the last gets
            // the multi-port text. For busy ports a, b and c the loop runs only for i = 1 and adds
            // b; for a and b alone it does not run.
            if (portsInUse.size() == 1) {
                errorMessage.append(messages.format("launch.err.singlePortInUse", portsInUse.get(0)));
            } else {
                logger.debug(portsInUse.get(0));
                errorMessage.append(messages.format("launch.err.portCapital", portsInUse.get(0)));
                for (int i = 1; i < portsInUse.size() - 1; i++) {
                    errorMessage.append(messages.format("launch.err.port", portsInUse.get(i)));
                }
                // Drops the final character of the text built so far before the last port's text
                // is appended.
                errorMessage.setLength(errorMessage.length() - 1);
                errorMessage.append(messages.format("launch.err.multiPortInUse", portsInUse.get(portsInUse.size() - 1)));
            }
            if (needCheckUtility != 0) {
                errorMessage.append(messages.getText( "launch.err.checkUtility"));
            }
            logger.error(errorMessage.toString());
            // The same text is both logged and published through LaunchInfoNotifier as an ERROR
            // entry.
            LaunchInfoNotifier.publish(LaunchInfoBean.InfoType.ERROR, errorMessage.toString());
            return -1;
        }
        return 0;
    }
}
