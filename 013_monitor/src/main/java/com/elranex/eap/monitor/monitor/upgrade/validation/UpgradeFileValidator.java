/*
 * Checks uploaded byte arrays against size limits before they are used: firmware images up to 32
 * MiB and picture files up to 8 MiB. Each check rejects null or empty input first.
 */
package com.elranex.eap.monitor.monitor.upgrade.validation;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;

public class UpgradeFileValidator {

	public static OperationResponse checkFirmwareSize(byte[] file) {
		if ((file == null) || (file.length <= 0)) {
			return new OperationResponse(ResErrorCode.UPGRADE_FILE_EMPTY);
		}

		// 32*1024*1024 is 33,554,432 bytes. A file of exactly that size passes, because the test
		// is strictly greater than.
		if (file.length > 32*1024*1024) {
			return new OperationResponse(ResErrorCode.UPGRADE_FILE_TOO_LARGE);
		}
		return CommonResponses.SUCCESS_RESPONSE;
	}

	public static OperationResult checkPictureFile(byte[] imageFile) {
		if ((imageFile == null) || (imageFile.length <= 0)) {
			return new OperationResult(false, "Picture File is null.");
		}

		if (imageFile.length > 1024 * 1024 * 8) {    //图片不超过8M
			return new OperationResult(false, "File size is too large.");
		}
		return CommonResponses.SUCCESS_RESULT;
	}

}
