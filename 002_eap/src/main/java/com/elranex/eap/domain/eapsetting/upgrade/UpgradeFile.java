/*
 * Empty payload type; because unknown properties are ignored, it reads any JSON object and drops
 * all of its fields.
 */
package com.elranex.eap.domain.eapsetting.upgrade;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpgradeFile {
}
