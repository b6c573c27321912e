/*
 * Runs MapUpgradeTask for an install with one map whose picture is a real temporary file. The
 * PortalPictureService fake returns null for every call, which is the case where GridFS stored
 * nothing.
 */
package com.elranex.eap.monitor.compatibility.upgrade.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.elranex.eap.Fakes;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

/**
 * A custom map picture is moved into GridFS; while GridFS does not store it, the map keeps its
 * local file.
 */
public class MapUpgradeTaskTest {

    @After
    public void noContext() {
        WebApplicationContextHolder.setWebApplicationContext(null);
    }

    @Test
    public void aPictureThatGridFsDidNotStoreIsKept() throws Exception {
        File picture = File.createTempFile("map", ".png");
        // Removes the file when the JVM exits, since the task is expected to leave it in place.
        picture.deleteOnExit();
        Map map = new Map();
        map.setFilePath(picture.getPath());
        map.setFile("map.png");
        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        spring.refresh();
        // findAll gives the one map, and every other repository call, saves included, returns
        // null.
        spring.getBeanFactory().registerSingleton("mapRepository", Fakes.of(MapRepository.class,
                (name, args) -> name.equals("findAll") ? Collections.singletonList(map) : null));
        spring.getBeanFactory().registerSingleton("portalWebUIElementService", Fakes.of(PortalPictureService.class,
                (name, args) -> null));
        WebApplicationContextHolder.setWebApplicationContext(spring);

        new MapUpgradeTask(RunMode.Install).execute();

        // The file and the map's path must both be unchanged: the picture was neither deleted nor
        // pointed somewhere else.
        assertTrue(picture.exists());
        assertEquals(picture.getPath(), map.getFilePath());
    }
}
