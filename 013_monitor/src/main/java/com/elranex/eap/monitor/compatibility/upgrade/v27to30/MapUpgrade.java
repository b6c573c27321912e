/*
 * Migrates every stored map record. A map with an empty file path whose file is the old demo image
 * is pointed at the new theme image with type 0. Any other map has the file at its file path
 * copied into GridFS and deleted from disk, and its record switches to the GridFS id with type 1
 * and blank path fields. Before each map, a non-software controller checks the size of fs.chunks
 * and stops the run once it reaches 128 MiB.
 */
package com.elranex.eap.monitor.compatibility.upgrade.v27to30;

import com.mongodb.CommandResult;
import com.mongodb.DBCollection;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.web.context.WebApplicationContext;

public class MapUpgrade extends UpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(MapUpgrade.class);

    private MapRepository mapRepository;
    private MongoDbFactory mongoDbFactory;

    private final static String OLD_DEMO_MAP_PATH = "./css/images/map-demo.png";

    private final static String EMPTY_PATH = "";

    public MapUpgrade(final CompatContext context) {
        super(context);
    }


    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.mapRepository = applicationContext.getBean(MapRepository.class);
        this.mongoDbFactory = (MongoDbFactory)applicationContext.getBean("mongoDbFactory");
    }


    @Override
    public void execute() {
        log.debug("Upgrade Map info from {} to {}", "2.7.0", "3.0.0");
        Iterable<Map> mapIterable = this.mapRepository.findAll();
        List<Map> mapList = CollectionUtil.toList(mapIterable);
        if (!CollectionUtils.isEmpty(mapList)) {

            Iterator iterator = mapList.iterator();

            while (iterator.hasNext()) {
                Map map = (Map)iterator.next();
                // The size check runs before each map. Once the limit is reached, that map and all
                // later ones are neither migrated nor saved, while earlier ones are already saved.
                if (this.isGridFsFull()) {
                    log.warn("Map picture has reached maximum size");
                    return;
                }

                // These literals equal EMPTY_PATH and OLD_DEMO_MAP_PATH. Only this exact pair is
                // treated as the demo map.
                if ("".equals(map.getFilePath()) && "./css/images/map-demo.png".equals(map.getFile())) {
                    map.setFile("./theme/img/map-demo.png");
                    map.setType(0);
                } else {
                    try {
                        // If the GridFS copy throws, none of the setters below run, and the map is
                        // still saved with its old fields at the save call.
                        map.setFileId(this.saveMapFileToGridFs(map));
                        map.setType(1);
                        map.setFilePath("");
                        map.setFile("");
                    } catch (Exception e) {
                        log.error(e.toString(), e);
                        log.error("Map picture save file failed!");
                    }
                }
                this.mapRepository.save(map);
            }
        }
    }

    /**
     * A software controller never counts as full. A missing collection, a missing collection
     * object or stats without a size field count as not full.
     */
    private boolean isGridFsFull() {
        if (CommonUtils.isSoftwareController()) {
            return false;
        } else {
            try {
                if (!this.mongoDbFactory.getDb().collectionExists("fs.chunks")) {
                    return false;
                } else {
                    DBCollection coll = this.mongoDbFactory.getDb().getCollection("fs.chunks");
                    if (coll == null) {
                        return false;
                    }

                    CommandResult result = coll.getStats();
                    if (!result.containsField("size")) {
                        return false;
                    }

                    int gridFSSize = result.getInt("size");
                    log.debug("Now size is {}", gridFSSize);
                    // 134217728 bytes is 128 × 1024 × 1024, so the limit is 128 MiB of chunk data.
                    return gridFSSize >= 134217728L;
                }
            } catch (Exception e) {
                log.warn(e.toString(), e);
                // Any failure while reading the stats is treated as full, which stops the
                // migration rather than risking an oversized store.
                return true;
            }
        }
    }

    /**
     * A missing file makes the FileInputStream constructor throw before GridFS is touched, so the
     * caller leaves that map unchanged.
     */
    private String saveMapFileToGridFs(Map map) throws Exception {
        File mapFile = new File(map.getFilePath());
        FileInputStream fileStream = new FileInputStream(mapFile);
        GridFSInputFile gridFsFile = this.createGridFsFile(fileStream);
        fileStream.close();
        // The file on disk is deleted after it is copied to GridFS. A failed delete is only
        // logged, and the GridFS id is still returned.
        if (mapFile.exists() && !mapFile.delete()) {
            log.error("delete file failed!");
        }

        if (gridFsFile == null) {
            log.error("saveGridFSFile failed!");
            throw new Exception();
        } else {
            return gridFsFile.getId().toString();
        }
    }

    private GridFSInputFile createGridFsFile(InputStream fileStream) {
        // A GridFS built from the database alone uses the default "fs" bucket, whose chunks
        // collection is the one isGridFsFull measures.
        GridFS gridFs = new GridFS(this.mongoDbFactory.getDb());
        GridFSInputFile inputFile = gridFs.createFile(fileStream);
        inputFile.save();
        return inputFile;
    }

}
