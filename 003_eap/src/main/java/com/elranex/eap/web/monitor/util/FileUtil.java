/*
 * Receives files from multipart servlet requests and either returns their bytes, stores them under
 * the directory named by the eap.home system property, or checks their size and image format. Each
 * public entry point builds a CommonsMultipartResolver from the session's servlet context only to
 * test whether the request is multipart. It then casts the request to MultipartHttpServletRequest,
 * so callers must pass a request that Spring has already resolved as multipart. The save methods
 * pass each target path through isInside before writing. saveAdvertiseImage reads the site bound
 * to the current thread by SiteHolder, so that site must be set first, and the check methods are
 * separate validators meant to run before saving.
 */
package com.elranex.eap.web.monitor.util;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.image.ImageConvert;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class FileUtil {
    private static final Logger    logger        = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Returns the raw bytes of the first uploaded file, or null when the request is not multipart,
     * the named part has no file, or reading fails; the IOException is logged, not rethrown.
     */
    public static byte[] upload(HttpServletRequest request)
            throws IllegalStateException {
        CommonsMultipartResolver cmr;
        cmr = new CommonsMultipartResolver(request.getSession()
                .getServletContext());
        if (cmr.isMultipart(request)) {
            MultipartHttpServletRequest msr;
            msr = (MultipartHttpServletRequest) request;
            Iterator<String> iterator = msr.getFileNames();
            // only one file
            MultipartFile file = msr.getFile(iterator.next());
            assert iterator.next() == null;
            if (file != null) {
                try {
                    return file.getBytes();
                } catch (IOException e) {
                    logger.warn("exception .", e);
                }
            }
        }
        return null;
    }

    /**
     * Stores a site's background (type 1) or portal logo (any other type) in two places: a
     * fixed-name copy under eap.home/data/portal and a timestamped copy under the webapp's
     * WEB-INF/css/images. It returns the timestamped name. Example: site s1, type 1 and upload
     * bg.PNG give data/portal/s1_background.png and a web copy named <millis>_s1_background.png.
     * Returns null when no site is bound, the request is not multipart, a path leaves its
     * directory, or an IO step throws.
     */
    public static String saveAdvertiseImage(HttpServletRequest request,
            Integer type) throws IllegalStateException {

        // The site name prefixes both file names, so without a thread-bound site nothing is
        // written.
        String site = SiteHolder.getThreadSite();
        if (site == null)
            return null;

        CommonsMultipartResolver cmr;
        cmr = new CommonsMultipartResolver(request.getSession()
                .getServletContext());
        String nameOnly = "";
        if (type == 1) {
            nameOnly = site + "_background";
        } else {
            nameOnly = site + "_portal-logo";
        }
        if (cmr.isMultipart(request)) {
            MultipartHttpServletRequest msr;
            msr = (MultipartHttpServletRequest) request;
            Iterator<String> iterator = msr.getFileNames();
            // Web copies land under the webapp's real root path, in WEB-INF/css/images beneath it.
            String imageFile = msr.getRealPath("/");

            imageFile = imageFile + File.separator + "WEB-INF" + File.separator
                    + "css" + File.separator + "images";

            while (iterator.hasNext()) {
                // only one file once
                MultipartFile file = msr.getFile(iterator.next());
                assert iterator.next() == null;

                if (file != null) {
                    String fileName = file.getOriginalFilename();
                    Configuration configuration = ConfigurationLoader
                            .load("eap.properties");

                    String suffix = ImageConvert.getSuffix(fileName)
                            .toLowerCase();

                    assert suffix != null;
                    String portalDir = System.getProperty("eap.home")
                            + File.separator + "data" + File.separator
                            + "portal";
                    String savePath = portalDir + File.separator + nameOnly + "."
                            + suffix;
                    // The millisecond prefix gives each web copy a name that differs from earlier
                    // uploads, while savePath keeps a fixed name and is replaced in place.
                    String webFileName = System.currentTimeMillis() + "_"
                            + nameOnly + "." + suffix;
                    String webPath = imageFile + File.separator + webFileName;
                    File localFile = null;
                    try {
                        // Rejects the upload when either canonical target lies outside its base
                        // directory; the suffix comes from the client-supplied file name, so it is
                        // not trusted to stay in place.
                        if (!isInside(new File(portalDir), new File(savePath))
                                || !isInside(new File(imageFile), new File(webPath))) {
                            return null;
                        }
                        // Removes any earlier .jpg and .png versions of the same fixed name, so a
                        // new upload in another format does not leave an older image beside it.
                        localFile = new File(ImageConvert.replaceSuffix(
                                savePath, "jpg"));
                        if (localFile.exists())
                            localFile.delete();

                        localFile = new File(ImageConvert.replaceSuffix(
                                savePath, "png"));
                        if (localFile.exists())
                            localFile.delete();

                        localFile = new File(savePath);
                        // Both directories are created on demand, so the first upload on a fresh
                        // install can be written.
                        new File(portalDir).mkdirs();
                        new File(imageFile).mkdirs();
                        file.transferTo(localFile);
                        // copy to webroot
                        copyFile(savePath, webPath);
                        return webFileName;
                    } catch (IOException e) {
                        logger.warn("exception .", e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores an uploaded map file under eap.home/data/map as <millis>_<original name> and returns
     * the path of the usable result. ImageConvert.covertImage answers three ways: null keeps the
     * stored file and returns its path, false returns null, and true deletes the stored file and
     * returns the same path with a jpg suffix. Example: floor.bmp saved as
     * .../map/<millis>_floor.bmp yields .../map/<millis>_floor.jpg when conversion reports true.
     */
    public static  String saveFile(HttpServletRequest request) throws IllegalStateException {
        CommonsMultipartResolver cmr;
        cmr = new CommonsMultipartResolver(request.getSession()
                .getServletContext());
        if (cmr.isMultipart(request)) {
            MultipartHttpServletRequest msr;
            msr = (MultipartHttpServletRequest) request;
            Iterator<String> iterator = msr.getFileNames();
            while (iterator.hasNext()) {
                // only one file once
                MultipartFile file = msr.getFile(iterator.next());

                assert iterator.next() == null;
                if (file != null) {
                    String fileName = file.getOriginalFilename();
                    Configuration configuration = ConfigurationLoader
                            .load("eap.properties");
                    String mapDir = System.getProperty("eap.home")
                            + File.separator + "data" + File.separator + "map";
                    String savePath = mapDir
                            + File.separator + System.currentTimeMillis() + "_"
                            + fileName;

                    File localFile = null;
                    try {
                        localFile = new File(savePath);
                        // The original file name comes from the client, so the canonical path is
                        // checked against mapDir before any directory is created or written.
                        if (!isInside(new File(mapDir), localFile)) {
                            return null;
                        }
                        new File(mapDir).mkdirs();
                        file.transferTo(localFile);
                        Boolean convertResult = ImageConvert
                                .covertImage(savePath);
                        if (convertResult == null) {
                            return savePath;
                        } else if(convertResult == false){
                            return null;
                        }else{
                            // After a true result the stored upload is removed and only the jpg
                            // path is returned.
                            if (localFile.exists()) {
                                localFile.delete();
                            }
                            return ImageConvert.replaceSuffix(savePath, "jpg");
                        }
                    } catch (IOException e) {
                        logger.warn("exception .", e);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. A separator is
     * appended to the base so that a sibling like /data/portal2/x is not taken as inside
     * /data/portal. An IOException from canonicalization reaches the callers, which return null
     * for it.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base
                : base + File.separator);
    }

    /**
     * Cuts the path at its last platform separator; for /a/b/c this returns /a/b. A null argument
     * gives null.
     */
    public static String getParentDir(String currentDir) {
        if (currentDir == null) {
            return null;
        }
        int index = currentDir.lastIndexOf(File.separator);
        return currentDir.substring(0, index);
    }

    /**
     * Copies a file.
     * 
     * @param fromPath
     *            source
     * @param toPath
     *            target
     * @return true: success
     */
    public static boolean copyFile(String fromPath, String toPath) {
        // Copies one byte at a time through buffered streams, returning false when the source is
        // missing, the target cannot be opened, or a read or write fails.
        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(new File(fromPath)));
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(new File(toPath)));
            int val = -1;
            try {
                while ((val = bis.read()) != -1) {
                    bos.write(val);
                }
                bos.flush();
                bos.close();
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Checks each uploaded file for being decodable by ImageIO and no larger than
     * ConstVar.MAX_BACKGROUND_SIZE bytes, returning the first failure found. A non-multipart
     * request, or one without files, passes with ConstVar.SUCCESS_OR.
     */
    public static OperationResult checkBackGroundImg(HttpServletRequest request) throws IOException {
        CommonsMultipartResolver cmr;
        cmr = new CommonsMultipartResolver(request.getSession()
                .getServletContext());
        if (cmr.isMultipart(request)) {
            MultipartHttpServletRequest msr;
            msr = (MultipartHttpServletRequest) request;
            Iterator<String> iterator = msr.getFileNames();
            while (iterator.hasNext()) {
                // only one file once
                MultipartFile file = msr.getFile(iterator.next());
                assert iterator.next() == null;

                if (file != null) {
                    BufferedImage sourceImg = ImageIO.read(file.getInputStream());
                    // ImageIO.read returns null when no installed reader recognizes the data, and
                    // that case is reported as an invalid image.
                    if (sourceImg == null) {
                        return new OperationResult(false, "Background Image is not a valid image.");
                    }
                    logger.debug("BACKROUND FILE WIDTH : "+sourceImg.getWidth());
                    logger.debug("BACKROUND FILE HIGHT : "+sourceImg.getHeight());
                    // The width-to-height ratio, e.g. about 1.78 for 1920x1080, is only logged and
                    // does not affect the result.
                    double proportion = sourceImg.getWidth()*1.0 / sourceImg.getHeight();

                    logger.debug("BACKROUND FILE PROPORTION : "+proportion);
                    logger.debug("BACKGROUND FILE SIZE:"+file.getSize());
                    logger.debug("ConstVar.MAX_BACKGROUND_SIZE : "+ConstVar.MAX_BACKGROUND_SIZE);
                    if( file.getSize() > ConstVar.MAX_BACKGROUND_SIZE){
                        return new OperationResult(false, "Background Image size should less then 2MB.");
                    }
                }
            }
        }
        return ConstVar.SUCCESS_OR;
    }

    /**
     * Follows the same pattern as checkBackGroundImg with ConstVar.MAX_LOGO_SIZE. The decoded
     * image is not inspected, so the byte limit is the only failure returned, and an IOException
     * from reading reaches the caller.
     */
    public static OperationResult checkLogoImg(HttpServletRequest request) throws IOException {
        CommonsMultipartResolver cmr;
        cmr = new CommonsMultipartResolver(request.getSession()
                .getServletContext());
        if (cmr.isMultipart(request)) {
            MultipartHttpServletRequest msr;
            msr = (MultipartHttpServletRequest) request;
            Iterator<String> iterator = msr.getFileNames();
            while (iterator.hasNext()) {
                // only one file once
                MultipartFile file = msr.getFile(iterator.next());
                assert iterator.next() == null;

                if (file != null) {
                    ImageIO.read(file.getInputStream());
                    logger.debug("LOGO FILE SIZE:"+file.getSize());
                    logger.debug("ConstVar.MAX_BACKGROUND_SIZE : "+ConstVar.MAX_LOGO_SIZE);
                    if( file.getSize() > ConstVar.MAX_LOGO_SIZE){
                        return new OperationResult(false, "Logo Image size should less then 100KB.");
                    }
                }
            }
        }
        return ConstVar.SUCCESS_OR;
    }

}
