/*
 * Per-service chunk store that PfpService keeps for one service id: the latest transfer sequence
 * number, the last time the service was seen, and an ordered list of pending response chunks.
 * PfpService changes that list directly through getResponses.
 */
package com.elranex.eap.monitor.cloud.cloudkey;

import java.util.ArrayList;
import java.util.List;

public class PfpCache {
  String type; // service type
  private String serviceId;
  private long sn;
  private long lastUpdateTime;
  // list to store all chunks
  private List<PfpResponse> responses;

  PfpCache(String type, String serviceId) {
    this.type = type;
    this.serviceId = serviceId;
    // Seconds since the epoch, the same unit PfpService's expiry check compares against
    // EXPIRE_SECONDS.
    this.lastUpdateTime = System.currentTimeMillis() / 1000;
    this.responses = new ArrayList<>();
  }

  public String getServiceId() {
    return serviceId;
  }

  public long getSn() {
    return sn;
  }

  public void setSn(long sn) {
    this.sn = sn;
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public void setLastUpdateTime(long lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }

  public List<PfpResponse> getResponses() {
    return responses;
  }

  @Override
  public String toString() {
    return String.format("PFCache [type=%s, serviceId=%s, sn=%d, lastUpTime=%d data=%s]",
        type, serviceId, sn, lastUpdateTime, responses.toString());
  }
}
