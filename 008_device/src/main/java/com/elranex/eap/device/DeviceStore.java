/*
 * Registry of devices keyed by device id, held in a ConcurrentHashMap so that event threads and
 * the cleanup task can use it at the same time. Listing methods copy matching devices into new
 * lists, so callers can iterate while devices are added or removed. Device states are read at the
 * moment of each scan.
 */
package com.elranex.eap.device;

import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** eap设备管理，维护设备列表 */
public class DeviceStore {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ConcurrentHashMap<String, AbstractDevice> devices = new ConcurrentHashMap<String, AbstractDevice>();

    protected DeviceStore() {}

    public int length() {
        return this.devices.size();
    }

    /**
     * 获取管理的设备列表
     */
    public List<AbstractDevice> getDevices() {
        // ConcurrentHashMap iteration does not throw on concurrent change and may or may not
        // include devices added during the copy.
        List<AbstractDevice> deviceList = new ArrayList<AbstractDevice>();
        Iterator<Map.Entry<String, AbstractDevice>> iter = this.devices.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, AbstractDevice> entry = iter.next();
            deviceList.add(entry.getValue());
        }
        return deviceList;
    }

    /**
     * 查找设备
     * 
     * @param deviceId
     * @return Device
     */
    public AbstractDevice getDevice(String deviceId) {
        // A null id gives null instead of a lookup.
        return (null == deviceId) ? null : this.devices.get(deviceId);
    }

    /**
     * 添加设备
     * 
     * @param device
     */
    public void addDevice(AbstractDevice device) {
        // Devices whose id StringUtil.isNull rejects are ignored; putIfAbsent keeps the first
        // device for an id, so a second add for the same mac leaves the existing device and its
        // state in place.
        if (null != device && !StringUtil.isNull(device.getDeviceId())) {
            this.devices.putIfAbsent(device.getDeviceId(), device);
        }
    }

    /**
     * 判断设备是否存于管理列表中
     * 
     * @param device
     * @return boolean
     */
    public boolean isExist(AbstractDevice device) {
        // Only the id counts: another object with the same id is reported as present.
        return (null != device && null != device.getDeviceId()) && this.devices.containsKey(device.getDeviceId());
    }

    public boolean isExist(String deviceId) {
        return (null != deviceId) && this.devices.containsKey(deviceId);
    }

    /**
     * 判断设备是否已建立连接
     * 
     * @param deviceId
     * @return boolean
     */
    public boolean isDeviceConnected(String deviceId) {
        AbstractDevice device = devices.get(deviceId);
        // Unknown ids give false.
        return device != null && device.isConnected();
    }

    /**
     * 将指定的设备从设备列表中移除
     * 
     * @param deviceId
     */
    public void removeDevice(String deviceId) {
        // Removing an id that is not present changes nothing.
        devices.remove(deviceId);

    }

    /**
     * 获取所有AC已离线的设备
     * 
     * @return List<AbstractDevice>
     */
    public List<AbstractDevice> getDisConnectedDevices() {
        List<AbstractDevice> disConnectedDevices = new ArrayList<AbstractDevice>();
        Iterator<Map.Entry<String, AbstractDevice>> iter = devices.entrySet().iterator();
        while (iter.hasNext()) {
            AbstractDevice device = iter.next().getValue();
            // The state is read without the device lock, so it may change right after this test.
            if (device.isDisConnected()) {
                disConnectedDevices.add(device);
            }
        }
        return disConnectedDevices;
    }

    /**
     * 获取所有pending状态的设备
     * 
     * @return List<AbstractDevice>
     */
    public List<AbstractDevice> getPendingDevices() {
        List<AbstractDevice> pendingDevices = new ArrayList<AbstractDevice>();
        Iterator<Map.Entry<String, AbstractDevice>> iter = devices.entrySet().iterator();
        while (iter.hasNext()) {
            AbstractDevice device = iter.next().getValue();
            // DeviceContext's cleanup task scans this list for pending devices that have timed
            // out.
            if (device.isPending()) {
                pendingDevices.add(device);
            }
        }
        return pendingDevices;
    }

}
