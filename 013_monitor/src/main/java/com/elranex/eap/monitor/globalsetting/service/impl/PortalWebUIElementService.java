/*
 * Stores portal pictures as GridFS files and portal UI element documents in MongoDB, and serves
 * those pictures to servlet and Netty callers. The raw and converted upload paths check GridFS
 * capacity, write the bytes, then save a temporary picture record that expires half an hour later.
 * reAdjustPictureFile later deletes expired temporary files together with their records. Reads
 * look a file up by ObjectId and either stream it to a servlet response, send it as one Netty HTTP
 * response, or return it as Base64. Deleting a portal element by portal id first deletes every
 * picture it references.
 */
package com.elranex.eap.monitor.globalsetting.service.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCollection;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.domain.portal.PortalWebUIElement;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.monitor.portal.repo.PortalWebUIElementRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.codec.Base64Util;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

@Component("portalWebUIElementService")
@KeepClass
public class PortalWebUIElementService implements PortalWebUIElementServiceI {
    private static final Logger logger = LoggerFactory.getLogger(PortalWebUIElementService.class);


    @Autowired
    private PortalWebUIElementRepository portalWebUIElementRepository;

    @Autowired
    private PortalWebUIPictureRepository portalWebUIPictureRepository;

    @Autowired
    private PortalSettingRepository portalSettingRepository;

    public void setPortalWebUIElementRepository(PortalWebUIElementRepository portalWebUIElementRepository) {
        this.portalWebUIElementRepository = portalWebUIElementRepository;
    }

    public void setPortalWebUIPictureRepository(PortalWebUIPictureRepository portalWebUIPictureRepository) {
        this.portalWebUIPictureRepository = portalWebUIPictureRepository;
    }

    /**
     * Not autowired; it has to be set through setMongoDbFactory before any GridFS method runs,
     * because each of them calls getDb on it.
     */
    private MongoDbFactory mongoDbFactory;

    public void setMongoDbFactory(MongoDbFactory mongoDbFactory) {
        this.mongoDbFactory = mongoDbFactory;
    }

    /**
     * Removes the GridFS file and its chunks by id. A new GridFS view is built over the current
     * database on each call, so no GridFS state is kept between calls.
     */
    @Override
    public void delGridFSFileById(ObjectId id) {
        GridFS gridFS = new GridFS(mongoDbFactory.getDb());
        logger.debug("delete: fileId=" + id);
        gridFS.remove(id);
    }

    /**
     * Saving assigns the file its ObjectId. Callers read that id back through getId and use it as
     * the key of the picture record.
     */
    @Override
    public GridFSInputFile saveGridFSFile(InputStream in) {


        GridFS gridFs = new GridFS(mongoDbFactory.getDb());

        GridFSInputFile gridFsInput = gridFs.createFile(in);
        gridFsInput.save();
        return gridFsInput;

    }

    /**
     * Same as saveGridFSFile, but the file is stored under a caller-chosen id. fileId must be a
     * valid ObjectId hex string, or the ObjectId constructor throws before anything is written.
     */
    public GridFSInputFile saveGridFSFileWithFileId(InputStream in, String fileId) {


        GridFS gridFs = new GridFS(mongoDbFactory.getDb());

        GridFSInputFile gridFsInput = gridFs.createFile(in);

        gridFsInput.setId(new ObjectId(fileId));

        gridFsInput.save();
        return gridFsInput;

    }

    /**
     * Returns null when no file has this _id. The read methods below turn that into false or null.
     */
    public GridFSDBFile loadGridFSFileById(ObjectId objectId) {

        GridFS gridFs = new GridFS(mongoDbFactory.getDb());

        BasicDBObject bdbo = new BasicDBObject("_id", objectId);

        return gridFs.findOne(bdbo);
    }

