/*
 * Checks before launch that no configured port is already bound. checkPorts reads the MongoDB port
 * from mongodb.properties, the HTTP and HTTPS ports from jetty.properties, and six device and
 * controller ports from netty.properties. It passes them all to checkPortsInUse, which probes each
 * port, collects the busy ones, and reports one localized message naming them to the launcher. The
 * result is 0 when all ports are free and -1 otherwise. An I/O error while probing becomes a
 * StartupException instead.
 */
package com.elranex.eap.start.service.impl;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.exception.ErrorCode;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.start.service.EapInitService;
import com.elranex.eap.util.LaunchInfoReporter;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("eapInitService")
public class EapInitServiceImpl implements EapInitService {

    private Logger logger = LoggerFactory.getLogger(EapInitServiceImpl.class);
    /**
     * Source of the localized port-in-use texts.
     */
    private Localizer messages = Localizer.forClass(EapInitServiceImpl.class);

    @Override
    public int checkPorts() {
        String mongodPort = ConfigurationLoader.load("mongodb.properties").getProperty("eap.mongod.port");
        logger.debug("mongodPort: {}", mongodPort);

        Configuration jettyProperties = ConfigurationLoader.load("jetty.properties");
        String httpPort = jettyProperties.getProperty("http.connector.port");
        String httpsPort = jettyProperties.getProperty("https.connector.port");
        logger.debug("httpPort: {}", httpPort);
        logger.debug("httpsPort: {}", httpsPort);

        Configuration properties = ConfigurationLoader.load("netty.properties");
        String discoveryPort = properties.getProperty("eap.discovery.port");
        String managePort = properties.getProperty("eap.manage.port");
        String adoptPort = properties.getProperty("eap.adopt.port");
        String upgradePort = properties.getProperty("eap.upgrade.port");
        String controllerSearchPort = properties.getProperty("controller.search.port");
        String controllerDiscoveryPort = properties.getProperty("controller.discovery.port");
        logger.debug("discoveryPort: {}",discoveryPort);
        logger.debug("managePort: {}",managePort);
        logger.debug("adoptPort: {}",adoptPort);
        logger.debug("upgradePort: {}",upgradePort);

        // The order given here is the order in which busy ports appear in the message.
        return checkPortsInUse(
                mongodPort,
                httpPort, httpsPort,
                discoveryPort, adoptPort, upgradePort,
                managePort, controllerSearchPort,
                controllerDiscoveryPort
        );
    }


    /**
     * check whether some ports is in use.
     *
     * @param ports ports that need to check
     * @return exit code. 0: ok, -1: ports in use
     */
    private int checkPortsInUse(String... ports) {
        List<String> portsUsed = new ArrayList<>();
        // Every port is probed even after a busy one is found, so the message can list them all.
        // The first I/O error aborts the whole check.
        for (String port : ports) {
            try {
                if (SystemUtil.portOccupied(port)) {
                    portsUsed.add(port);
                    logger.error("Port {} is already in use.", port);
                }
            } catch (IOException e) {
                throw new StartupException(ErrorCode.SYSTEM_IO_ERROR, e.getMessage());
            }
        }
        if (portsUsed.size() > 0) {
            StringBuilder msgBuilder = new StringBuilder();
            // Example: busy ports A, B, C produce the portCapital text for A, then the port text
            // for B, then one character cut, then the multiPortInUse text for C. With only two
            // ports the middle loop runs zero times, so the cut removes the last character of the
            // portCapital text.
            if (portsUsed.size() == 1) {
                msgBuilder.append(messages.formatMessage("launch.err.singlePortInUse", new Object[]{portsUsed.get(0)}));
            } else {
                logger.debug(portsUsed.get(0));
                msgBuilder.append(messages.formatMessage("launch.err.portCapital", new Object[]{portsUsed.get(0)}));
                for (int i = 1; i < portsUsed.size() - 1; i++) {
                    msgBuilder.append(messages.formatMessage("launch.err.port", new Object[]{portsUsed.get(i)}));
                }
                msgBuilder.setLength(msgBuilder.length() - 1);
                msgBuilder.append(messages.formatMessage("launch.err.multiPortInUse",
                        new Object[]{portsUsed.get(portsUsed.size() - 1)}));
            }
            logger.debug(msgBuilder.toString());
            // The message is reported to the launcher as an error, not only logged.
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, msgBuilder.toString());
            return -1;

        }
        return 0;
    }
}
