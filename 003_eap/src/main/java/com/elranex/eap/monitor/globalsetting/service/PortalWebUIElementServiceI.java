package com.elranex.eap.monitor.globalsetting.service;

import com.elranex.eap.domain.portal.PortalWebUIElement;
import com.elranex.eap.domain.portal.PortalWebUIPicture;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * the interface of the service for the external portal authentication server
 * Interface Name: PortalWebUIElementServiceI
 */
public interface PortalWebUIElementServiceI {

    /**
     * add a picture file to mongodb Gridfs
     * @param pictureBytes pictureByte
     * @return the gridfs_id of the picture file
     */
    String addPictureFileToGridfs(byte[] pictureBytes);

    /**
     * add a picture file to mongodb Gridfs
     * @param request the http request which contain picture data
     * @return the gridfs_id of the picture file
     */
    String addPictureFileToGridfs(HttpServletRequest request);

    /**
     * get a picture file from mongodb Gridfs
     * @param gridfsId gridfs_id
     * @param response http response
     * @return a picture file
     */
    boolean getPictureFileFromGridfs(String gridfsId, HttpServletResponse response);

    /**
     * delete a picture file from mongodb Gridfs
     * @param gridfsId gridfs_id
     */
    void delPictureFileFromGridfs(String gridfsId);

    /**
     * add a portalWebUIElement data record to mongodb
     * @param portalWebUIElement a portal external authentication server element data record created by the http server
     * @return true if success to add a record
     */
    boolean addPortalWebUIElement(PortalWebUIElement portalWebUIElement);

    /**
     * get a complete portalWebUIElement data record according to the portalId
     * @param portalId the id of the portal
     * @return a portaElement data record
     */
    PortalWebUIElement getPortalWebUIElementByPortalId(String portalId);

    /**
     * get a complete portalWebUIElement data according to its id
     * @param id id
     * @return a web ui element
     */
    PortalWebUIElement getPortalWebUIElementById(String id);

    /**
     * delete a portalWebUIElement data record according to the id
     * @param id id
     */
    void delPortalWebUIElementById(String id);

    /**
     * delete a portalWebUIElement data record according to the portalId
     * @param portalId the id of the portal
     */
    void delPortalWebUIElementByPortalId(String portalId);

    /**
     * check the picture records whether exist in the external portal authentication server database
     * <p>
     * if the record exists in the database, check it whether exists in the gridfs
     * <p>
     * if the record no exists in the database, check it whether exists in the gridfs
     * <p>
     * delete the unnecessary record or picture file
     */
    void readjustPictureFile();

    /**
     * Save the portal web UI element, create if it is null, else replace the old record
     * @param document the web UI element to save
     * @return true if success
     */
    boolean savePortalWebUIElement(PortalWebUIElement document);

    /**
     * get the formal Picture Records
     * @return formal Picture Records
     */
    List<PortalWebUIPicture> getFormalPictureRecords();

    /**
     * get the picture base64data from the gridfs system of the external authentication server
     * @param gridfsId the gridfs_Id of the picture file
     * @return the picture base64data
     */
    String getPictureBase64FileFromGridfs(String gridfsId);

    /**
     * Save the picture Record
     * @param document document which contains the file format information, backup file id and primary key
     */
    void savePictureRecord(PortalWebUIPicture document);

    /**
     * Save the picture base64 data into the gridfs system
     * if the file is present, it will be replaced by the new data.
     * @param backupId the backup_Id of the picture file
     * @param pictureData the picture base64 data.
     * @return operation true if success to save base64 data.
     */
    boolean savePictureBase64FileToGridfs(String backupId, String pictureData);

    /**
     * Delete a picture Record by the specific gridfs ID
     * @param gridfsId gridfsId
     */
    void delPictureRecordByFileId(String gridfsId);

    /**
     * Remove all the portal authentication server UI elements
     * this operation must be executed when current site is deleted by the user.
     */
    void deleteAllRecordsAndFiles();
}
