/*
 * Runs Bean Validation on an object and wraps the outcome in an OperationResponse: the shared OK
 * response when nothing is violated, and INVALID_REQUEST_PARAMS carrying every violation message
 * otherwise.
 */
package com.elranex.eap.util.validation;

import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.EapUtils;

import java.util.Iterator;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

public class BeanValidator {

    public static OperationResponse validate(Validator validator, Object target) {
        Set violations;
        if (validator != null && target != null) {
            // An empty group array validates only the Default group.
            violations = validator.validate(target, new Class[0]);
            if (violations != null && !violations.isEmpty()) {
                // Each message is followed by a newline, so violations "a" and "b" give "a\nb\n";
                // their order follows the set's iterator.
                StringBuilder builder = new StringBuilder("");
                Iterator i = violations.iterator();

                while(i.hasNext()) {
                    ConstraintViolation violation = (ConstraintViolation)i.next();
                    builder.append(violation.getMessage());
                    builder.append('\n');
                }

                OperationResponse response = new OperationResponse(ResErrorCode.INVALID_REQUEST_PARAMS);
                response.setMsg(builder.toString());
                return response;
            } else {
                return EapUtils.OK_RESPONSE;
            }
        } else {
            // A missing validator or target is reported as invalid parameters with no message
            // text.
            return new OperationResponse(ResErrorCode.INVALID_REQUEST_PARAMS);
        }
    }
}
