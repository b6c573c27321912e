/*
 * Maps a request's type string to a constant. fromValue needs an exact match and returns UNKNOWN
 * for anything else, including null.
 */
package com.elranex.eap.monitor.cloud.cloudkey;

public enum ServiceType {
  EC_SCM("ec_scm"),
  UNKNOWN("");

  private String value;

  ServiceType(String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  public static ServiceType fromValue(String value) {
    for (ServiceType serviceType : ServiceType.values()) {
      if (serviceType.getValue().equals(value)) {
        return serviceType;
      }
    }

    return UNKNOWN;
  }
}
