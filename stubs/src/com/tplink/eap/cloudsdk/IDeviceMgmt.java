// Stand-in for the vendor's cloud SDK, which cannot be had: only the members this project calls.
package com.tplink.eap.cloudsdk;

/**
 * Supplies the SDK with the description of this device.
 */
public interface IDeviceMgmt {

    DeviceInfo getDeviceInfo();
}
