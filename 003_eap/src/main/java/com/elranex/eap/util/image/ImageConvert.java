/*
 * Converts a TIFF or PNG image file to a JPEG written beside it, with the same name up to the last
 * dot and the suffix jpg. Each public entry point checks the suffix case-insensitively with
 * getSuffix, calls a private converter and maps the outcome to a three-way Boolean: true after
 * writing, false on a missing suffix or any exception (logged as a warning), and null when the
 * suffix is not one it handles. Both converters copy every pixel into a TYPE_INT_RGB image before
 * ImageIO writes it, so the written image has no alpha channel.
 */
package com.elranex.eap.util.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageConvert {

    private static final Logger logger = LoggerFactory.getLogger(ImageConvert.class);

    /**
     * Suffixes are compared with getSuffix's result after upper-casing it; TIFF and TIF go to
     * covertImage, PNG to convertToJpg.
     */
    public enum ConvertType {
        TIFF, TIF, PNG;
    }

    /**
     * Handles only .tif or .tiff names, in any case. "a.TIF" writes a.jpg and returns true,
     * "a.png" returns null, and a name with no dot returns false, so callers must tell null apart
     * from false.
     */
    public static Boolean covertImage(String filename){
        try {
            String suffix = getSuffix(filename);
            if(null == suffix){
                return false;
            }
            if(suffix.toUpperCase().equals(ConvertType.TIFF.name()) || suffix.toUpperCase().equals(ConvertType.TIF.name())){
                tifToJpg(filename);
                return true;
            }
        } catch (Exception e) {
            logger.warn("Failed to convert tiff to jpg: " + e.getLocalizedMessage());
            return false;
        }
        return null;
    }

    /**
     * Same contract as covertImage but for .png only; a TIFF name here returns null.
     */
    public static Boolean convertToJpg(String filename){
        try {
            String suffix = getSuffix(filename);
            if(null == suffix){
                return false;
            }
            if(suffix.toUpperCase().equals(ConvertType.PNG.name())){
                pngToJpg(filename);
                return true;
            }
        } catch (Exception e) {
            logger.warn("Failed to convert tiff to jpg: " + e.getLocalizedMessage());
            return false;
        }
        return null;
    }


    private static void tifToJpg(String filename) throws Exception {
        String jpgFile = replaceSuffix(filename, "jpg");
        OutputStream os = null;
        // ImageIO.read returns null when no installed reader accepts the file. Nothing is written
        // then, and covertImage returns false.
        BufferedImage image = ImageIO.read(new File(filename));
        if (image != null) {
            // Copying through getRGB and setRGB turns any source colour model (palette, grey, with
            // alpha) into packed RGB and drops alpha; the cost grows with width times height.
            BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    rgbImage.setRGB(x, y, rgb);
                }
            }
            File outputFile = new File(jpgFile);
            // Creates missing parent folders. createNewFile leaves an existing jpg in place, and
            // ImageIO.write then overwrites its content.
            outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();
            ImageIO.write(rgbImage, "jpg", outputFile);
        } else {
            throw new IOException("No image reader accepts file: " + filename);
        }
    }

    /**
     * Unlike tifToJpg, it creates the jpg file before reading the source and does not check the
     * read image for null, so an unreadable PNG ends in an exception that convertToJpg reports as
     * false.
     */
    private static void pngToJpg(String filename) throws Exception {
        String jpgFile = replaceSuffix(filename, "jpg");
        File outputFile = new File(jpgFile);
        outputFile.getParentFile().mkdirs();
        outputFile.createNewFile();
        BufferedImage image = ImageIO.read(new File(filename));
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                bufferedImage.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(bufferedImage, "jpg", outputFile);
    }


    /**
     * Returns the text after the last dot, or null with a warning when there is none. "a.b.PNG"
     * gives "PNG", but a dot only in a folder name, as in "dir.v2/file", gives "v2/file".
     */
    public static String getSuffix(String filename){
        int index = filename.lastIndexOf(".");
        if(index < 0){
            logger.warn("filename is illegal: failed to get suffix of file.");
            return null;
        }
        return filename.substring(index + 1);
    }

    /**
     * Keeps everything up to and including the last dot, so ("x/a.tif", "jpg") gives "x/a.jpg";
     * returns null when there is no dot.
     */
    public static String replaceSuffix(String filename, String newSuffix){
        int index = filename.lastIndexOf(".");
        if(index < 0){
            logger.warn("filename is illegal: failed to get suffix of file.");
            return null;
        }
        return filename.substring(0, index + 1) + newSuffix;
    }


    /**
     * Manual run of convertToJpg on a fixed local path; the result is ignored.
     */
    public static void main(String[] args) throws IOException {
        String imagePath = "G:\\testjpg\\overview.png";
        convertToJpg(imagePath);
    }


}
