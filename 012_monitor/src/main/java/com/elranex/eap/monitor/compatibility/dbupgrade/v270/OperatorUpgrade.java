/*
 * Migration step that, only in RunMode.Install, passes each operator's getPlainPassword value into
 * setPassword. It then saves all operators in a single batch call. Other run modes only log. The
 * repository is resolved by type in init, which must run before execute.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-save operator passwords from their plain values (install mode only)
 */
public class OperatorUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

    private OperatorRepository operatorRepository;

    public OperatorUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        this.operatorRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(OperatorRepository.class);
    }

    @Override
    public void execute() {
        log.debug("OperatorCompatible from 2.6.0 to 2.7.0");

        // Outside install mode nothing is read or saved. An empty repository skips the loop and
        // the batch save.
        if (getMode().equals(RunMode.Install)) {
            List<Operator> operators = CollectionUtil.toList(operatorRepository.findAll());
            if (!CollectionUtils.isEmpty(operators)) {
                for (Operator operator : operators) {
                    operator.setPassword(operator.getPlainPassword());
                }

                operatorRepository.save(operators);
            }
        }
    }
}
