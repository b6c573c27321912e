/*
 * Adapts MapService to the MapServiceI interface by passing each call straight to the injected
 * mapService, so results, nulls and exceptions are those of that service. The class keeps no state
 * besides the delegate. It works only as a Spring bean, because mapService is filled in by field
 * injection.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.monitor.monitor.service.MapService;
import com.elranex.eap.monitor.monitor.service.MapServiceI;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MapServiceI, as the web controllers and the site service use it, handed on to the map service
 * ("mapService"). deleteMap and refreshMap give its OperationResponse as an OperationResult.
 */
@Component("mapServiceIAdapter")
public class MapServiceIAdapter implements MapServiceI {

    /**
     * Field injection: if the class is built with new outside Spring, this stays null and every
     * method throws NullPointerException.
     */
    @Autowired
    private MapService mapService;

    @Override
    public List<Map> getMaps() {
        return mapService.getMaps();
    }

    @Override
    public Map getSelectMap() {
        return mapService.getSelectMap();
    }

    @Override
    public Map getMap(String mapId) {
        return mapService.getMap(mapId);
    }

    @Override
    public boolean setSelectMap(String mapId, boolean isPhoneClient) {
        return mapService.setSelectMap(mapId, isPhoneClient);
    }

    @Override
    public Map addMap(Map map) {
        return mapService.addMap(map);
    }

    @Override
    public OperationResult deleteMap(String mapId) {
        // The response is converted by OperationResult's constructor, so how success and message
        // carry over is decided there, not here.
        return new OperationResult(mapService.deleteMap(mapId));
    }

    @Override
    public OperationResult refreshMap(Map map) {
        // The same conversion as deleteMap.
        return new OperationResult(mapService.refreshMap(map));
    }

    @Override
    public void deleteBySite() {
        mapService.deleteBySite();
    }
}
