/*
 * Declares storage of portal pictures in MongoDB GridFS, together with PortalWebUIElement and
 * PortalWebUIPicture records keyed by element id, portal setting id or file id. Files come in as
 * raw bytes, as an HTTP request with a multipart threshold, as an InputStream, or as a Base64
 * string. They go out through an HttpServletResponse, through a Netty ChannelHandlerContext, or as
 * Base64 text. Upload and load endpoints come in pairs: a servlet variant, and a variant that
 * takes an http session id with a byte buffer or a Netty context.
 */
package com.elranex.eap.monitor.globalsetting.service;

import com.mongodb.gridfs.GridFSInputFile;
import com.elranex.eap.domain.portal.PortalWebUIElement;
import com.elranex.eap.domain.portal.PortalWebUIPicture;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import io.netty.channel.ChannelHandlerContext;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.bson.types.ObjectId;

public interface PortalPictureService {
    /**
     * Both overloads return a String for the stored file; the request overload also takes a long
     * multipartThreshold.
     */
    String addPictureFileToGridfs(byte[] bytes);
    String addPictureFileToGridfs(HttpServletRequest request, long multipartThreshold);
    /**
     * Returns a boolean rather than file data, so the picture itself can only leave through the
     * response or context argument.
     */
    boolean getPictureFileFromGridfs(String fileName, HttpServletResponse response);
    boolean getFileFromGridfsByCloud(String imageFile, ChannelHandlerContext ctx, String httpSessionId);
    void delPictureFileFromGridfs(String pictureId);
    boolean addPortalWebUIElement(PortalWebUIElement portalWebUIElement);
    PortalWebUIElement getPortalWebUIElementByPortalId(String portalSettingId);
    PortalWebUIElement getPortalWebUIElementById(String elementId);
    void delPortalWebUIElementById(String elementId);
    void delPortalWebUIElementByPortalId(String portalSettingId);
    void readjustPictureFile();
    boolean savePortalWebUIElement(PortalWebUIElement portalWebUIElement);
    /**
     * Picture records are read as a list and saved one at a time, and are deleted by file id.
     */
    List<PortalWebUIPicture> getFormalPictureRecords();
    String getPictureBase64FileFromGridfs(String fileId);
    void savePictureRecord(PortalWebUIPicture pictureRecord);
    boolean savePictureBase64FileToGridfs(String fileId, String base64File);
    void delPictureRecordByFileId(String fileId);

    void deleteAllRecordsAndFiles();

    /**
     * The servlet overload returns void, while the Netty overload takes a file id and a context
     * and returns an OperationResponse.
     */
    void portalPictureLoad(HttpServletResponse response, ControlType controlType, JSONObject requestJson);

    OperationResponse portalPictureLoad(String fileId, ControlType controlType, JSONObject requestJson, ChannelHandlerContext ctx);

    OperationResponse portalWebUIConvertedRawPictureUpload(HttpServletRequest httpServletRequest, HttpServletResponse res, ControlType controlType, JSONObject requestJson);

    OperationResponse portalWebUIConvertedRawPictureUpload(ControlType controlType, JSONObject requestJson, String httpSessionId, byte[] fileBuf);

    OperationResponse portalRawPictureUpload(HttpServletRequest httpServletRequest, HttpServletResponse res, ControlType controlType, JSONObject requestJson);

    OperationResponse portalRawPictureUpload(ControlType controlType, JSONObject requestJson, String httpSessionId, byte[] fileBuf);

    OperationResponse deletePortalPictureList(ControlType controlType, JSONObject requestJson);

    OperationResponse deletePortalPicture(ControlType controlType, JSONObject requestJson);
    /**
     * Works on GridFS directly: it returns the GridFSInputFile, and the delete below takes a BSON
     * ObjectId instead of the String ids the other methods use.
     */
    GridFSInputFile saveGridFSFile(InputStream inputStream);

    void delGridFSFileById(ObjectId imageFileId);

    /**
     * 检查GridFS容量是否已达瓶颈.
     *
     * @return 是否已达瓶颈
     */
    boolean checkGridFsReachMaxSize();
}
