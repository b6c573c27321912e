/*
 * Checks a picture byte array before use, rejecting a null or empty array and one over a size cap,
 * otherwise returning a shared success constant. The two methods differ in return type and in cap.
 */
package com.elranex.eap.monitor.monitor.upgrade.validator;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;

public class PictureValidator {
	// 验证图片字节流的完整性和大小
	public static OperationResponse validatePicture(byte[] picture) {
		if (picture == null || picture.length <= 0)
			return new OperationResponse(ResErrorCode.FILE_NULL);
		// 32 * 1024 * 1024 is 33,554,432 bytes; an array of exactly that length still passes.
		if (picture.length > 32 * 1024 * 1024)
			return new OperationResponse(ResErrorCode.FILE_SIZE_TOO_LARGE);
		return CommonResponses.OK_RESPONSE;
	}

	// 验证图片字节流的完整性和大小
	public static OperationResult validatePictureResult(byte[] picture) {
		if (picture == null || picture.length <= 0)
			return new OperationResult(false, "Picture File is null.");
		// This variant caps at 8 * 1024 * 1024 = 8,388,608 bytes, a quarter of the response
		// variant's limit.
		if (picture.length > 8 * 1024 * 1024)
			return new OperationResult(false, "File size is too large.");
		return CommonResponses.OK_RESULT;
	}
}
