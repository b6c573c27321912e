/*
 * Stores portal pictures as GridFS files, tracks each stored file in a PortalWebUIPicture record,
 * and keeps PortalWebUIElement records that point at those pictures by file id. Uploads arrive
 * either as multipart servlet requests or as raw byte arrays. Each upload is refused once the
 * GridFS chunk collection passes the ceiling in checkGridFsReachMaxSize; otherwise it is stored
 * and recorded as temporary with an expiry 30 minutes ahead. readjustPictureFile later removes
 * expired temporary pictures. Downloads either stream bytes into a servlet response or wrap them
 * in a Netty HTTP response tagged with a transfer id. Removing a file together with its record
 * goes through delPictureFileFromGridfs.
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
import com.elranex.eap.monitor.globalsetting.service.PortalPictureService;
import com.elranex.eap.monitor.portal.repo.PortalWebUIElementRepository;
import com.elranex.eap.monitor.portal.repo.PortalWebUIPictureRepository;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;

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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Service for Portal WEB UI element pictures
 */
@Component("portalWebUIElementService")
public class PortalWebUIElementService implements PortalPictureService {
    private static final Logger logger = LoggerFactory.getLogger(PortalWebUIElementService.class);

    /**
     * Element records, looked up either by their own id or by the portal id they belong to.
     */
    @Autowired
    private PortalWebUIElementRepository elementRepository;
    /**
     * Picture records, one per stored GridFS file id, carrying the temp flag and expiry time that
     * the cleanup sweep reads.
     */
    @Autowired
    private PortalWebUIPictureRepository pictureRepository;

    /**
     * Every GridFS operation builds a fresh GridFS over this database using the default "fs"
     * bucket, which is why the size check reads the "fs.chunks" collection.
     */
    @Autowired
    private MongoDbFactory mongoDbFactory;

    /**
     * Removes only the GridFS file; any PortalWebUIPicture record for it stays.
     * delPictureFileFromGridfs removes both.
     */
    @Override
    public void delGridFSFileById(ObjectId fileId) {
        GridFS grid = new GridFS(mongoDbFactory.getDb());
        logger.debug("delete: fileId=" + fileId);
        grid.remove(fileId);
    }

    /**
     * The driver assigns a new ObjectId when the file is saved, and callers read it back through
     * getId() to build the picture record.
     */
    @Override
    public GridFSInputFile saveGridFSFile(InputStream inputStream) {
        GridFS grid = new GridFS(mongoDbFactory.getDb());
        GridFSInputFile inputFile = grid.createFile(inputStream);
        inputFile.save();

        return inputFile;
    }

    /**
     * Stores the stream under a caller-chosen id instead of a generated one. fileId must be a
     * valid ObjectId hex string, or new ObjectId throws before anything is written.
     */
    public GridFSInputFile saveGridFSFileWithFileId(InputStream inputStream, String fileId) {
        GridFS grid = new GridFS(mongoDbFactory.getDb());
        GridFSInputFile inputFile = grid.createFile(inputStream);
        inputFile.setId(new ObjectId(fileId));
        inputFile.save();

        return inputFile;
    }

    /**
     * Looks the file up by _id; a null result means no such file, and the load methods turn that
     * into false or null.
     */
    public GridFSDBFile loadGridFSFileById(ObjectId fileId) {
        GridFSDBFile file = null;
        BasicDBObject param = new BasicDBObject("_id", fileId);

        GridFS grid = new GridFS(mongoDbFactory.getDb());
        file = grid.findOne(param);

        return file;
    }

