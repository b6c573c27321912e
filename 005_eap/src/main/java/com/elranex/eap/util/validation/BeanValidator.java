/*
 * Turns JSR-303 constraint violations for a bean into an OperationResponse:
 * CommonResponses.SUCCESS when there are none, otherwise INVALID_REQUEST_PARAMS carrying the
 * joined messages.
 */
package com.elranex.eap.util.validation;

import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;

import java.util.Iterator;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public class BeanValidator {

    /**
     * Use jsr303 to validate the java bean, if validation fails, the error message will be populated in the msg field of the returned OperationResponse
     */
    public static OperationResponse validate(Validator validator, Object object) {
    	// A missing validator or object returns INVALID_REQUEST_PARAMS with no message set and
    	// skips validation.
    	if ((null == validator) || (null == object)) {
    		return new OperationResponse(ResErrorCode.INVALID_REQUEST_PARAMS);
    	}
        Set set = validator.validate(object);
        if (null != set && !set.isEmpty()) {
            StringBuilder sb = new StringBuilder("");
            Iterator<ConstraintViolation> iterator = set.iterator();
            // Each message is followed by a newline, so violations m1 and m2 yield m1\nm2\n; their
            // order follows the Set's iteration order.
            while(iterator.hasNext()) {
                ConstraintViolation violation = iterator.next();
                sb.append(violation.getMessage());
                sb.append('\n');
            }
            OperationResponse resCode = new OperationResponse(ResErrorCode.INVALID_REQUEST_PARAMS);
            resCode.setMsg(sb.toString());
            return resCode;
        }
        return CommonResponses.SUCCESS;
    }

}
