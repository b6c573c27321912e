/*
 * Converts TIFF/TIF and PNG images to JPEG, either as a ".jpg" file written beside the source or
 * as an in-memory stream. Each public convert method takes the text after the last dot of the path
 * and compares it, upper-cased, against the ImageFormat names before handing off to a private
 * worker. The workers decode with ImageIO, copy every pixel into a new TYPE_INT_RGB image and
 * encode that as "jpg". The file variants answer with a three-way Boolean: true once written,
 * false when the path has no dot or an exception occurs, and null when the suffix names another
 * format.
 */
package com.elranex.eap.util.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageConverter {

    private final static Logger logger = LoggerFactory.getLogger(ImageConverter.class);

    /**
     * tiff or tif -> jpg
     */
    public static Boolean convertTiffFile(String filePath) {
        try {
            String suffix = getFileSuffix(filePath);
            if (suffix == null) {
                return false;
            }
            // Locale.ROOT keeps the upper-casing independent of the default locale, so "tif"
            // becomes "TIF" even under Turkish casing rules.
            if (suffix.toUpperCase(Locale.ROOT).equals(ImageFormat.TIFF.name())
                    || suffix.toUpperCase(Locale.ROOT).equals(ImageFormat.TIF.name())) {
                writeTiffAsJpgFile(filePath);
            } else {
                // Null rather than false tells the caller the file was not a TIFF and nothing was
                // attempted.
                return null;
            }
        } catch (Exception e) {
            // Any exception from reading, creating or writing ends here and turns into false,
            // including the IOException for an unreadable image and a path without a parent
            // directory.
            logger.warn("Failed to convert tiff to jpg: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * tiff or tif -> jpg
     */
    public static InputStream convertTiffStream(String filePath, InputStream originTiffStream) {
        try {
            // The decision rests on filePath's suffix, not on the stream's content, so filePath
            // must name the file the stream came from.
            String suffix = getFileSuffix(filePath);
            if (suffix == null) {
                return null;
            }
            if (suffix.toUpperCase(Locale.ROOT).equals(ImageFormat.TIFF.name())
                    || suffix.toUpperCase(Locale.ROOT).equals(ImageFormat.TIF.name())) {
                // May return null when ImageIO finds no reader for the stream's content.
                return tiffStreamToJpg(originTiffStream);
            }
        } catch (Exception e) {
            logger.warn("Failed to convert tiff to jpg: " + e.getLocalizedMessage());
            return null;
        }
        // Any suffix other than TIFF/TIF hands back the caller's stream untouched and unread.
        return originTiffStream;
    }

    /**
     * png to jpg
     */
    public static Boolean convertPngFile(String filePath) {
        try {
            String suffix = getFileSuffix(filePath);
            if (suffix == null) {
                return false;
            }
            // Only "png" in any letter case qualifies; other suffixes return null without touching
            // the disk.
            if (suffix.toUpperCase(Locale.ROOT).equals(ImageFormat.PNG.name())) {
                writePngAsJpgFile(filePath);
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.warn("Failed to convert tiff to jpg: " + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * read from tiff file, write to jpg file.
     */
    private static void writeTiffAsJpgFile(String filePath) throws Exception {

        // jpg file path
        String outPutFilePath = ImageConverter.replaceFileSuffix(filePath, "jpg");
        BufferedImage bi = null;
        // read source image
        BufferedImage image = ImageIO.read(new File(filePath));
        // When ImageIO finds no reader for the file, it returns null and no JPG is written, so
        // this is raised as a failure and the caller reports false.
        if (image == null) {
            throw new IOException("no image reader available for file: " + filePath);
        }
        if (image != null) {
            // Copying into TYPE_INT_RGB drops any alpha channel and flattens palette layouts, so
            // the JPEG writer gets plain RGB pixels.
            bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            // w walks rows and h walks columns, so setRGB(h, w) writes x = h, y = w; a 3×2 image
            // makes six calls.
            for (int w = 0; w < image.getHeight(); w++) {
                for (int h = 0; h < image.getWidth(); h++) {
                    bi.setRGB(h, w, image.getRGB(h, w));
                }
            }
            File tiffAsJpg = new File(outPutFilePath);
            // mkdirs creates any missing parent folders; a bare name such as "scan.tif" has no
            // parent, so getParentFile gives null and the resulting exception makes
            // convertTiffFile return false.
            tiffAsJpg.getParentFile().mkdirs();
            tiffAsJpg.createNewFile();
            ImageIO.write(bi, "jpg", tiffAsJpg);
        }
    }

    /**
     * Reads the source stream through ImageIO, leaving it consumed, and buffers the whole JPEG in
     * memory so the returned stream starts at position 0 and holds no file handle.
     */
    private static InputStream tiffStreamToJpg(InputStream originTiffStream) throws IOException {
        BufferedImage bi = null;
        // read source image
        BufferedImage image = ImageIO.read(originTiffStream);
        // Stays null when ImageIO.read finds no reader, and that null reaches convertTiffStream's
        // caller.
        InputStream result = null;
        if (image != null) {
            bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int w = 0; w < image.getHeight(); w++) {
                for (int h = 0; h < image.getWidth(); h++) {
                    bi.setRGB(h, w, image.getRGB(h, w));
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(bi, "jpg", bos);
            result = new ByteArrayInputStream(bos.toByteArray());
        }
        return result;
    }

    /**
     * read from png file, write to jpg file.
     */
    private static void writePngAsJpgFile(String filePath) throws Exception {

        // jpg file path
        String outPutFilePath = ImageConverter.replaceFileSuffix(filePath, "jpg");
        // create jpg file object
        File pngAsJpg = new File(outPutFilePath);
        // The directory and an empty target file are created before the source is decoded, so if
        // decoding throws, that empty .jpg stays on disk.
        pngAsJpg.getParentFile().mkdirs();
        pngAsJpg.createNewFile();

        BufferedImage image = ImageIO.read(new File(filePath));

        BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_RGB);

        for (int w = 0; w < image.getHeight(); w++) {
            for (int h = 0; h < image.getWidth(); h++) {
                bi.setRGB(h, w, image.getRGB(h, w));
            }
        }

        ImageIO.write(bi, "jpg", pngAsJpg);
    }

    public static String getFileSuffix(String filePath) {
        // Uses the last dot in the whole path, so "photo.backup.png" yields "png"; a trailing dot
        // yields an empty suffix that matches no format.
        int splitIndex = filePath.lastIndexOf(".");
        if (splitIndex < 0) {
            logger.warn("filename is illegal: failed to get suffix of file.");
            return null;
        }
        return filePath.substring(splitIndex + 1);
    }

    public static String replaceFileSuffix(String filePath, String suffix) {
        int splitIndex = filePath.lastIndexOf(".");
        if (splitIndex < 0) {
            logger.warn("filename is illegal: failed to get suffix of file.");
            return null;
        }
        // Keeps the dot and replaces only what follows it, e.g. ("a/b.png", "jpg") gives
        // "a/b.jpg"; with no dot it returns null.
        return filePath.substring(0, splitIndex + 1) + suffix;
    }

    public static void main(String[] args) throws IOException {
        // Manual entry point that converts one fixed PNG path and ignores the result.
        ImageConverter.convertPngFile("G:\\testjpg\\overview.png");
    }

}
