/*
 * Serves the SSH server settings at /globalsetting as JSON: setSsh (POST) writes a submitted
 * SshInfo's port and enable flag into the stored SshSetting from GlobalSettingServiceI, and getSsh
 * (GET) copies those two fields back into a fresh SshInfo. The save path edits the loaded setting
 * rather than building a new one, so its other stored fields reach saveSshSetting unchanged.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.SshInfo;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class SshController {
	
	private Logger logger = LoggerFactory.getLogger(SshController.class);
	
	@Autowired
	private GlobalSettingServiceI globalSettingService;
	
	@RequestMapping(value = "setSsh", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveSshStatus(@Valid SshInfo entry, BindingResult br) {
		
		// Bean-validation errors on the bound form are reported first, formatted into one failure
		// result, before any lookup is done.
		if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
			return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
		}
		
		if (entry == null) 
			return ConstVar.PARAM_ERROR_OR;
		
		SshSetting setting = globalSettingService.getSshSetting();
		
		if (setting == null) 
			return new OperationResult(false, "No this entry found in database.");
		
		// Only port 22 or 1025 through 65535 is accepted: 22 and 2222 pass, while 1024 and 65536
		// fail. A rejected port returns before the enable flag is copied or the save is called.
		if (entry.getSshserverPort() == 22 
				|| (entry.getSshserverPort() >= 1025 && entry.getSshserverPort() <= 65535)) {
			setting.setSshserverPort(entry.getSshserverPort());
		} else {
			return new OperationResult(false, "SshServerPort Invalid");
		}
		setting.setSshenable(entry.getSshenable());
		
		return globalSettingService.saveSshSetting(setting, true);
	}
	
	@RequestMapping(value = "getSsh", method = RequestMethod.GET)
	@ResponseBody
	public SshInfo getSshStatus() {
		SshSetting setting = globalSettingService.getSshSetting();
		// With no stored setting the response body is null, not an SshInfo holding defaults.
		if (setting == null) return null;
		SshInfo entry = new SshInfo();
		entry.setSshserverPort(setting.getSshserverPort());
		entry.setSshenable(setting.getSshenable());
		return entry;
	}
}
