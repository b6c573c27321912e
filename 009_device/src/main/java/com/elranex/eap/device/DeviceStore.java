/*
 * Concurrent map of the devices DeviceContext currently knows, keyed by device id. Lookups are
 * null-tolerant, adds keep the first device for an id, and the list methods copy matching entries
 * into a fresh list. Callers can iterate that list while other threads add or remove, though it
 * may miss concurrent changes.
 */
package com.elranex.eap.device;

import com.elranex.eap.util.common.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStore {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // devices keyed by device id
    private ConcurrentHashMap<String, AbstractDevice> devices;


    protected DeviceStore() {
        this.devices = new ConcurrentHashMap<String, AbstractDevice>();
    }

    public int size() {
        return devices.size();
    }
    
    public List<AbstractDevice> getAllDevices() {
        List<AbstractDevice> rstDevices = new ArrayList<AbstractDevice>();        
        for(Map.Entry<String, AbstractDevice> deviceEntry : this.devices.entrySet()) {
            rstDevices.add(deviceEntry.getValue());
        }
        
        return rstDevices;
    }

    public AbstractDevice getDevice(String mac) {
        // ConcurrentHashMap rejects null keys, so a null id is answered here instead of reaching
        // the map.
        return null == mac ? null : this.devices.get(mac);
    }

    public void addDevice(AbstractDevice device) {
        
        // A null device, or an id that StringUtil.isNull rejects, is ignored without notice.
        if (null == device || StringUtil.isNull(device.getDeviceId())) {
            return;
        }
        // A second device with an id already stored is dropped, not swapped in.
        this.devices.putIfAbsent(device.getDeviceId(), device);
    }

    public boolean containsDevice(AbstractDevice device) {        
        return null == device || null == device.getDeviceId() ? false : this.devices.containsKey(device.getDeviceId());
    }

    public boolean containsDeviceId(String deviceId) {
        return null == deviceId ? false : this.devices.containsKey(deviceId);
    }

    public boolean isDeviceConnected(String deviceId) {
        AbstractDevice device = this.devices.get(deviceId);
        return device != null && device.isConnected();
    }

    
    public void removeDevice(String deviceId) {       
        this.devices.remove(deviceId);
    }
    
    public List<AbstractDevice> getDisconnectedDevices() {
        List<AbstractDevice> rstDevices = new ArrayList<AbstractDevice>();
        
        for(Map.Entry<String, AbstractDevice> deviceEntry : this.devices.entrySet()) {
            AbstractDevice device = deviceEntry.getValue(); 
            if (device.isDisConnected()) {
                rstDevices.add(device);
            }
        }
        
        return rstDevices;
    }

    /**
     * Feeds PendingTimeoutChecker; each state is read without the device's lock, so the list is a
     * snapshot of one moment.
     */
    public List<AbstractDevice> getPendingDevices() {
        List<AbstractDevice> rstDevices = new ArrayList<AbstractDevice>();
        
        for(Map.Entry<String, AbstractDevice> deviceEntry : this.devices.entrySet()) {
            AbstractDevice device = deviceEntry.getValue(); 
            if (device.isPending()) {
                rstDevices.add(device);
            }
        }
        
        return rstDevices;
    }
}
