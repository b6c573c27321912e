/*
 * Runs post-start data setup through beans from the Spring web application context: it seeds
 * initial data on a first startup, checks that stored data is compatible with this controller,
 * installs compatibility changes and starts scheduled tasks. The isFirstStartup system property
 * records which case applied. Returns 0 only when the data is found incompatible; with no context
 * available it does nothing and returns 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.task.service.TaskManagerI;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.service.DataInitService;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.File;

import org.springframework.web.context.WebApplicationContext;

public class EapMetaDataInitTask extends EapAbstractTask {
    
    @Override
    public int execute(TaskContext taskContext) {
        DataInitService init = null;
        WebApplicationContext wch = WebApplicationContextHolder.getWebApplicationContext();
        // A null context skips every step below.
        if (null != wch) {
            init = (DataInitService) wch.getBean("dataInitService");
            if(null != init && init.isFirstStartUp()){
                System.setProperty("isFirstStartup", "true");
                // With eap.home set, the seed file is eap.home/json/InitData.json; otherwise the
                // service's no-argument initData is used.
                if (null != System.getProperty("eap.home")) {
                    String filePath = System.getProperty("eap.home")
                            + File.separator + "json" + File.separator + "InitData.json";
                    init.initData(filePath);
                } else {
                    init.initData();
                }
            } else{
                System.setProperty("isFirstStartup", "false");
            }
            
            DbCompatibleServiceI compatibleService = (DbCompatibleServiceI) wch.getBean("dbCompatibleService");
            if(compatibleService != null){
                // An incompatible db sends an ERROR message and stops before installCompatible and
                // startTasks run.
                if(!compatibleService.isDbCompatibleWithController()) {
                    FacadeUtil.sendCommand(LaunchInfoBean.InfoType.ERROR,
                            "Data in db is not compatible with EAP Controller, please reinstall the software without keeping data in db.");
                    return 0;
                }
                compatibleService.installCompatible();
            }
            
            TaskManagerI taskManager = (TaskManagerI) wch.getBean("taskManager");
            if(taskManager != null){
                taskManager.startTasks();
            }
        }
        
        return 1;
    }
}
