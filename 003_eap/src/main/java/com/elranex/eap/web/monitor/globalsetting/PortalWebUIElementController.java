/*
 * Serves the portal web UI settings under /globalsetting: upload, stream and delete portal
 * pictures in GridFS, and read, add, delete and modify the UI element record for a portal.
 * Pictures come in as a raw request body or as a base64 data URL, and every upload path answers
 * with the new file id. Those ids are then sent back as the background, logo and ad picture ids of
 * an element. Add and modify build a PortalWebUIElement field by field from the same
 * PortalWebUIElementParam, turning the comma-separated ad picture list into a List. Every handler
 * catches service exceptions and returns a shared ConstVar error result rather than throwing.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.portal.PortalWebUIElement;
import com.elranex.eap.domain.portal.PortalWebUIElementParam;
import com.elranex.eap.domain.portal.PortalWebUIPictureParam;
import com.elranex.eap.monitor.globalsetting.service.PortalWebUIElementServiceI;
import com.elranex.eap.util.ConstVar;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.codec.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class PortalWebUIElementController {

    Logger logger = LoggerFactory.getLogger(PortalWebUIElementController.class);

    @Autowired
    private PortalWebUIElementServiceI portalWebUIElementService;

    /**
     * Hands the whole request to the service, which reads the file, checks its size and stores it.
     * A null id is treated as a storage failure, and a successful result carries the id the client
     * later passes to load or delete.
     */
    @RequestMapping(value = "portalRawPictureUpload", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult portalWebUIRawPictureUpload(HttpServletRequest request) {
        try {
            String fileId = portalWebUIElementService.addPictureFileToGridfs(request);
            if (null == fileId) {
                return ConstVar.DB_ERROR_OR;

            } else if (fileId.equals("large")) {
                // the service signals an oversized picture with "large" instead of a file id
                return new OperationResult(false, "The picture is too large. Please limit it to 2MB!", null);
            }else {
                return new OperationResult(true, "Upload picture succeeded!",fileId);
            }
        } catch (Exception e) {
            logger.error("proc save file failed!");
            return ConstVar.DB_ERROR_OR;
        }
    }


    /**
     * Accepts the picture as a data URL string in the img field. It decodes it here, checks that
     * it is not empty and not oversized, then stores the bytes through the byte-array overload of
     * addPictureFileToGridfs.
     */
    @RequestMapping(value = "portalPictureUpload", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult portalWebUIPictureUpload(PortalWebUIPictureParam param, HttpServletRequest request) {

        try {
            String base64_str = param.getImg();
            byte[] raw_file;
            int idx;

            if (null == base64_str) {
                logger.error("getImg null!");
                return ConstVar.PARAM_ERROR_OR;
            }

            // the base64 payload follows the first comma
            idx = base64_str.indexOf(',');

            if (-1 == idx) {
                logger.error("idx error! idx = " + idx);
                return ConstVar.PARAM_ERROR_OR;
            }

            // For input like "data:image/png;base64,iVBO..." the comma is at index 21, so
            // substring(22) keeps only the base64 text for decoding.
            base64_str = base64_str.substring(idx + 1);
            raw_file = Base64.decode(base64_str);

            // An empty decode result is rejected as a parameter error instead of being stored as a
            // zero-byte file.
            if (raw_file.length <= 0) {
                logger.error("decode failed!");
                return ConstVar.PARAM_ERROR_OR;
            }
            // The limit is checked on the decoded bytes, not the base64 text, which is about a
            // third longer; 3 bytes encode as 4 characters.
            if (raw_file.length > ConstVar.MAX_PICTURE_SIZE) {
                return new OperationResult(false, "The picture is too large. Please limit it to 2MB!", null);
            }

            String fileId = portalWebUIElementService.addPictureFileToGridfs(raw_file);
            if (null == fileId) {
                return ConstVar.DB_ERROR_OR;
            }

            return new OperationResult(true, "Upload picture succeeded!", fileId);
        } catch (Exception e) {
            logger.error("Unknown error!!");
            return ConstVar.DB_ERROR_OR;
        }
    }


    /**
     * Nothing is returned as a value: the service writes the picture straight into the response,
     * so the body holds whatever it wrote. On failure the status is set to 404.
     */
    @RequestMapping(value = "portalPictureLoad", method = RequestMethod.GET)
    @ResponseBody
    public void portalWebUIPictureLoad(String fileId, HttpServletResponse respose) {

        boolean ret = false;

        logger.debug("Load: fileId = " + fileId);

        // A request without a fileId parameter never reaches the service and gets 404 with an
        // empty body.
        if (null == fileId) {
            logger.debug("fileID Null");
            respose.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else {
            try {
                // If the service throws after it has begun writing, the status change in the catch
                // may have no effect because the response may already be committed.
                ret = portalWebUIElementService.getPictureFileFromGridfs(fileId, respose);
            } catch (Exception e) {
                logger.error("load file failed: fileId = " + fileId);
                respose.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * Reports success with the fileId echoed back whenever the service call returns without
     * throwing. There is no separate check here that the file existed.
     */
    @RequestMapping(value = "portalPictureDel", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult portalWebUIPictureDel(String fileId) {

        logger.debug("delete fileId = " + fileId);

        try {
            portalWebUIElementService.delPictureFileFromGridfs(fileId);
        } catch (Exception e) {
            return ConstVar.DB_ERROR_OR;
        }
        return new OperationResult(true, "delete picture succeeded", fileId);
    }

    /**
     * Returns the element for the portal as the result data, exactly as the service returned it.
     */
    @RequestMapping(value = "portalUIElementGet", method = RequestMethod.GET)
    @ResponseBody
    public OperationResult portalWebUIElementGet(String portalId) {

        logger.debug("get by portalId = " + portalId);

        try {
            PortalWebUIElement entry = portalWebUIElementService.getPortalWebUIElementByPortalId(portalId);
            return new OperationResult(true, "get by portalId succeeded!", entry);
        } catch (Exception e) {
            return ConstVar.DB_ERROR_OR;
        }
    }

    /**
     * Passes unless the ad picture list holds nothing but commas. For example, ",," splits to zero
     * elements and fails, while an empty string splits to one empty element and passes.
     */
    public boolean portalWebUIElementCheckParam(PortalWebUIElementParam param) {
        String[] pictureList = param.getAdPictureIdList().split(",");
        if (pictureList.length <= 0) {
            return false;
        }
        return true;
    }

    @RequestMapping(value = "portalUIElementAdd", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult portalWebUIElementAdd(PortalWebUIElementParam param) {
        boolean ret;

        logger.debug("add with param = " + param);

        // Validation runs before any entry is built, so a rejected request never reaches the
        // service.
        if (false == portalWebUIElementCheckParam(param)) {
            logger.debug("Param error: " + param);
            return ConstVar.PARAM_ERROR_OR;
        }

        PortalWebUIElement entry = new PortalWebUIElement();

        // The id stays null here. Modify instead loads an existing entry and keeps its id.
        entry.setId(null);
        entry.setPortalId(param.getPortalId());
        entry.setName(param.getName());
        entry.setTemplateType(param.getTemplateType());

        entry.setBackgroundMode(param.getBackgroundMode());
        entry.setBackgroundColor(param.getBackgroundColor());
        entry.setBackgroundPictureId(param.getBackgroundPictureId());
        entry.setLogoPictureId(param.getLogoPictureId());
        entry.setWelcomeInfo(param.getWelcomeInfo());
        entry.setCopyrightInfo(param.getCopyrightInfo());

        entry.setInputBoxColor(param.getInputBoxColor());
        entry.setButtonPosition(param.getButtonPosition());
        entry.setButtonColor(param.getButtonColor());
        entry.setButtonTextColor(param.getButtonTextColor());

        entry.setAdEnable(param.isAdEnable());
        entry.setAdPictureMode(param.getAdPictureMode());
        entry.setAdPictureCarouselInterval(param.getAdPictureCarouselInterval());
        entry.setAllowSkip(param.isAllowSkip());

        // String.split keeps inner empty items and drops trailing ones, so "a,,b," becomes [a, "",
        // b].
        String[] pictureIdStrList = param.getAdPictureIdList().split(",");
        List<String> pictureIdList = new ArrayList<>();
        for (int idx = 0; idx < pictureIdStrList.length; idx++) {
            pictureIdList.add(pictureIdStrList[idx]);
        }
        entry.setAdPictureIdList(pictureIdList);

        try {
            // A false return and an exception lead to the same database error result.
            ret = portalWebUIElementService.addPortalWebUIElement(entry);
            if (false == ret) {
                return ConstVar.DB_ERROR_OR;
            }

            return new OperationResult(true, "add web ui element succeeded!");
        } catch (Exception e) {
            return ConstVar.DB_ERROR_OR;
        }
    }

    /**
     * Removes the element by portal id and reports success whenever the service call does not
     * throw.
     */
    @RequestMapping(value = "portalUIElementDel", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult portalWebUIElementDel(String portalId) {

        logger.debug("get by portalId = " + portalId);

        try {
            portalWebUIElementService.delPortalWebUIElementByPortalId(portalId);
            return new OperationResult(true, "del by portalId succeeded!");
        } catch (Exception e) {
            return ConstVar.DB_ERROR_OR;
        }
    }

    /**
     * Loads the stored entry by param id, overwrites every editable field from the param, portalId
     * included, then saves it. Unlike add, it does not call portalWebUIElementCheckParam first.
     */
    @RequestMapping(value = "portalUIElementModify", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult portalWebUIElementModify(PortalWebUIElementParam param) {

        logger.debug("modify by Id = " + param.getId());

        // This lookup sits outside the try block, so an exception here is not turned into
        // DB_ERROR_OR.
        PortalWebUIElement entry = portalWebUIElementService.getPortalWebUIElementById(param.getId());
        entry.setPortalId(param.getPortalId());
        entry.setName(param.getName());
        entry.setTemplateType(param.getTemplateType());

        entry.setBackgroundMode(param.getBackgroundMode());
        entry.setBackgroundColor(param.getBackgroundColor());
        entry.setBackgroundPictureId(param.getBackgroundPictureId());
        entry.setLogoPictureId(param.getLogoPictureId());
        entry.setWelcomeInfo(param.getWelcomeInfo());
        entry.setCopyrightInfo(param.getCopyrightInfo());

        entry.setInputBoxColor(param.getInputBoxColor());
        entry.setButtonPosition(param.getButtonPosition());
        entry.setButtonColor(param.getButtonColor());
        entry.setButtonTextColor(param.getButtonTextColor());

        entry.setAdEnable(param.isAdEnable());
        entry.setAdPictureMode(param.getAdPictureMode());
        entry.setAdPictureCarouselInterval(param.getAdPictureCarouselInterval());
        entry.setAllowSkip(param.isAllowSkip());

        // The ad list is parsed exactly as in add, so an empty param string stores a list with one
        // empty id.
        String[] pictureIdStrList = param.getAdPictureIdList().split(",");
        List<String> pictureIdList = new ArrayList<>();
        for (int idx = 0; idx < pictureIdStrList.length; idx++) {
            pictureIdList.add(pictureIdStrList[idx]);
        }
        entry.setAdPictureIdList(pictureIdList);

        try {
            // The whole entry is saved, not only the changed fields, so any field left empty in
            // the param replaces the stored value.
            portalWebUIElementService.savePortalWebUIElement(entry);
            return new OperationResult(true, "Modify succeeded!");
        } catch (Exception e) {
            return ConstVar.DB_ERROR_OR;
        }
    }
}
