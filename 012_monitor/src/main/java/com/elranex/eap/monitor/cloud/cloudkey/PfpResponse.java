/*
 * One stored response chunk, tagged with the sequence number of the request that brought it in and
 * a flag that PfpService sets once the chunk has been returned to the client.
 */
package com.elranex.eap.monitor.cloud.cloudkey;

import java.io.UnsupportedEncodingException;

public class PfpResponse {
  private long sn;
  private byte[] data;
  private boolean sent;

  public long getSn() {
    return sn;
  }

  public void setSn(long sn) {
    this.sn = sn;
  }

  public byte[] getData() {
    return this.data.clone();
  }

  public void setData(byte[] data) {
    // The array is copied both here and in getData, so callers can never change a stored chunk in
    // place.
    this.data = data.clone();
  }

  public boolean isSent() {
    return sent;
  }

  public void setSent(boolean sent) {
    this.sent = sent;
  }

  @Override public String toString() {
    String data = null;
    try {
      data = new String(this.data, PfpService.CHARSET_UTF8);
    } catch (UnsupportedEncodingException ex) {
      PfpService.LOGGER.warn(ex.toString(), ex);
      data = ex.toString();
    }

    return String.format("PFResponse [sn=%d, sent=%s response=%s]", sn, sent, data);
  }
}
