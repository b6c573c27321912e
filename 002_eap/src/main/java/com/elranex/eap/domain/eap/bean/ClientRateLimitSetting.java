/*
 * Holds download and upload rate limits, both 0 by default and bounded by Hibernate Validator's
 * @Range to 0 through 10240000 when a validator checks the object.
 */
package com.elranex.eap.domain.eap.bean;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.validator.constraints.Range;

/**
 * Client rate limit setting
 */
public class ClientRateLimitSetting {
  // Download rate limit
  @Range(min = 0, max = 10240000L, message = "Value of downLimit is from 0 to 10240000")
  private long downloadRateLimit = 0;
  // Upload rate limit
  @Range(min = 0, max = 10240000L, message = "Value of upLimit is from 0 to 10240000")
  private long uploadRateLimit = 0;
  public void setDownloadRateLimit(Long downloadRateLimit) {
    this.downloadRateLimit = downloadRateLimit;
  }
  public void setUploadRateLimit(Long uploadRateLimit) {
    this.uploadRateLimit = uploadRateLimit;
  }
  public Long getDownloadRateLimit() {
    return downloadRateLimit;
  }
  public Long getUploadRateLimit() {
    return uploadRateLimit;
  }
  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }
}