    /**
     * Byte-array upload: refuses when the size ceiling is reached, otherwise stores the bytes and
     * writes a temporary picture record. Returns the new file id as a string, or null on any
     * failure, since every exception is caught.
     */
    @Override
    public String addPictureFileToGridfs(byte[] uploadFile) {
        if (!checkGridFsReachMaxSize()) {
            String fileId = "";// for return
            GridFSInputFile inputFile;
            try {
                inputFile = saveGridFSFile(new ByteArrayInputStream(uploadFile));
                if (null == inputFile) {
                    logger.error("saveGridFSFile failed!");
                    return null;
                }
                fileId = inputFile.getId().toString();

                PortalWebUIPicture webPicture = new PortalWebUIPicture();
                webPicture.setId(null);
                webPicture.setFileId(fileId);
                webPicture.setTemp(true);
                // 1800000 ms is 30 minutes, so a file uploaded at time T expires at T + 1800000.
                // readjustPictureFile deletes it after that unless its record is saved with temp
                // false first.
                webPicture.setExpiredTime(System.currentTimeMillis() + 1800000L);
                pictureRepository.save(webPicture);
            } catch (Exception e) {
                logger.error("save file failed!");
                return null;
            }

            return fileId;
        } else {
            logger.warn("Map picture has reached maximum size");
            return null;
        }
    }

    /**
     * Multipart upload: stores the first non-null file part and returns its id. It returns the
     * sentinel "large" when that part exceeds maxSize, and null when the request is not multipart,
     * has no usable part, or fails on I/O. The GridFS size ceiling is not checked here; the portal
     * upload methods check it before calling.
     */
    @Override
    public String addPictureFileToGridfs(HttpServletRequest request, long maxSize) {
        String respFileId = "";

        // Create CommonsMultipartResolver for checking multipart
        CommonsMultipartResolver commonsMultipartResolver = new CommonsMultipartResolver(
                request.getSession().getServletContext());

        // For checking multipart
        if (commonsMultipartResolver.isMultipart(request)) {
            GridFSInputFile inputFile;
            MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
            Iterator<String> iter = multiRequest.getFileNames();
            while (iter.hasNext()) {
                MultipartFile file = multiRequest.getFile(iter.next());
                if (file != null) {
                    try {
                        // The size is checked before anything is written, so an oversized part
                        // leaves no file behind. With maxSize 1000, a 1001-byte part gives "large"
                        // and a 1000-byte part is stored.
                        if (file.getSize() > maxSize) {
                            return "large";
                        }

                        inputFile = saveGridFSFile(file.getInputStream());
                        if (null == inputFile) {
                            logger.error("saveGridFSFile failed!");
                            return null;
                        }

                        respFileId = inputFile.getId().toString();

                        PortalWebUIPicture webPicture = new PortalWebUIPicture();
                        webPicture.setId(null);
                        webPicture.setFileId(respFileId);
                        webPicture.setTemp(true);
                        webPicture.setExpiredTime(System.currentTimeMillis() + 1800000L);
                        pictureRepository.save(webPicture);
                        // Returning inside the loop means any later parts in the same request are
                        // ignored.
                        return respFileId;
                    } catch (IllegalStateException | IOException e) {
                        logger.error("Exception occured!");
                        return null;
                    }
                }
            }
            logger.error("Not found any part?");
            return null;
        } else {
            logger.error("Not Multipart!");
            return null;
        }
    }

    /**
     * Streams the whole file into the servlet response and returns false if the file is missing or
     * the write fails. A malformed fileId makes new ObjectId throw IllegalArgumentException out of
     * this method, and portalPictureLoad catches it.
     */
    @Override
    public boolean getPictureFileFromGridfs(String fileId, HttpServletResponse respone) {
        GridFSDBFile outputFile = loadGridFSFileById(new ObjectId(fileId));

        if (null == outputFile) {
            return false;
        }

        try {
            OutputStream out = respone.getOutputStream();
            outputFile.writeTo(out);
            out.flush();
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return false;
        }

        return true;
    }

