/*
 * Collects every picture id still referenced by portal settings and maps into one set, then walks
 * all GridFS files and deletes each whose id is outside that set, together with its
 * picture-repository entry. init must run before execute to load the Mongo factory and the three
 * repositories from the web application context. Building the whole set first lets the GridFS scan
 * decide each file with a single in-memory lookup.
 */
package com.elranex.eap.monitor.compatibility.cleanup.stale;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.util.CollectionUtils;

/**
 * Removes GridFS picture files that are no longer referenced by portal settings or maps.
 */
public class PictureCleanup extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(PictureCleanup.class);

    private MongoDbFactory mongoDbFactory;

    private PortalWebUIPictureRepository pictureRepository;

    private MapRepository mapRepository;

    private PortalSettingRepository portalSettingRepository;

    public PictureCleanup(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        ApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        this.mongoDbFactory = applicationContext.getBean(MongoDbFactory.class);
        this.mapRepository = applicationContext.getBean(MapRepository.class);
        this.pictureRepository = applicationContext.getBean(PortalWebUIPictureRepository.class);
        this.portalSettingRepository = applicationContext.getBean(PortalSettingRepository.class);
    }

    @Override
    public void execute() {
        logger.info("PictureFileCompatibleV3110...");
        Set<String> pictureIdSet = new HashSet<>();
        // Only settings stored under the key "portal" are read; logo, background and each ad
        // picture id count as references, and null or empty ids are skipped.
        List<PortalSetting> allPortalSetting = portalSettingRepository.findByKey("portal");
        if (!CollectionUtils.isEmpty(allPortalSetting)) {
            for (PortalSetting portalSetting : allPortalSetting) {
                if (!StringUtil.isEmpty(portalSetting.getLogoPictureId())) {
                    pictureIdSet.add(portalSetting.getLogoPictureId());
                }
                if (!StringUtil.isEmpty(portalSetting.getBackgroundPictureId())) {
                    pictureIdSet.add(portalSetting.getBackgroundPictureId());
                }
                if (!CollectionUtils.isEmpty(portalSetting.getAdPictureIdList())) {
                    for (String adPictureId : portalSetting.getAdPictureIdList()) {
                        if (!StringUtil.isEmpty(adPictureId)) {
                            pictureIdSet.add(adPictureId);
                        }
                    }
                }
            }
        }
        // Maps add their file id; the query leaves out null ids and the loop also skips empty
        // ones.
        List<Map> mapList = mapRepository.findByFileIdNotNull();
        if (!CollectionUtils.isEmpty(mapList)) {
            for (Map map : mapList) {
                if (!StringUtil.isEmpty(map.getFileId())) {
                    pictureIdSet.add(map.getFileId());
                }
            }
        }
        // GridFS is opened on the factory's default database, so files kept in other databases are
        // never examined.
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());
        DBCursor files = gridFS.getFileList();
        while (files.hasNext()) {
            DBObject object = files.next();
            if (object.get("_id") != null) {
                // String concatenation turns the id into text so it can be compared with the
                // stored reference strings; for an ObjectId this is its hex form, so a file whose
                // hex id is a portal logo id stays.
                String fileId = "" + object.get("_id");
                if (StringUtil.isEmpty(fileId) || pictureIdSet.contains(fileId)) {
                    continue;
                }
                logger.debug("remove invalid picture file, _id: {}", fileId);
                // The GridFS file and the repository entry for the same id are deleted together,
                // so no entry is left for a removed file.
                gridFS.remove(new ObjectId(fileId));
                pictureRepository.deleteByFileId(fileId);
            }
        }
    }

}
