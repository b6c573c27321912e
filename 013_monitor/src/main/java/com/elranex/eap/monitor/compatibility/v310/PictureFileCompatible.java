/*
 * Walks every file stored in GridFS and deletes each one whose id string no portal picture or map
 * points to. init collects the database factory and the two repositories. execute opens GridFS on
 * the factory's database and asks isReferenced for each file. isReferenced checks the portal
 * picture repository first and consults the map repository only when that lookup finds nothing.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.MongoDbFactory;

/**
 * Removes picture files that are referenced neither by a portal picture nor by a map.
 */
public class PictureFileCompatible extends UpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(PictureFileCompatible.class);
    private MongoDbFactory mongoDbFactory;
    private PortalWebUIPictureRepository portalWebUIPictureRepository;
    private MapRepository mapRepository;

    public PictureFileCompatible(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        ApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        mongoDbFactory = ctx.getBean(MongoDbFactory.class);
        mapRepository = ctx.getBean(MapRepository.class);
        portalWebUIPictureRepository = ctx.getBean(PortalWebUIPictureRepository.class);
    }

    @Override
    public void execute() {
        log.info("PictureFileCompatibleV310...");

        GridFS gridFs = new GridFS(mongoDbFactory.getDb());
        DBCursor files = gridFs.getFileList();
        while (files.hasNext()) {
            DBObject file = files.next();
            // A file without an _id cannot be looked up or removed, so it is skipped. The id is
            // then turned into its string form, which is the form findByFileId receives in both
            // repositories.
            if (file.get("_id") == null) continue;
            String id = file.get("_id") + "";
            if (StringUtil.isNull(id)) continue;
            if (!isReferenced(id)) {
                log.debug("remove invalid picture file, _id: {}", id);
                // The string id is parsed back into an ObjectId for removal, so a file is deleted
                // only when neither lookup returned a match.
                gridFs.remove(new ObjectId(id));
            }
        }
    }

    private boolean isReferenced(String id) {
        return isPortalPicture(id) || isMapPicture(id);
    }

    private boolean isPortalPicture(String id) {
        return portalWebUIPictureRepository.findByFileId(id) != null;
    }

    private boolean isMapPicture(String id) {
        return mapRepository.findByFileId(id) != null;
    }
}
