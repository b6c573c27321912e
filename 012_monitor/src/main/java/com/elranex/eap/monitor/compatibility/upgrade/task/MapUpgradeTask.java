/*
 * Moves map pictures into GridFS and sets each map's type. For each stored map the whole loop
 * stops once GridFS reports its size limit. The demo picture only gets its new theme path and type
 * 0. Any other picture is stored in GridFS by saveMapFile, whose returned id is recorded on the
 * map along with type 1 and cleared path fields.
 */
package com.elranex.eap.monitor.compatibility.upgrade.task;

import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.monitor.repo.MapRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 修改Map表
 * 1. 新增类型字段
 * 2. 地图图片由单独文件保存转为使用GridFS 存储在MongoDB中
 */
public class MapUpgradeTask extends BaseMigration {

    private static final Logger logger = LoggerFactory.getLogger(MapUpgradeTask.class);

    private MapRepository mapRepository;
    private PortalPictureService webUiElementService;

    //地图图片路径
    private static final String demoMapPicturePath = "./css/images/map-demo.png";
    private static final String emptyPath = "";

    public MapUpgradeTask(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        mapRepository = context.getBean(MapRepository.class);
        webUiElementService = (PortalPictureService) context.getBean("portalWebUIElementService");
    }

    @Override
    public void execute() {
        logger.debug("Upgrade Map info from {} to {}", "2.7.0", "3.0.0");

        List<Map> mapList = CollectionUtil.toList(mapRepository.findAll());
        if (!CollectionUtils.isEmpty(mapList)) {
            for (Map map : mapList) {
                // Checked before every map; the break skips the save below, so this map and all
                // later ones keep their old fields.
                if (webUiElementService.checkGridFsReachMaxSize()) {
                    //如果gridFS由于图片较多达到大小阈值，则中断升级
                    logger.warn("Map picture has reached maximum size");
                    break;
                } else if (emptyPath.equals(map.getFilePath())&&demoMapPicturePath.equals(map.getFile())) {
                    //如果为官方demo图片，则直接修改文件路径
                    map.setFile("./theme/img/map-demo.png");
                    map.setType(0);
                } else {
                    //自定义图片存入GridFS
                    try {
                        // If saveMapFile throws, setFileId never runs and the setters after it are
                        // skipped, so the map keeps its old fields but is still saved below.
                        map.setFileId(saveMapFile(map));
                        map.setType(1);
                        map.setFilePath("");
                        map.setFile("");
                    } catch (Exception e) {
                        logger.error("Map picture save file failed!");
                    }
                }
                // Reached for demo maps, converted maps and failed conversions alike.
                mapRepository.save(map);
            }
        }
    }


    /**
     * 将地图图片存入GridFS并删除原文件
     *
     * @return GridFS文件id
     */
    private String saveMapFile(Map map) throws Exception {
        // Reads the picture from the map's file path, stores it in GridFS and deletes the local
        // file only once GridFS has stored it.
        File file = new File(map.getFilePath());
        // A missing or unreadable file throws here, before anything is stored in GridFS.
        FileInputStream inputStream1 = new FileInputStream(file);
        GridFSInputFile gridFSInputFile = webUiElementService.saveGridFSFile(inputStream1);
        inputStream1.close();
        // A null result from GridFS is turned into an exception so the caller keeps the map's old
        // fields and the local file stays.
        if (gridFSInputFile == null) {
            logger.error("saveGridFSFile failed!");
            throw new Exception();
        }
        // A failed delete is only logged; the id is still returned, so the map switches to GridFS
        // while the local file remains.
        if (file.exists()) {
            if (!file.delete()) {
                logger.error("delete file failed!");
            }
        }
        file = null;
        // The GridFS id is returned as a string, which execute stores as the map's fileId.
        return gridFSInputFile.getId().toString();
    }

}