    /**
     * Reads the whole file into memory so the exact length is known, then sends one full HTTP
     * response through ProxyServerHolder. The response carries the caller's transferId in the
     * X-Transfer-Id header. Returns false when the file is missing or any step throws.
     */
    @Override
    public boolean getFileFromGridfsByCloud(String fileId, ChannelHandlerContext ctx, String transferId) {
        GridFSDBFile outputFile = loadGridFSFileById(new ObjectId(fileId));

        if (null == outputFile) {
            return false;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            outputFile.writeTo(out);
            out.flush();
            byte[] data = out.toByteArray();
            ByteBuf buf = Unpooled.wrappedBuffer(data);

            HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    buf);
            response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
            response.headers().set("X-Transfer-Id", transferId);
            // Content-Length comes from the buffered array, so it always matches the body that is
            // sent.
            response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, data.length);
            if (logger.isDebugEnabled()) {
                logger.debug("File size is {}, content length is {}", outputFile.getLength(), data.length);
            }
            ProxyServerHolder.writeAndFlush(ctx, response);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return false;
        }

        return true;
    }

    /**
     * Returns the whole file as a base64 string, or null if the file is missing or cannot be read.
     * sun.misc.BASE64Encoder breaks its output into lines, so the result may contain line
     * separators.
     */
    @Override
    public String getPictureBase64FileFromGridfs(String fileId) {
        GridFSDBFile outputFile = loadGridFSFileById(new ObjectId(fileId));

        if (null == outputFile) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            outputFile.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        byte[] data = out.toByteArray();

        String base64Data = new BASE64Encoder().encode(data);
        return base64Data;
    }

    /**
     * Decodes base64 text and stores the bytes under the given fileId. Unlike the upload methods,
     * it writes no picture record; savePictureRecord does that separately. Returns false on null
     * input or on any decoding or storage exception.
     */
    @Override
    public boolean savePictureBase64FileToGridfs(String fileId, String uploadFile) {
        if (null == fileId || null == uploadFile) {
            return false;
        }

        byte[] rawData = null;
        GridFSInputFile inputFile;
        try {
            rawData = new BASE64Decoder().decodeBuffer(uploadFile);

            inputFile = saveGridFSFileWithFileId(new ByteArrayInputStream(rawData), fileId);
            if (null == inputFile) {
                logger.error("saveGridFSFile failed!");
                return false;
            }
        } catch (Exception e) {
            logger.error("save file failed!");
            return false;
        }

        return true;
    }

    /**
     * A null record is ignored. Otherwise the repository save writes the record as given,
     * including its temp flag and expiry.
     */
    @Override
    public void savePictureRecord(PortalWebUIPicture webPicture) {
        if (null != webPicture) {
            pictureRepository.save(webPicture);
        }
    }

    /**
     * Deletes the GridFS file first, then the matching picture record if one exists. An empty id
     * only logs a warning. A non-ObjectId id throws before the record lookup, so the record is
     * left untouched.
     */
    @Override
    public void delPictureFileFromGridfs(String fileId) {
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return;
        }

        delGridFSFileById(new ObjectId(fileId));

        PortalWebUIPicture webPicture = pictureRepository.findByFileId(fileId);
        if (null != webPicture) {
            pictureRepository.delete(webPicture.getId());
        }
    }

    /**
     * Records with temp false are the ones the expiry sweep in readjustPictureFile never removes.
     */
    @Override
    public List<PortalWebUIPicture> getFormalPictureRecords() {
        return CollectionUtil.toList(pictureRepository.findByTemp(false));
    }

    /**
     * Sweeps all picture records and deletes each temporary one, file and record, whose expiry is
     * at or before now. With expiry T + 1800000, the record goes at exactly T + 1800000 because
     * the test is <=.
     */
    @Override
    public void readjustPictureFile() {
        List<PortalWebUIPicture> webPictureList = CollectionUtil.toList(pictureRepository.findAll());
        if (null == webPictureList) {
            return;
        }

        for (PortalWebUIPicture webUIPicture : webPictureList) {
            if (webUIPicture.isTemp() && webUIPicture.getExpiredTime() <= System.currentTimeMillis()) {
                delPictureFileFromGridfs(webUIPicture.getFileId());
            }
        }
    }

    /**
     * Removes only the record; the GridFS file stays. A null id or unknown id does nothing.
     */
    @Override
    public void delPictureRecordByFileId(String fileId) {
        if (null != fileId) {
            PortalWebUIPicture webPicture = pictureRepository.findByFileId(fileId);
            if (null != webPicture) {
                pictureRepository.delete(webPicture);
            }
        }
    }

    /**
     * Deletes the file and record for every picture record. GridFS files that have no record are
     * not touched.
     */
    @Override
    public void deleteAllRecordsAndFiles() {
        List<PortalWebUIPicture> webPictureList = CollectionUtil.toList(pictureRepository.findAll());
        if (null == webPictureList) {
            return;
        }

        for (PortalWebUIPicture webUIPicture : webPictureList) {
            delPictureFileFromGridfs(webUIPicture.getFileId());
        }
    }

    /**
     * Inserts only new elements. An empty id, including "", is cleared to null so the repository
     * assigns one. An element that already has an id is rejected with false and is not saved.
     */
    @Override
    public boolean addPortalWebUIElement(PortalWebUIElement element) {
        if (StringUtil.isEmpty(element.getId())) {
            element.setId(null);
            elementRepository.save(element);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty portalId returns null without querying the repository.
     */
    @Override
    public PortalWebUIElement getPortalWebUIElementByPortalId(String portalId) {
        if (StringUtil.isEmpty(portalId)) {
            return null;
        } else {
            return elementRepository.findByPortalId(portalId);
        }
    }

    /**
     * An empty id returns null without querying the repository.
     */
    @Override
    public PortalWebUIElement getPortalWebUIElementById(String id) {
        if (StringUtil.isEmpty(id)) {
            return null;
        } else {
            return elementRepository.findById(id);
        }
    }

    /**
     * Removes only the element record; its referenced pictures are not deleted, unlike
     * delPortalWebUIElementByPortalId.
     */
    @Override
    public void delPortalWebUIElementById(String id) {
        elementRepository.delete(id);
    }

    /**
     * Deletes the background, logo and every non-empty ad picture of the portal's element, file
     * and record each, then the element itself. Any exception is logged and swallowed, so pictures
     * deleted before the failure stay deleted and the element may remain.
     */
    @Override
    public void delPortalWebUIElementByPortalId(String portalId) {
        PortalWebUIElement webUIElement = null;
        PortalWebUIPicture picture = null;

        try {
            webUIElement = elementRepository.findByPortalId(portalId);
            if (null != webUIElement) {
                if (!StringUtil.isEmpty(webUIElement.getBackgroundPictureId())) {
                    delPictureFileFromGridfs(webUIElement.getBackgroundPictureId());
                }
                if (!StringUtil.isEmpty(webUIElement.getLogoPictureId())) {
                    delPictureFileFromGridfs(webUIElement.getLogoPictureId());
                }
                for (int index = 0; index < webUIElement.getAdPictureIdList().size(); index++) {
                    String fileId = webUIElement.getAdPictureIdList().get(index);
                    if (!StringUtil.isEmpty(fileId)) {
                        delPictureFileFromGridfs(fileId);
                    }
                }
            }

            elementRepository.delete(webUIElement);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("delete portal failed!");
        }
    }

    /**
     * Saves as given, inserting or overwriting by id, and reports true regardless of outcome.
     */
    @Override
    public boolean savePortalWebUIElement(PortalWebUIElement element) {
        elementRepository.save(element);
        return true;
    }

    /**
     * Servlet download path. A missing "params" object returns without touching the status. An
     * empty fileId, a missing file or any exception sets 404, even if part of the body was already
     * written by getPictureFileFromGridfs.
     */
    @Override
    public void portalPictureLoad(HttpServletResponse response, ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return;
        }

        String fileId = params.optString("fileId");
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            response.setStatus(404);
            return;
        }

        logger.debug("Load: fileId {}", fileId);
        try {
            if (!getPictureFileFromGridfs(fileId, response)) {
                logger.warn("Load picture falied {}", fileId);
                response.setStatus(404);
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            response.setStatus(404);
        }
    }

    /**
     * Cloud download path. A missing params object or an empty fileId gives INVALID_PARAMS. When
     * getFileFromGridfsByCloud succeeds the picture bytes are already sent on ctx, and only the
     * status goes back as the OperationResponse. A failure or exception gives LOAD_FAILED.
     */
    @Override
    public OperationResponse portalPictureLoad(String transferId, ControlType controlType, JSONObject request,
            ChannelHandlerContext ctx) {
        JSONObject params = request.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_PARAMS;
        }

        String fileId = params.optString("fileId");
        if (StringUtil.isEmpty(fileId)) {
            logger.warn("fileId is null");
            return CommonResponses.INVALID_PARAMS;
        }

        logger.debug("Load: fileId {}", fileId);
        try {
            if (getFileFromGridfsByCloud(fileId, ctx, transferId)) {
                logger.debug("Load picture by cloud success {}", fileId);
                return CommonResponses.SUCCESS;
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
     * Checks the GridFS ceiling before reading the upload, then maps the results of
     * addPictureFileToGridfs. Null gives OPERATION_FAILED, "large" gives
     * CONVERTED_PICTURE_TOO_LARGE, and otherwise the new file id is returned under "fileId".
     */
    @Override
    public OperationResponse portalWebUIConvertedRawPictureUpload(HttpServletRequest request,
            HttpServletResponse response, ControlType controlType, JSONObject portalPictureReq) {
        if (checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
        }

        String fileId = "";
        try {
            fileId = addPictureFileToGridfs(request, CommonResponses.CONVERTED_PICTURE_SIZE_MAX);
            if (null == fileId) {
                return CommonResponses.OPERATION_FAILED;
            } else if (fileId.equals("large")) {
                return new OperationResponse(ResErrorCode.CONVERTED_PICTURE_TOO_LARGE);
            } else {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("fileId", fileId);
                return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", data);
            }
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Byte-array variant for converted pictures. It checks the per-file limit before the GridFS
     * ceiling, then stores the file and writes a temporary record like the other upload paths. A
     * null pictureData throws inside the try and ends as OPERATION_FAILED.
     */
    @Override
    public OperationResponse portalWebUIConvertedRawPictureUpload(ControlType controlType,
                                                                  JSONObject portalPictureReq, String fileName, byte[] pictureData) {
        String fileId = "";
        try {
            byte[] fileBytes = pictureData;
            if (fileBytes.length > CommonResponses.CONVERTED_PICTURE_SIZE_MAX) {
                logger.warn("Too large({}) converted picture file of portal", fileBytes.length);
                return new OperationResponse(ResErrorCode.CONVERTED_PICTURE_TOO_LARGE);
            }

            // Check too much portal pictures
            if (checkGridFsReachMaxSize()) {
                return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
            }

            // Save file to GridFS
            GridFSInputFile inputFile = saveGridFSFile(new ByteArrayInputStream(fileBytes));
            if (null == inputFile) {
                logger.warn("Failed to saveGridFSFile for portal picture from cloud");
                return CommonResponses.OPERATION_FAILED;
            }
            fileId = inputFile.getId().toString();

            // Record picture file information
            PortalWebUIPicture webPicture = new PortalWebUIPicture();
            webPicture.setId(null);
            webPicture.setFileId(fileId);
            webPicture.setTemp(true);
            webPicture.setExpiredTime(System.currentTimeMillis() + 1800000L);
            pictureRepository.save(webPicture);

            // Send success response to cloud
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("fileId", fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", data);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Same flow as the converted servlet upload, but with the RAW_PICTURE_SIZE_MAX limit and the
     * PICTURE_TOO_LARGE error.
     */
    @Override
    public OperationResponse portalRawPictureUpload(HttpServletRequest request,
                                                    HttpServletResponse response, ControlType controlType,
                                                    JSONObject portalPictureReq) {
        if (checkGridFsReachMaxSize()) {
            return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
        }

        String fileId = "";
        try {
            fileId = addPictureFileToGridfs(request, CommonResponses.RAW_PICTURE_SIZE_MAX);
            if (null == fileId) {
                return CommonResponses.OPERATION_FAILED;
            } else if (fileId.equals("large")) {
                return new OperationResponse(ResErrorCode.PICTURE_TOO_LARGE);
            } else {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("fileId", fileId);
                return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", data);
            }
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Same flow as the converted byte-array upload, but with the RAW_PICTURE_SIZE_MAX limit and
     * the PICTURE_TOO_LARGE error.
     */
    @Override
    public OperationResponse portalRawPictureUpload(ControlType controlType,
                                                    JSONObject portalPictureReq, String fileName, byte[] pictureData) {
        String fileId = "";
        try {
            byte[] fileBytes = pictureData;
            if (fileBytes.length > CommonResponses.RAW_PICTURE_SIZE_MAX) {
                logger.warn("Too large({}) picture file of portal", fileBytes.length);
                return new OperationResponse(ResErrorCode.PICTURE_TOO_LARGE);
            }

            // Check too much portal pictures
            if (checkGridFsReachMaxSize()) {
                return new OperationResponse(ResErrorCode.GRIDFS_REACH_MAX_SIZE);
            }

            // Save file to GridFS
            GridFSInputFile inputFile = saveGridFSFile(new ByteArrayInputStream(fileBytes));
            if (null == inputFile) {
                logger.warn("Failed to saveGridFSFile for portal picture from cloud");
                return CommonResponses.OPERATION_FAILED;
            }
            fileId = inputFile.getId().toString();

            // Record picture file information
            PortalWebUIPicture webPicture = new PortalWebUIPicture();
            webPicture.setId(null);
            webPicture.setFileId(fileId);
            webPicture.setTemp(true);
            webPicture.setExpiredTime(System.currentTimeMillis() + 1800000L);
            pictureRepository.save(webPicture);

            // Send success response to cloud
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("fileId", fileId);
            return new OperationResponse(ResErrorCode.SUCCESS, "Upload picture succeeded!", data);
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return CommonResponses.OPERATION_FAILED;
        }
    }

    /**
     * Deletes the ids in list order, skipping empty entries, and stops at the first failure.
     * Pictures deleted before that point stay deleted. For ["a", "", "b"], "" is skipped, and if
     * "a" fails then "b" is never tried.
     */
    @Override
    public OperationResponse deletePortalPictureList(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }

        List<String> fileIdArray = (List<String>) JSONArray.toList(params.optJSONArray("fileIdArray"),
                new String(), new JsonConfig());
        for (String fileId : fileIdArray) {
            if (!StringUtil.isEmpty(fileId)) {
                OperationResponse response = deletePictureByFileId(fileId);
                if (!response.success()) {
                    return CommonResponses.OPERATION_FAILED;
                }
            }
        }

        return new OperationResponse(ResErrorCode.SUCCESS, "Delete picture list succeeded", null);
    }

    @Override
    public OperationResponse deletePortalPicture(ControlType controlType, JSONObject request) {
        JSONObject params = request.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null.");
            return CommonResponses.INVALID_PARAMS;
        }
        // A null default means a missing "fileId" reaches deletePictureByFileId as null and comes
        // back as INVALID_PARAMS.
        String fileId = params.optString("fileId", null);

        return deletePictureByFileId(fileId);
    }

    /**
     * Shared by the single and list delete paths. On success the response data is the deleted
     * fileId string. An exception, such as a malformed ObjectId, becomes OPERATION_FAILED.
     */
    private OperationResponse deletePictureByFileId(String fileId) {
        if (!StringUtil.isEmpty(fileId)) {
            logger.debug("delete fileId = {}", fileId);
            try {
                delPictureFileFromGridfs(fileId);
                // Send success response

                return new OperationResponse(ResErrorCode.SUCCESS, "Delete picture succeeded", fileId);
            } catch (Exception e) {
                return CommonResponses.OPERATION_FAILED;
            }
        } else {
            return CommonResponses.INVALID_PARAMS;
        }
    }

    /**
     * Check whether the GridFS chunks of portal pictures have reached the size ceiling (134217728 bytes)
     *
     * @return true if portal pictures take too much space
     */
    @Override
    public boolean checkGridFsReachMaxSize() {
        // When storage is configured as unlimited, the ceiling never applies and uploads are never
        // blocked here.
        if (CommonUtils.isStorageUnlimited()) {
            return false;
        }
        try {
            // Collection stats for fs.chunks hold the stored bytes of every file in the default
            // bucket, not only portal pictures.
            DBCollection collection = mongoDbFactory.getDb().getCollection("fs.chunks");
            CommandResult result = collection.getStats();
            if (!result.containsField("size")) {
                // Not existed
                return false;
            }
            // The stats size is read as an int. The ceiling 134217728 is 128 MiB, so a size of
            // exactly 134217728 already counts as full.
            int size = result.getInt("size");
            logger.debug("Now size is {}", size);
            return size >= 134217728L;
        } catch (NullPointerException e) {
            logger.warn(e.toString(), e);
            return true;
        }
    }
}
