/*
 * Two sets of helpers: in-memory zlib compression of byte arrays with Deflater and Inflater,
 * returning null when a stream cannot be completed, and writing files and directory trees into a
 * ZIP archive on a caller-supplied stream. zipFiles normalises the archive folder name, then walks
 * each argument, sending directories to addDirToZip, which recurses, and files to addFileToZip,
 * which copies their bytes into a new entry. The shared ZipOutputStream is closed once at the end
 * of zipFiles.
 */
package com.elranex.eap.util;

import org.apache.commons.lang.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {
	
    public static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);
    
    private static final String PATH_SEPARATOR = "/";

    // 压缩
    public static byte[] deflate(byte[] data) {
            // Compresses at the highest level; finish() must come before the loop, otherwise
            // finished() never turns true and the loop would not end.
            Deflater compresser = new Deflater();
            compresser.setLevel(Deflater.BEST_COMPRESSION);
            compresser.setInput(data);
            compresser.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
            byte[] buf = new byte[1024];
            // Drains the compressed output in 1 KB chunks until the whole input has been consumed.
            while (!compresser.finished()) {
                    int i = compresser.deflate(buf);
                    bos.write(buf, 0, i);
            }
          
            try {
                bos.close();
            } catch (IOException e) {
            	 LOG.error(e.toString(), e);
            	return null;
            }
            return bos.toByteArray();
    }

    // 解压缩
    public static byte[] inflate(byte[] data){
            // 解压data
            Inflater decompresser = new Inflater();
            decompresser.setInput(data);
            // The output buffer starts at the compressed size and grows as inflated chunks are
            // written.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);

            byte[] buf = new byte[1024];
            // A truncated or dictionary-requiring stream never finishes, so it ends with null,
            // as does a format error.
            while (!decompresser.finished()) {
            		try {
						int i = decompresser.inflate(buf);
						// Zero bytes produced while the stream still wants input or a dictionary
						// means no further progress is possible.
						if (i == 0 && !decompresser.finished()
								&& (decompresser.needsInput() || decompresser.needsDictionary())) {
							LOG.error("Incomplete compressed data");
							return null;
						}
						 bos.write(buf, 0, i);
					} catch (DataFormatException e) {
						LOG.error(e.toString(), e);
						return null;
					}
                   
            }

            return bos.toByteArray();
    }
    
    /**
     * 批量压缩文件（夹）
     * @param out 输出流
     * @param dirName 目录名
     * @param files 要压缩的文件或文件夹
     * @throws IOException
     */
    public static void zipFiles(OutputStream out,String dirName,File... files) throws IOException{
        // A null or empty folder name puts every entry at the archive root.
        if(StringUtils.isEmpty(dirName)){
            dirName = "";
        }
        // Collapses repeated slashes and ensures a trailing one, e.g. "logs//2" becomes "logs/2/".
        dirName = dirName.replaceAll(PATH_SEPARATOR + "+", PATH_SEPARATOR);
        if (!"".equals(dirName) && !dirName.endsWith(PATH_SEPARATOR)) {
            dirName=dirName+PATH_SEPARATOR;
        }
        ZipOutputStream zipOutputStream = new ZipOutputStream(out);
        for (File file : files) {
            if (file.isDirectory()) {
                ZipUtils.addDirToZip(zipOutputStream,file,dirName+file.getName());
            }else {
                ZipUtils.addFileToZip(zipOutputStream,file,dirName+file.getName());
            }
        }
        // Closing the ZipOutputStream writes the archive directory and also closes the caller's
        // out stream.
        zipOutputStream.close();
    }

    /**
     * 递归压缩文件夹
     * @param zipOutputStream 压缩输出流
     * @param directory 目录
     * @param zipDirName zip中的目录名
     * @throws IOException
     */
    private static void addDirToZip(ZipOutputStream zipOutputStream,File directory,String zipDirName) throws IOException{
        // listFiles returns null for an unreadable path; such a directory, or an empty one, gets
        // no entry at all in the archive.
        File[] files = directory.listFiles();
        if(files==null || files.length==0){
            return;
        }
        //创建每个文件夹
        zipOutputStream.putNextEntry(new ZipEntry(zipDirName+"/"));
        for (File file : files) {
            if (file.isDirectory()) {
                ZipUtils.addDirToZip(zipOutputStream,file,zipDirName+"/"+file.getName());
            }else {
                ZipUtils.addFileToZip(zipOutputStream,file,zipDirName+"/"+file.getName());
            }
        }
    }

    /**
     * 压缩文件
     * @param outputStream 压缩输出流
     * @param file 压缩文件
     * @param zipName zip文件名
     * @throws IOException
     */
    private static void addFileToZip(ZipOutputStream outputStream,File file,String zipName) throws IOException{
        // putNextEntry closes any entry still open, so earlier entries need no explicit
        // closeEntry; the entry name is taken as given.
        outputStream.putNextEntry(new ZipEntry(zipName));
        FileInputStream fileInputStream = new FileInputStream(file);
        try (FileInputStream fis = fileInputStream){
            // Copies the file in 64-byte chunks until read returns -1; the try-with-resources
            // closes the file even when a write fails.
            byte[] buffer = new byte[64];
            int length = fis.read(buffer);
            while (length!=-1) {
                outputStream.write(buffer,0,length);
                length = fis.read(buffer);
            }
        }
    }

}