    /**
     * Stores raw picture bytes and returns the new file id. It returns null when GridFS is at its
     * cap or when saving fails. While the record stays temporary, reAdjustPictureFile deletes the
     * file once it has expired.
     */
    @Override
    public String addPictureFileToGridfs(byte[] picData) {
        if (checkGridFsReachMaxSize()) {
            logger.warn("Map picture has reached maximum size");
            return null;
        }
        String fileId = "";
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(picData);
            GridFSInputFile file = saveGridFSFile(in);
            fileId = file.getId().toString();
            
            PortalWebUIPicture portalWebUIPicture = new PortalWebUIPicture();
            portalWebUIPicture.setId(null);
            portalWebUIPicture.setFileId(fileId);
            portalWebUIPicture.setTemp(true);
            // The expiry is now plus 1000*60*30 = 1,800,000 ms. A record written at t=0 becomes
            // eligible for the sweep from t=1,800,000 on.
            portalWebUIPicture.setExpiredTime(System.currentTimeMillis() + 1000 * 60 * 30);
            portalWebUIPictureRepository.save(portalWebUIPicture);
        } catch (Exception e) {
            logger.error("save file failed!");
            return null;
        }

        return fileId;
    }

    /**
     * Stores the first file part of a multipart request. It returns the new file id, or the marker
     * string "large" when the part exceeds maxSize. It returns null when the request is not
     * multipart, has no file part, or the save fails. Unlike the byte-array overload it does not
     * check GridFS capacity; the upload operations below check it before calling.
     */
    @Override
    public String addPictureFileToGridfs(HttpServletRequest request, long maxSize) {
        CommonsMultipartResolver multipartResolver =
                new CommonsMultipartResolver(request.getSession().getServletContext());

        String fileId = "";
        if (multipartResolver.isMultipart(request)) {
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;

            Iterator<String> iter = multiRequest.getFileNames();
            MultipartFile multipartFile = null;
            // the first part that carries a file is used
            while (iter.hasNext()) {
                multipartFile = multiRequest.getFile(iter.next());
                if (multipartFile != null) {
                    break;
                }
            }
            if (multipartFile == null) {
                logger.error("Not found any part?");
                return null;
            }
            try {
                // The comparison is strictly greater, so a part of exactly maxSize bytes is
                // accepted. Callers recognise the marker with equals("large").
                if (multipartFile.getSize() > maxSize) {
                    return "large";
                }
                GridFSInputFile file = saveGridFSFile(multipartFile.getInputStream());
                fileId = file.getId().toString();
                PortalWebUIPicture portalWebUIPicture = new PortalWebUIPicture();
                portalWebUIPicture.setId(null);
                portalWebUIPicture.setFileId(fileId);
                portalWebUIPicture.setTemp(true);
                portalWebUIPicture.setExpiredTime(System.currentTimeMillis() + 1000 * 60 * 30);
                portalWebUIPictureRepository.save(portalWebUIPicture);
            } catch (IllegalStateException | IOException e) {
                logger.error("Exception occured!");
                return null;
            }

        } else {
            logger.error("Not Multipart!");
            return null;
        }
        return fileId;
    }

    /**
     * Writes the stored file into the servlet response and flushes it. It returns false if the id
     * is unknown or writing fails. An id that is not a valid ObjectId throws from the constructor
     * outside the try, so the caller has to handle that case.
     */
    @Override
    public boolean getPictureFileFromGridfs(String fileId, HttpServletResponse response) {
        GridFSDBFile gridFsDbFile = loadGridFSFileById(new ObjectId(fileId));
        if (null == gridFsDbFile) {
            return false;
        }
        try {
            OutputStream outputStream = response.getOutputStream();
            gridFsDbFile.writeTo(outputStream);
            outputStream.flush();
        } catch (Exception e) {
            logger.warn(e.toString(), e);

            return false;
        }
        return true;
    }

    /**
     * Reads the whole file into memory and sends it as a single full HTTP/1.1 200 response on the
     * Netty channel, with keep-alive set. The response echoes tranId in the X-Transfer-Id header.
     * It returns false for an unknown id or any failure while building or sending the response.
     */
    @Override
    public boolean getFileFromGridfsByCloud(String fileId, ChannelHandlerContext ctx, String tranId) {
        GridFSDBFile gridFsDbFile = loadGridFSFileById(new ObjectId(fileId));
        if (null == gridFsDbFile) {
            return false;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            gridFsDbFile.writeTo(out);
            out.flush();
            byte[] fileContent = out.toByteArray();
            ByteBuf byteBuf = Unpooled.wrappedBuffer(fileContent);
            HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, byteBuf);
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
            response.headers().set("X-Transfer-Id", tranId);
            // Content-Length is taken from the buffered byte count, which is exactly what the body
            // holds.
            response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, fileContent.length);
            if (logger.isDebugEnabled()) {
                logger.debug("File size is {}, content length is {}", gridFsDbFile.getLength(), fileContent.length);
            }
            ProxyStateManager.sendToContext(ctx, response);
        } catch (Exception e) {
            logger.warn(e.toString(), e);

            return false;
        }
        return true;
    }

    /**
     * Returns the whole file as one Base64 string. It returns null for an empty id, an unknown
     * file or a read failure.
     */
    @Override
    public String getPictureBase64FileFromGridfs(String fileId) {
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return null;
        }
        GridFSDBFile gridFsDbFile = loadGridFSFileById(new ObjectId(fileId));
        if (null == gridFsDbFile) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            gridFsDbFile.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Base64Util.encode(out.toByteArray());
    }


    /**
     * Decodes the Base64 data and stores the bytes under the given id. No picture record is
     * created, so the temporary-file sweep never removes this file. It returns false on null input
     * or on any exception from decoding or saving, including an invalid id.
     */
    @Override
    public boolean savePictureBase64FileToGridfs(String fileId, String base64Data) {

        if (null == fileId || null == base64Data) {
            return false;
        }
        try {
            byte[] picData = Base64Util.decode(base64Data);
            ByteArrayInputStream in = new ByteArrayInputStream(picData);
            GridFSInputFile file = saveGridFSFileWithFileId(in, fileId);
        } catch (Exception e) {
            logger.error("save file failed!");
            return false;
        }

        return true;
    }

    /**
     * Deletes the GridFS file first, then the picture record that points at it, if there is one.
     * An empty id is ignored. A malformed id throws before anything is deleted.
     */
    @Override
    public void delPictureFileFromGridfs(String fileId) {
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return;
        }
        delGridFSFileById(new ObjectId(fileId));
        PortalWebUIPicture portalWebUIPicture
                = portalWebUIPictureRepository.findByFileId(fileId);
        if (null != portalWebUIPicture) {
            portalWebUIPictureRepository.delete(portalWebUIPicture.getId());
        }
    }

    /**
     * Returns records whose temp flag is false. Every record created in this class starts with
     * temp set to true, and no method here sets it to false.
     */
    @Override
    public List<PortalWebUIPicture> getFormalPictureRecords() {
        return CollectionUtil.toList(portalWebUIPictureRepository.findByTemp(false));
    }

    /**
     * Deletes the file and record of each temporary picture whose expiry time is at or before now.
     * Formal records are kept whatever their age. Example: a record expiring at 1,800,000 is
     * removed by a sweep at 1,800,000 but kept by one at 1,799,999.
     */
    @Override
    public void reAdjustPictureFile() {
        List<PortalWebUIPicture> allPictureRecords
                = CollectionUtil.toList(portalWebUIPictureRepository.findAll());
        if (null != allPictureRecords) {
            for (PortalWebUIPicture pictureRecord : allPictureRecords) {
                if (pictureRecord.isTemp() == true) {
                    if (pictureRecord.getExpiredTime() <= System.currentTimeMillis()) {
                        delPictureFileFromGridfs(pictureRecord.getFileId());
                    }
                }
            }
        }
    }

    /**
     * Removes only the picture record for fileId and leaves the GridFS file in place. By contrast,
     * delPictureFileFromGridfs removes both.
     */
    @Override
    public void delPictureRecordByFileId(String fileId) {
        if (null == fileId) {
            return;
        }
        PortalWebUIPicture portalWebUIPicture
                = portalWebUIPictureRepository.findByFileId(fileId);
        if (null != portalWebUIPicture) {
            portalWebUIPictureRepository.delete(portalWebUIPicture);
        }
    }

    /**
     * Deletes every picture record together with its GridFS file through delPictureFileFromGridfs.
     * A record with an empty file id is skipped by that method and therefore stays.
     */
    @Override
    public void deleteAllRecordsAndFiles() {
        List<PortalWebUIPicture> allRecords
                = CollectionUtil.toList(portalWebUIPictureRepository.findAll());
        if (null == allRecords) {
            return;
        }
        for (PortalWebUIPicture pictureRecord : allRecords) {
            delPictureFileFromGridfs(pictureRecord.getFileId());
        }
    }

    /**
     * Inserts a new element only when it has no id; an empty id is set to null before saving. An
     * element that already carries an id is not saved, and false is returned.
     */
    @Override
    public boolean addPortalWebUIElement(PortalWebUIElement pui) {
        if (StringUtil.isEmpty(pui.getId())) {
            pui.setId(null);
            portalWebUIElementRepository.save(pui);
        } else {
            return false;
        }
        return true;

    }

    /**
     * An empty portal id returns null without querying the repository.
     */
    @Override
    public PortalWebUIElement getPortalWebUIElementByPortalId(String portalId) {

        if (StringUtil.isEmpty(portalId)) {
            return null;
        }
        return portalWebUIElementRepository.findByPortalId(portalId);
    }

    /**
     * An empty id returns null without querying the repository.
     */
    @Override
    public PortalWebUIElement getPortalWebUIElementById(String id) {

        if (StringUtil.isEmpty(id)) {
            return null;
        }
        return portalWebUIElementRepository.findById(id);
    }

    /**
     * Deletes only the element document; its pictures stay in GridFS, unlike with
     * delPortalWebUIElementByPortalId.
     */
    @Override
    public void delPortalWebUIElementById(String id) {
        portalWebUIElementRepository.delete(id);
    }

    /**
     * Deletes the background, logo and each advertisement picture, each file with its record,
     * before deleting the element itself. Empty picture ids are skipped. Any exception is logged
     * and swallowed, so the caller cannot tell whether the deletion finished.
     */
    @Override
    public void delPortalWebUIElementByPortalId(String portalId) {
        PortalWebUIElement portalWebUIElement = null;
        try {
            portalWebUIElement = portalWebUIElementRepository.findByPortalId(portalId);
            if (null != portalWebUIElement) {

                if (false == StringUtil.isEmpty(portalWebUIElement.getBackgroundPictureId())) {
                    delPictureFileFromGridfs(portalWebUIElement.getBackgroundPictureId());
                }

                if (false == StringUtil.isEmpty(portalWebUIElement.getLogoPictureId())) {
                    delPictureFileFromGridfs(portalWebUIElement.getLogoPictureId());
                }

                String adPictureId = null;
                for (int i = 0; i < portalWebUIElement.getAdPictureIdList().size(); i++) {
                    adPictureId = portalWebUIElement.getAdPictureIdList().get(i);
                    if (false == StringUtil.isEmpty(adPictureId)) {
                        delPictureFileFromGridfs(adPictureId);
                    }
                }
            }
            portalWebUIElementRepository.delete(portalWebUIElement);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("delete portal failed!");
        }
    }

    /**
     * Saves the element as given, inserting it or replacing it by id, and always reports true.
     * Repository errors propagate as exceptions.
     */
    @Override
    public boolean savePortalWebUIElement(PortalWebUIElement pui) {
        portalWebUIElementRepository.save(pui);
        return true;
    }

    /**
     * Writes the picture named by params.fileId into the servlet response. An absent or empty
     * fileId (optString gives "" for a missing key), an unknown file, a write failure or an
     * invalid ObjectId all end with status 404. A request without params returns without changing
     * the response.
     */
    @Override
    public void portalPictureLoad(HttpServletResponse response, ControlType controlType,
                                  JSONObject obj) {

        JSONObject params = obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return;
        }

        String fileId = params.optString("fileId");
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        //read file
        logger.debug("Load: fileId {}", fileId);
        try {
            if (false == getPictureFileFromGridfs(fileId, response)) {
                logger.warn("Load picture falied {}", fileId);
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Sends the picture named by params.fileId on the Netty channel and maps the outcome to a
     * response. Missing params or fileId give INVALID_PARAMS, and success gives FILE_SENT once the
     * response has been handed to the channel. An unknown file, a bad id or any send failure gives
     * LOAD_FAILED.
     */
    @Override
    public OperationResponse portalPictureLoad(String tranId, ControlType controlType, JSONObject obj, ChannelHandlerContext ctx) {
        JSONObject params = obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String fileId = params.optString("fileId");
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return CommonResponses.INVALID_PARAMS;
        }
        //read file
        logger.debug("Load: fileId {}", fileId);
        try {
            if (getFileFromGridfsByCloud(fileId, ctx, tranId)) {
                logger.debug("Load picture by cloud success {}", fileId);
                return CommonResponses.FILE_SENT;
            } else {
                logger.warn("Load portal picture by cloud falied {}", fileId);
                return CommonResponses.LOAD_FAILED;
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return CommonResponses.LOAD_FAILED;
        }
    }

    /**
     * Capacity is checked here because the request-based addPictureFileToGridfs does not check it.
     * A null result from that helper maps to OPERATION_FAILED and the "large" marker to
     * CONVERTED_PICTURE_TOO_LARGE. Any other value is returned as the fileId entry of the success
     * data.
     */
    @Override
    public OperationResponse portalWebUIConvertedRawPictureUpload(HttpServletRequest request,
                                                                  HttpServletResponse response, ControlType controlType,
                                                                  JSONObject obj) {
        if (checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_FULL);
        }
        try {
            String fileId = addPictureFileToGridfs(request, CommonResponses.PORTAL_CONVERTED_PICTURE_MAX_SIZE);
            if (null == fileId) {
                return CommonResponses.OPERATION_FAILED;
            }
            if (fileId.equals("large")) {
                return new OperationResponse(ResErrorCode.CONVERTED_PICTURE_TOO_LARGE);
            }
            Map result = new HashMap();
            result.put("fileId", fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", result);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Byte-array form of the converted upload. The size limit is checked before capacity, so an
     * oversized file is reported as too large even when GridFS is full. The stored file gets the
     * same 30-minute temporary record as the other uploads.
     */
    @Override
    public OperationResponse portalWebUIConvertedRawPictureUpload(ControlType controlType, JSONObject reqData, String fileName, byte[] fileContent) {

        try {
            if (fileContent.length > CommonResponses.PORTAL_CONVERTED_PICTURE_MAX_SIZE) {
                logger.warn("Too large({}) converted picture file of portal", fileContent.length);
                return new OperationResponse(ResErrorCode.CONVERTED_PICTURE_TOO_LARGE);
            }
            if (checkGridFsReachMaxSize()) {
                return new OperationResponse(ResErrorCode.GRIDFS_FULL);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(fileContent);
            GridFSInputFile file = saveGridFSFile(in);
            String fileId = file.getId().toString();

            PortalWebUIPicture portalWebUIPicture = new PortalWebUIPicture();
            portalWebUIPicture.setId(null);
            portalWebUIPicture.setFileId(fileId);
            portalWebUIPicture.setTemp(true);
            portalWebUIPicture.setExpiredTime(System.currentTimeMillis() + 1000 * 60 * 30);
            portalWebUIPictureRepository.save(portalWebUIPicture);

            Map result = new HashMap();
            result.put("fileId", fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", result);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Same flow as the request-based converted upload, but the limit is PORTAL_PICTURE_MAX_SIZE
     * and the oversize result is PICTURE_TOO_LARGE.
     */
    @Override
    public OperationResponse portalRawPictureUpload(HttpServletRequest request,
                                                    HttpServletResponse response, ControlType controlType, JSONObject obj) {
        if (checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_FULL);
        }
        try {
            String fileId = addPictureFileToGridfs(request, CommonResponses.PORTAL_PICTURE_MAX_SIZE);
            if (null == fileId) {
                return CommonResponses.OPERATION_FAILED;
            }
            if (fileId.equals("large")) {
                return new OperationResponse(ResErrorCode.PICTURE_TOO_LARGE);
            }
            Map result = new HashMap();
            result.put("fileId", fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", result);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Byte-array form of the raw upload, with the same order as the converted one: size limit
     * first, then GridFS capacity, then store the file and register a temporary record.
     */
    @Override
    public OperationResponse portalRawPictureUpload(ControlType controlType, JSONObject reqData, String fileName, byte[] fileContent) {
        try {
            if (fileContent.length > CommonResponses.PORTAL_PICTURE_MAX_SIZE) {
                logger.warn("Too large({}) picture file of portal", fileContent.length);
                return new OperationResponse(ResErrorCode.PICTURE_TOO_LARGE);
            }
            if (checkGridFsReachMaxSize()) {
                return new OperationResponse(ResErrorCode.GRIDFS_FULL);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(fileContent);
            GridFSInputFile file = saveGridFSFile(in);
            String fileId = file.getId().toString();

            PortalWebUIPicture portalWebUIPicture = new PortalWebUIPicture();
            portalWebUIPicture.setId(null);
            portalWebUIPicture.setFileId(fileId);
            portalWebUIPicture.setTemp(true);
            portalWebUIPicture.setExpiredTime(System.currentTimeMillis() + 1000 * 60 * 30);
            portalWebUIPictureRepository.save(portalWebUIPicture);

            Map result = new HashMap();
            result.put("fileId", fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", result);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Deletes each non-empty id in params.fileIdArray in order and stops at the first failure with
     * OPERATION_FAILED. Pictures deleted before that point stay deleted. An empty array counts as
     * success.
     */
    @Override
    public OperationResponse deletePortalPictureList(ControlType controlType,
                                                     JSONObject obj) {
        JSONObject params = obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        List<String> fileIdList = JsonUtils.toList(params.optJSONArray("fileIdArray").toString(), String.class);
        OperationResponse operationResponse;
        for (String fileId : fileIdList) {
            if (!StringUtil.isEmpty(fileId)) {
                operationResponse = deletePictureByFileId(fileId);
                if (false == operationResponse.success()) {
                    return CommonResponses.OPERATION_FAILED;
                }
            }
        }

        return new OperationResponse(ResErrorCode.SUCCESS, "Delete picture list succeeded", null);
    }

    @Override
    public OperationResponse deletePortalPicture(ControlType controlType,
                                                 JSONObject obj) {
        JSONObject params = obj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }

        String fileId = null;
        // A missing fileId becomes null through the default, and deletePictureByFileId answers
        // null with INVALID_PARAMS.
        fileId = params.optString("fileId", null);
        return deletePictureByFileId(fileId);
    }

    /**
     * Shared by both delete operations. An empty id gives INVALID_PARAMS, and any exception from
     * deleting, such as a malformed id, gives OPERATION_FAILED. A success response carries the
     * fileId as its data.
     */
    private OperationResponse deletePictureByFileId(String fileId) {
        if (StringUtil.isEmpty(fileId)) {
            return CommonResponses.INVALID_PARAMS;
        }
        logger.debug("delete fileId = {}", fileId);

        try {
            delPictureFileFromGridfs(fileId);
        } catch (Exception e) {
            return CommonResponses.OPERATION_FAILED;
        }
        return new OperationResponse(ResErrorCode.SUCCESS, "Delete picture succeeded", fileId);

    }

    /**
     * Reports whether GridFS is full by reading the stored data size of the fs.chunks collection.
     * Software controllers are never limited, and a missing collection or missing size field means
     * not full. Any error while reading the statistics counts as full, so callers refuse the
     * upload whenever the size is unknown.
     */
    @Override
    public boolean checkGridFsReachMaxSize() {
        if (CommonUtils.isSoftwareController()) {
            return false;
        }
        try {
            if (!mongoDbFactory.getDb().collectionExists("fs.chunks")) {
                return false;
            }
            DBCollection coll = mongoDbFactory.getDb().getCollection("fs.chunks");
            if (coll == null) {
                return false;
            }
            CommandResult stats = coll.getStats();
            if (!stats.containsField("size")) {
                return false;
            }
            int sizeInBytes = stats.getInt("size");
            logger.debug("Now size is {}", sizeInBytes);
            // limit is 128 MiB
            if (sizeInBytes >= 134217728L) {
                return true;
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return true;
        }
        return false;
    }

    /**
     * Stores the decoded Base64 bytes under a new id and returns that id. It returns null on null
     * input or failure. Like the id-based overload, it neither checks capacity nor creates a
     * picture record.
     */
    @Override
    public String savePictureBase64FileToGridfs(String base64Data) {

        if (null == base64Data) {
            return null;
        }
        String fileId = null;
        try {
            byte[] picData = Base64Util.decode(base64Data);
            ByteArrayInputStream in = new ByteArrayInputStream(picData);
            GridFSInputFile file = saveGridFSFile(in);
            fileId = file.getId().toString();
        } catch (Exception e) {
            logger.error("save file failed!");
            return null;
        }

        return fileId;
    }


    /**
     * Asks the portal setting repository whether any setting uses fileId as its background
     * picture, its logo picture or one of its advertisement pictures. The same id is passed for
     * all three criteria.
     */
    @Override
    public boolean isFileIdInPortalPic(String fileId) {

        return portalSettingRepository.
                existsByBackgroundPictureIdOrLogoPictureIdOrAdPictureIdListContains
                        (fileId, fileId, fileId);
    }
}
