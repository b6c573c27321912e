/*
 * Reads and saves WMM/QoS settings for one radio band at a time; a single QosSetting object holds
 * separate 2.4 GHz and 5 GHz fields. The read endpoints copy one band's fields into a
 * QosSettingInfo, chosen by keyType, from either the current setting or the backup copy stored
 * under "qos". The save endpoint writes one band and maps it to a radio id, 0 for 2.4 GHz and 1
 * for 5 GHz, which it passes to the AP service's QoS check and to the save.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.QosSetting;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.monitor.service.impl.ApService;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.QosSettingInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/globalsetting")
public class QosSettingController {
	@Autowired
	private GlobalSettingServiceI globalSettingService;

	@Autowired
	private ApService apService;

	@RequestMapping(value = "getQosSetting", method = RequestMethod.GET)
	@ResponseBody
	public QosSettingInfo getQosSetting(String keyType) {
		QosSetting setting = globalSettingService.getQosSetting();
		if (setting == null) {
			return null;
		}
		QosSettingInfo entry = new QosSettingInfo();
		// keyType: 2.4GHz or 5GHz
		if (keyType == null) {
			return null;
		}
		if (keyType.equals("2.4GHz")) {
			entry.setApEdcaParams(setting.getApEdcaParams24());
			entry.setStationEdcaParams(setting.getStationEdcaParams24());
			entry.setDeliveryEnable(setting.getDeliveryEnable24());
			entry.setNoAcknowledgement(setting.getNoAcknowledgement24());
			entry.setWmmEnable(setting.getWmmEnable24());
		} else if (keyType.equals("5GHz")) {
			entry.setApEdcaParams(setting.getApEdcaParams5());
			entry.setStationEdcaParams(setting.getStationEdcaParams5());
			entry.setDeliveryEnable(setting.getDeliveryEnable5());
			entry.setNoAcknowledgement(setting.getNoAcknowledgement5());
			entry.setWmmEnable(setting.getWmmEnable5());
		} else {
			return null;
		}
		return entry;
	}

	@RequestMapping(value = "getInitQosSetting", method = RequestMethod.GET)
	@ResponseBody
	public QosSettingInfo getInitQosSetting(String keyType) {
		// The backup data stored under the id "qos" is read here instead of the current setting,
		// and it is cast to QosSetting.
		QosSetting setting = (QosSetting) globalSettingService.getBackupDataById("qos");
		if (setting == null) {
			return null;
		}
		QosSettingInfo entry = new QosSettingInfo();
		if (keyType == null) {
			return null;
		}
		if (keyType.equals("2.4GHz")) {
			entry.setApEdcaParams(setting.getApEdcaParams24());
			entry.setStationEdcaParams(setting.getStationEdcaParams24());
			entry.setDeliveryEnable(setting.getDeliveryEnable24());
			entry.setNoAcknowledgement(setting.getNoAcknowledgement24());
			entry.setWmmEnable(setting.getWmmEnable24());
		} else if (keyType.equals("5GHz")) {
			entry.setApEdcaParams(setting.getApEdcaParams5());
			entry.setStationEdcaParams(setting.getStationEdcaParams5());
			entry.setDeliveryEnable(setting.getDeliveryEnable5());
			entry.setNoAcknowledgement(setting.getNoAcknowledgement5());
			entry.setWmmEnable(setting.getWmmEnable5());
		} else {
			return null;
		}
		return entry;
	}

	@RequestMapping(value = "saveQosSetting", method = RequestMethod.POST)
	@ResponseBody
	public OperationResult saveQosSetting(boolean wmmEnable,
			boolean noAcknowledgement, boolean deliveryEnable,
			String keyType, @RequestParam("apEdcaParams[]") List<Integer> apEdcaParams,
			@RequestParam("stationEdcaParams[]") List<Integer> stationEdcaParams) {

		if (keyType == null) {
			return ConstVar.PARAM_ERROR_OR;
		}
		QosSetting setting = globalSettingService.getQosSetting();
		// With no stored setting a new one is created, so the first save builds the object.
		if (setting == null) {
			setting = new QosSetting();
		}

		// The radio id stays 0 for 2.4 GHz and becomes 1 otherwise. An unknown keyType returns an
		// error before the id is used.
		Integer radioId = 0;
		if (keyType.equals("2.4GHz")) {
			setting.setWmmEnable24(wmmEnable);
			// When WMM is turned off, only the enable flag changes, and the EDCA lists and other
			// flags keep their stored values.
			if (wmmEnable) {
				setting.setApEdcaParams24(apEdcaParams);
				setting.setDeliveryEnable24(deliveryEnable);
				setting.setNoAcknowledgement24(noAcknowledgement);
				setting.setStationEdcaParams24(stationEdcaParams);
			}
		} else {
			radioId = 1;
			if (keyType.equals("5GHz")) {
				setting.setWmmEnable5(wmmEnable);
				if (wmmEnable) {
					setting.setApEdcaParams5(apEdcaParams);
					setting.setDeliveryEnable5(deliveryEnable);
					setting.setNoAcknowledgement5(noAcknowledgement);
					setting.setStationEdcaParams5(stationEdcaParams);
				}

			} else {
				return ConstVar.PARAM_ERROR_OR;
			}

		}
		// Turning WMM off on a band first requires the AP service's qosCheck for that radio to
		// succeed. A failed check is returned and nothing is saved.
		if (!wmmEnable) {
			OperationResult or = new OperationResult(apService.qosCheck(radioId));
			if (!or.isSuccess()) {
				return or;
			}
		}
		return globalSettingService.saveQosSetting(setting,radioId,true);
	}
}
