package com.elranex.eap.monitor.globalsetting.service.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.domain.portal.PortalWebUIElement;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.portal.repo.PortalWebUIElementRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * Picture files live in GridFS. Each file has a PortalWebUIPicture record holding its temp flag
 * and expiry, and readjustPictureFile deletes temp files once they expire.
 */
@Component("portalWebUIElementService")
public class PortalWebUIElementService implements PortalWebUIElementServiceI {
    private static final Logger logger = LoggerFactory.getLogger(PortalWebUIElementService.class);

    @Autowired
    private PortalWebUIElementRepository portalWebUIElementRepository;

    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepository;

    @Autowired
    private MongoDbFactory mongoDbFactory;


    /**
     * Each GridFS helper opens a new GridFS handle on the current database.
     */
    public void delGridFSFileById(ObjectId fileId){
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());

        logger.debug("delete: fileId=" + fileId);

        gridFS.remove(fileId);
    }

    public GridFSInputFile saveGridFSFile(InputStream in){
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());

        GridFSInputFile gridFSInputFile = gridFS.createFile(in);
        gridFSInputFile.save();

        return gridFSInputFile;
    }

    /**
     * fileId must be a valid ObjectId hex string, otherwise the ObjectId constructor throws before
     * anything is saved.
     */
    public GridFSInputFile saveGridFSFileWithFileId(InputStream in, String fileId){
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());

        GridFSInputFile gridFSInputFile = gridFS.createFile(in);
        gridFSInputFile.setId(new ObjectId(fileId));
        gridFSInputFile.save();

        return gridFSInputFile;
    }

    public GridFSDBFile loadGridFSFileById(ObjectId fileObjId){
        DBObject query = new BasicDBObject("_id", fileObjId);
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());
        GridFSDBFile gridFSDBFile = gridFS.findOne(query);
        return gridFSDBFile;
    }

    /* db operations */

    @Override
    public String addPictureFileToGridfs(byte[] rawFile) {
        String fileId = "";
        PortalWebUIPicture entry = null;

        try{
            GridFSInputFile inputFile = saveGridFSFile(new ByteArrayInputStream(rawFile));

            if(null == inputFile){
                logger.error("saveGridFSFile failed!");
                return null;
            }

            fileId = inputFile.getId().toString();

            entry = new PortalWebUIPicture();
            entry.setId(null);
            entry.setFileId(fileId);
            entry.setTemp(true);
            // 临时图片30分钟后过期
            entry.setExpiredTime(System.currentTimeMillis()+ 1800000L);

            portalWebUIPictureRepository.save(entry);

            return fileId;
        }catch (Exception e){
            logger.error("save file failed!");
            return null;
        }
    }

    @Override
    public String addPictureFileToGridfs(HttpServletRequest request) {

        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());

        String fileId = "";
        PortalWebUIPicture entry = null;

        //判断 request 是否有文件上传,即多部分请求
        if (multipartResolver.isMultipart(request)) {
            //转换成多部分request
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            //取得request中的所有文件名
            Iterator<String> iter = multiRequest.getFileNames();

            while (iter.hasNext()) {
                //取得上传文件
                MultipartFile file = multiRequest.getFile(iter.next());
                if (file != null) {
                    try {
                        if(file.getSize() > ConstVar.MAX_PICTURE_SIZE ){
                            return "large";
                        }
                        GridFSInputFile inputFile = saveGridFSFile(file.getInputStream());

                        if(null == inputFile){
                            logger.error("saveGridFSFile failed!");
                            return null;
                        }

                        fileId = inputFile.getId().toString();

                        entry = new PortalWebUIPicture();
                        entry.setId(null);
                        entry.setFileId(fileId);
                        entry.setTemp(true);
                        entry.setExpiredTime(System.currentTimeMillis() + 1800000L);

                        portalWebUIPictureRepository.save(entry);

                        return fileId;
                    }catch (IllegalStateException |IOException e){
                        logger.error("Exception occured!");
                        return null;
                    }
                }
            }

            logger.error("Not found any part?");
        }else{
            logger.error("Not Multipart!");
        }

        return null;
    }

    @Override
    public boolean getPictureFileFromGridfs(String fileId,HttpServletResponse response) {
        GridFSDBFile file = loadGridFSFileById(new ObjectId(fileId));

        if (null == file) {
            return false;
        }

        OutputStream os = null;

        try {
            os = response.getOutputStream();

            file.writeTo(os);
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getPictureBase64FileFromGridfs(String fileId) {
        GridFSDBFile file = loadGridFSFileById(new ObjectId(fileId));

        if (null == file) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            file.writeTo(baos);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] bytes= baos.toByteArray();

        String base64Data = Base64.getMimeEncoder().encodeToString(bytes);

        return base64Data;
    }

    /* db operations */

    @Override
    public boolean savePictureBase64FileToGridfs(String fileId, String base64Data) {

        if(null == fileId || null == base64Data){
            return false;
        }

        try{
            byte[] fileData = Base64.getMimeDecoder().decode(base64Data);

            GridFSInputFile inputFile = saveGridFSFileWithFileId(new ByteArrayInputStream(fileData),fileId);

            if(null != inputFile){
                return true;
            }else{
                logger.error("saveGridFSFile failed!");
                return false;
            }
        }catch (Exception e){
            logger.error("save file failed!");
            return false;
        }
    }

    @Override
    public void savePictureRecord(PortalWebUIPicture portalWebUIPicture) {
        if(null != portalWebUIPicture){
            portalWebUIPictureRepository.save(portalWebUIPicture);
        }
    }

    @Override
    public void delPictureFileFromGridfs(String fileId) {
        delGridFSFileById(new ObjectId(fileId));

        PortalWebUIPicture entry = portalWebUIPictureRepository.findByFileId(fileId);

        if(null != entry){
            portalWebUIPictureRepository.delete(entry.getId());
        }
    }

    @Override
    public List<PortalWebUIPicture> getFormalPictureRecords() {
        List<PortalWebUIPicture> portalWebUIPictures  =
                CollectionUtil.iterable2List(portalWebUIPictureRepository.findByTemp(false));

        return portalWebUIPictures;
    }

    @Override
    public void readjustPictureFile() {

        List<PortalWebUIPicture> portalWebUIPictures =
                CollectionUtil.iterable2List(portalWebUIPictureRepository.findAll());

        if(null != portalWebUIPictures){
            for(PortalWebUIPicture portalWebUIPicture : portalWebUIPictures){
                if(portalWebUIPicture.isTemp()
                        && portalWebUIPicture.getExpiredTime() <= System.currentTimeMillis()){
                    delPictureFileFromGridfs(portalWebUIPicture.getFileId());
                }
            }
        }
    }

    @Override
    public void delPictureRecordByFileId(String fileId) {
        if(null != fileId){
            PortalWebUIPicture portalWebUIPicture = portalWebUIPictureRepository.findByFileId(fileId);

            if(null != portalWebUIPicture){
                portalWebUIPictureRepository.delete(portalWebUIPicture);
            }
        }
    }

    @Override
    public void deleteAllRecordsAndFiles(){
        List<PortalWebUIPicture> portalWebUIPictures =
                CollectionUtil.iterable2List(portalWebUIPictureRepository.findAll());

        if(null == portalWebUIPictures){
            return;
        }

        for(PortalWebUIPicture portalWebUIPicture : portalWebUIPictures){
            delPictureFileFromGridfs(portalWebUIPicture.getFileId());
        }
    }

    @Override
    public boolean addPortalWebUIElement(PortalWebUIElement entry) {
        String Id = entry.getId();

        if (StringUtil.isNull(Id)) {
            entry.setId(null);
            portalWebUIElementRepository.save(entry);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public PortalWebUIElement getPortalWebUIElementByPortalId(String portalId) {
        if (StringUtil.isNull(portalId)) {
            return null;
        }

        return portalWebUIElementRepository.findByPortalId(portalId);
    }

    @Override
    public PortalWebUIElement getPortalWebUIElementById(String id) {
        if (StringUtil.isNull(id)) {
            return null;
        }

        return portalWebUIElementRepository.findById(id);
    }

    @Override
    public void delPortalWebUIElementById(String id) {
        portalWebUIElementRepository.delete(id);
    }

    @Override
    public void delPortalWebUIElementByPortalId(String portalId) {
        PortalWebUIElement portalWebUIElement = null;

        PortalWebUIPicture portalWebUIPicture = null;

        try {
            portalWebUIElement = portalWebUIElementRepository.findByPortalId(portalId);

            if(null != portalWebUIElement){
                if(false == StringUtil.isNull(portalWebUIElement.getBackgroundPictureId())){
                    delPictureFileFromGridfs(portalWebUIElement.getBackgroundPictureId());
                }

                if(false == StringUtil.isNull(portalWebUIElement.getLogoPictureId())) {
                    delPictureFileFromGridfs(portalWebUIElement.getLogoPictureId());
                }

                String picId = null;
                for(int idx = 0; idx < portalWebUIElement.getAdPictureIdList().size(); idx++){
                    picId = portalWebUIElement.getAdPictureIdList().get(idx);
                    if(false == StringUtil.isNull(picId)){
                        delPictureFileFromGridfs(picId);
                    }
                }
            }

            portalWebUIElementRepository.delete(portalWebUIElement);
        }catch (Exception e){
            e.printStackTrace();
            logger.error("delete portal failed!");
        }
    }

    @Override
    public boolean savePortalWebUIElement(PortalWebUIElement entry) {
        portalWebUIElementRepository.save(entry);

        return true;
    }


}
