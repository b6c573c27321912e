/*
 * Stores portal pictures in MongoDB GridFS and stores PortalWebUIElement documents for portal
 * pages. Each picture file has a PortalWebUIPicture record, and the record's temp flag and expiry
 * time decide cleanup. Uploads arrive as multipart HTTP requests or as raw byte buffers. Each
 * upload is checked against the per-picture size limit and the total chunk size, saved as a
 * temporary picture that expires 30 minutes later, and answered with its file id. Pictures are
 * served to a servlet response, as MIME base64, or as a Netty HTTP response over a proxy channel.
 * readjustPictureFile deletes expired temporary pictures, so an upload survives only if its record
 * gets setTemp(false) in time, as the portal setting save does.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.domain.portal.PortalWebUIElement;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.portal.repo.PortalWebUIElementRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Component("portalWebUIElementService")
public class PortalWebUIElementService implements PortalWebUIElementServiceI, PortalPictureService {
    private static final Logger logger = LoggerFactory.getLogger(PortalWebUIElementService.class);

    @Autowired
    private PortalWebUIElementRepository portalWebUIElementRepository;

    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepository;

    @Autowired
    private MongoDbFactory mongoDbFactory;


    public void delGridFSFileById(ObjectId fileId){
        // Each GridFS helper opens a fresh GridFS view on the factory's current database with the
        // default "fs" bucket. That is the bucket whose "fs.chunks" collection
        // checkGridFsReachMaxSize measures.
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());

        logger.debug("delete: fileId=" + fileId);

        gridFS.remove(fileId);
    }

    public GridFSInputFile saveGridFSFile(InputStream in){
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());

        // The stream's content is read and written as chunks when save runs. The driver assigns an
        // ObjectId, which becomes the file id used by the picture records.
        GridFSInputFile gridFSInputFile = gridFS.createFile(in);
        gridFSInputFile.save();

        return gridFSInputFile;
    }

    public GridFSInputFile saveGridFSFileWithFileId(InputStream in, String fileId){
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());

        GridFSInputFile gridFSInputFile = gridFS.createFile(in);
        // Stores the content under a known id, which is how savePictureBase64FileToGridfs restores
        // a file. The ObjectId constructor throws IllegalArgumentException if fileId is not a
        // valid ObjectId hex string.
        gridFSInputFile.setId(new ObjectId(fileId));
        gridFSInputFile.save();

        return gridFSInputFile;
    }

    public GridFSDBFile loadGridFSFileById(ObjectId fileObjId){
        // Matches on _id and returns null when no file has that id.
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

            // The record is written only after GridFS has accepted the file, so every record
            // created here refers to a stored file.
            portalWebUIPictureRepository.save(entry);

            return fileId;
        }catch (Exception e){
            logger.error("save file failed!");
            return null;
        }
    }

    @Override
    public String addPictureFileToGridfs(HttpServletRequest request) {

        // Only the first non-null file part is handled. Every branch inside the loop returns, so
        // later parts are never read.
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
                        // Returns the marker "large" before anything is written, so an oversized
                        // part leaves nothing in GridFS.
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
        // The fileId must be a valid ObjectId string, or the constructor throws before the lookup.
        // The output stream is flushed but left open for the servlet container.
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
        // MIME base64 splits the output into lines, and savePictureBase64FileToGridfs decodes with
        // the MIME decoder, which skips line separators. The two methods therefore round-trip the
        // same bytes.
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

        // Null arguments return false. An invalid ObjectId string or bad base64 throws inside the
        // try and also returns false.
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
        // The GridFS file is removed first and its record second. A file id that has no record
        // still loses its file.
        delGridFSFileById(new ObjectId(fileId));

        PortalWebUIPicture entry = portalWebUIPictureRepository.findByFileId(fileId);

        if(null != entry){
            portalWebUIPictureRepository.delete(entry.getId());
        }
    }

    @Override
    public List<PortalWebUIPicture> getFormalPictureRecords() {
        // Only records with temp false are returned, meaning pictures that were marked permanent.
        List<PortalWebUIPicture> portalWebUIPictures  =
                CollectionUtil.toList(portalWebUIPictureRepository.findByTemp(false));

        return portalWebUIPictures;
    }

    @Override
    public void readjustPictureFile() {

        // For each temporary record whose expiry time is at or before now, both the file and the
        // record are deleted. Example: a picture uploaded at time T and never made permanent goes
        // on the first run at or after T + 1800000 ms. Permanent records are never touched here.
        List<PortalWebUIPicture> portalWebUIPictures =
                CollectionUtil.toList(portalWebUIPictureRepository.findAll());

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
        // Removes only the record. The GridFS file stays.
        if(null != fileId){
            PortalWebUIPicture portalWebUIPicture = portalWebUIPictureRepository.findByFileId(fileId);

            if(null != portalWebUIPicture){
                portalWebUIPictureRepository.delete(portalWebUIPicture);
            }
        }
    }

    @Override
    public void deleteAllRecordsAndFiles(){
        // Deletes the file and the record of every picture, temporary or permanent.
        List<PortalWebUIPicture> portalWebUIPictures =
                CollectionUtil.toList(portalWebUIPictureRepository.findAll());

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
        // Deletes the element's background picture, logo picture and each non-blank ad picture,
        // file and record, before deleting the element. Exceptions are logged and not rethrown, so
        // the caller sees no failure, and anything already deleted stays deleted.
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

    /* PortalPictureService: uploads, loads and deletes through the dispatcher */

    /** Size of fs.chunks, in bytes, at which picture uploads are refused (128 MiB). */
    private static final long GRIDFS_MAX_SIZE = 134217728L;

    /**
     * Same as addPictureFileToGridfs(request), with the size limit given by the caller: the first
     * file part is stored as a temporary picture; "large" if it exceeds maxSize, null on failure.
     */
    @Override
    public String addPictureFileToGridfs(HttpServletRequest request, long maxSize) {
        CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession().getServletContext());

        if (!multipartResolver.isMultipart(request)) {
            logger.error("Not Multipart!");
            return null;
        }

        MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
        Iterator<String> iter = multiRequest.getFileNames();
        while (iter.hasNext()) {
            MultipartFile file = multiRequest.getFile(iter.next());
            if (file != null) {
                // The size is checked before any write, so a refused part stores nothing.
                if (file.getSize() > maxSize) {
                    return "large";
                }
                try {
                    // The catch covers an IOException from opening the part's stream. A failure
                    // inside saveTempPicture returns null.
                    return saveTempPicture(file.getInputStream());
                } catch (IOException e) {
                    logger.error("Exception occured!");
                    return null;
                }
            }
        }

        logger.error("Not found any part?");
        return null;
    }

    /**
     * Writes the file to the Netty channel as a full HTTP response, with the transfer id echoed in
     * X-Transfer-Id so the proxy side can match it to its request.
     */
    @Override
    public boolean getFileFromGridfsByCloud(String fileId, ChannelHandlerContext ctx, String transferId) {
        GridFSDBFile file = loadGridFSFileById(new ObjectId(fileId));

        if (null == file) {
            return false;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole file is buffered in memory so that Content-Length is known before the
            // response is written.
            file.writeTo(baos);
            byte[] data = baos.toByteArray();

            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.wrappedBuffer(data));
            // Keep-alive asks the proxy peer to keep the channel open after this response.
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            response.headers().set("X-Transfer-Id", transferId);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, data.length);
            ProxyServerHolder.writeAndFlush(ctx, response);
            return true;
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return false;
        }
    }

    @Override
    public void portalPictureLoad(HttpServletResponse response, ControlType controlType, JSONObject requestJson) {
        // A missing params object returns without setting a status. A blank fileId or a failed
        // load sets 404. An invalid ObjectId string throws inside getPictureFileFromGridfs and is
        // also answered with 404.
        JSONObject params = requestJson.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return;
        }

        String fileId = params.optString("fileId");
        if (StringUtil.isNull(fileId)) {
            response.setStatus(404);
            return;
        }

        logger.debug("Load: fileId = " + fileId);
        try {
            if (!getPictureFileFromGridfs(fileId, response)) {
                response.setStatus(404);
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            response.setStatus(404);
        }
    }

    @Override
    public OperationResponse portalPictureLoad(String transferId, ControlType controlType, JSONObject requestJson,
            ChannelHandlerContext ctx) {
        // On success the picture has already been written to ctx, so SUCCESS carries no data.
        // Every failure, including an invalid id, ends in LOAD_FAILED.
        JSONObject params = requestJson.optJSONObject("params");
        if (null == params || StringUtil.isNull(params.optString("fileId"))) {
            logger.warn("Invalid request, no fileId");
            return CommonResponses.INVALID_PARAMS;
        }

        String fileId = params.optString("fileId");
        try {
            if (getFileFromGridfsByCloud(fileId, ctx, transferId)) {
                return CommonResponses.SUCCESS;
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }
        logger.warn("Load portal picture by cloud failed " + fileId);
        return CommonResponses.LOAD_FAILED;
    }

    /**
     * The four upload entry points differ only in their source, a servlet request or a raw buffer,
     * and in the error code for an oversized file: CONVERTED_PICTURE_TOO_LARGE or
     * PICTURE_TOO_LARGE.
     */
    @Override
    public OperationResponse portalWebUIConvertedRawPictureUpload(HttpServletRequest httpServletRequest,
            HttpServletResponse res, ControlType controlType, JSONObject requestJson) {
        return uploadPicture(httpServletRequest, ResErrorCode.CONVERTED_PICTURE_TOO_LARGE);
    }

    @Override
    public OperationResponse portalWebUIConvertedRawPictureUpload(ControlType controlType, JSONObject requestJson,
            String httpSessionId, byte[] fileBuf) {
        return uploadPicture(fileBuf, ResErrorCode.CONVERTED_PICTURE_TOO_LARGE);
    }

    @Override
    public OperationResponse portalRawPictureUpload(HttpServletRequest httpServletRequest, HttpServletResponse res,
            ControlType controlType, JSONObject requestJson) {
        return uploadPicture(httpServletRequest, ResErrorCode.PICTURE_TOO_LARGE);
    }

    @Override
    public OperationResponse portalRawPictureUpload(ControlType controlType, JSONObject requestJson,
            String httpSessionId, byte[] fileBuf) {
        return uploadPicture(fileBuf, ResErrorCode.PICTURE_TOO_LARGE);
    }

    /**
     * Deletes every file id of "fileIdArray"; stops at the first failure, keeping what was deleted.
     */
    @Override
    public OperationResponse deletePortalPictureList(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        JSONArray fileIds = (null == params) ? null : params.optJSONArray("fileIdArray");
        if (null == fileIds) {
            logger.warn("Invalid request, no fileIdArray");
            return CommonResponses.INVALID_PARAMS;
        }

        for (int idx = 0; idx < fileIds.size(); idx++) {
            String fileId = fileIds.optString(idx);
            // Blank entries are skipped rather than counted as failures. Example: ["a","","b"]
            // deletes a and b.
            if (!StringUtil.isNull(fileId) && !deletePictureByFileId(fileId).success()) {
                return CommonResponses.OPERATION_FAILED;
            }
        }

        return new OperationResponse(ResErrorCode.SUCCESS, "Delete picture list succeeded", null);
    }

    @Override
    public OperationResponse deletePortalPicture(ControlType controlType, JSONObject requestJson) {
        JSONObject params = requestJson.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        // The null default passes null for a missing fileId, and deletePictureByFileId answers
        // that with INVALID_PARAMS.
        return deletePictureByFileId(params.optString("fileId", null));
    }

    /**
     * Whether the GridFS chunks (fs.chunks) have reached GRIDFS_MAX_SIZE; a collection that does
     * not exist yet has room, and stats that cannot be read count as full.
     */
    @Override
    public boolean checkGridFsReachMaxSize() {
        try {
            CommandResult stats = mongoDbFactory.getDb().getCollection("fs.chunks").getStats();
            if (!stats.containsField("size")) {
                return false;
            }
            // The "size" field from the collection stats is read as a Number because it may arrive
            // as an int or a long. Example: 134217728 bytes or more returns true.
            long size = ((Number) stats.get("size")).longValue();
            logger.debug("fs.chunks size = " + size);
            return size >= GRIDFS_MAX_SIZE;
        } catch (RuntimeException e) {
            logger.warn(e.toString(), e);
            return true;
        }
    }

    /**
     * Saves a stream to GridFS with a temporary picture record that expires in 30 minutes.
     * @return the file id, or null if GridFS did not take the file
     */
    private String saveTempPicture(InputStream in) {
        GridFSInputFile inputFile = saveGridFSFile(in);

        if (null == inputFile) {
            logger.error("saveGridFSFile failed!");
            return null;
        }

        String fileId = inputFile.getId().toString();

        PortalWebUIPicture entry = new PortalWebUIPicture();
        entry.setId(null);
        entry.setFileId(fileId);
        entry.setTemp(true);
        entry.setExpiredTime(System.currentTimeMillis() + 1800000L);
        portalWebUIPictureRepository.save(entry);

        return fileId;
    }

    private OperationResponse uploadPicture(HttpServletRequest request, ResErrorCode tooLarge) {
        // The total-size check runs before the request is read. The per-file check uses
        // ConstVar.MAX_PICTURE_SIZE inside addPictureFileToGridfs, and any exception that escapes
        // becomes OPERATION_FAILED.
        if (checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
        }

        try {
            return uploadResponse(addPictureFileToGridfs(request, ConstVar.MAX_PICTURE_SIZE), tooLarge);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    private OperationResponse uploadPicture(byte[] fileBuf, ResErrorCode tooLarge) {
        // The checks run in this order: empty buffer, oversized buffer, full GridFS. An oversized
        // buffer therefore gets the tooLarge code even when storage is also full. Example: a
        // buffer one byte over MAX_PICTURE_SIZE returns tooLarge.
        if (null == fileBuf || fileBuf.length <= 0) {
            return CommonResponses.INVALID_PARAMS;
        }
        if (fileBuf.length > ConstVar.MAX_PICTURE_SIZE) {
            logger.warn("Too large(" + fileBuf.length + ") picture file of portal");
            return new OperationResponse(tooLarge);
        }
        if (checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
        }

        try {
            return uploadResponse(saveTempPicture(new ByteArrayInputStream(fileBuf)), tooLarge);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    private OperationResponse uploadResponse(String fileId, ResErrorCode tooLarge) {
        // Maps the helpers' results. Null becomes OPERATION_FAILED, the "large" marker becomes the
        // caller's tooLarge code, and any other value is a file id, returned as success with data
        // {fileId: id}.
        if (null == fileId) {
            return CommonResponses.OPERATION_FAILED;
        }
        if (fileId.equals("large")) {
            return new OperationResponse(tooLarge);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("fileId", fileId);
        return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", data);
    }

    private OperationResponse deletePictureByFileId(String fileId) {
        // A blank id returns INVALID_PARAMS. An id that is not a valid ObjectId throws in
        // delPictureFileFromGridfs and becomes OPERATION_FAILED. Success carries the file id as
        // its data.
        if (StringUtil.isNull(fileId)) {
            return CommonResponses.INVALID_PARAMS;
        }

        logger.debug("delete fileId = " + fileId);
        try {
            delPictureFileFromGridfs(fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Delete picture succeeded", fileId);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return CommonResponses.OPERATION_FAILED;
        }
    }
}
