/*
 * Restores one QoS setting from the backup: a single QosSetting object is read from the parser, a
 * missing site becomes "Default", a missing key becomes "qos", and the result is saved through the
 * repository fetched in init.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.QosSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class QosRestore extends RestoreCommand {

    private static final Logger LOG = LoggerFactory.getLogger(QosRestore.class);

    private QosSettingRepository qosSettingRepository;

    @Override
    protected void init() {

        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        qosSettingRepository = wac.getBean(QosSettingRepository.class);
    }

    @Override
    public void restore(Object data, Object[] args) throws IOException {
        LOG.debug("QosRestoreV302...");
        JsonParser parser = (JsonParser) data;

        // Reads one object instead of looping over an array.
        QosSetting qosSetting = parser.readValueAs(QosSetting.class);
        if (null == qosSetting.getSite()) {
            qosSetting.setSite("Default");
        }
        if (qosSetting.getKey() == null) {
            qosSetting.setKey("qos");
        }
        qosSettingRepository.save(qosSetting);
    }
}
