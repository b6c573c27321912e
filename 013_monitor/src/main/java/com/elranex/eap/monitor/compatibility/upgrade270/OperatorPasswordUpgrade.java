package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.domain.hotspot.Operator;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.hotspot.repo.OperatorRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class OperatorPasswordUpgrade extends UpgradeTask {

  	private static final Logger logger = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

  	private OperatorRepository operatorRepository;

    public OperatorPasswordUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // execute uses this repository, so init has to run before it.
        operatorRepository =  context.getBean(OperatorRepository.class);
    }

    @Override
    public void execute() {
      logger.debug("OperatorCompatible from 2.6.1 to 2.7.0");

      // In any other context the method does nothing, and operator records stay as they are.
      if (getCompatContext().equals(CompatContext.Install)) {
        List<Operator> operators = CollectionUtil.toList(operatorRepository.findAll());
        if (!CollectionUtils.isEmpty(operators)) {
            for (Operator operator : operators) {
              operator.setPassword(operator.getPlainPassword());
            }
            // The save comes after the loop, so the whole list is written at once with every
            // password already copied.
            operatorRepository.save(operators);
        }
      }
    }

}
