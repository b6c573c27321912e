package com.elranex.eap.util.file;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.domain.meta.Data;
import com.elranex.eap.util.image.ImageConverter;
import com.elranex.eap.util.common.JsonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class FileUtil {
	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * Looks on the classpath first, then under "properties", and finally treats the name as a
	 * plain file path; the returned File need not exist.
	 */
	public static File getFile(String resourceName) {
		File result = null;
		URL url = findResource(resourceName);
		if (null == url) {
			url = findResource("properties" + File.separator + resourceName);
		}
		if (null != url) {
			try {
				result = new File(url.toURI());
			} catch (URISyntaxException e) {
				logger.warn("exception .", e);
			}
		}
		// if the resource is not found on the classpath, fall back to the
		// plain file path.
		if (null == result || !result.exists()) {
			result = new File(resourceName);
		}
		return result;
	}

	/**
	 * Returns null when the resource is missing or cannot be parsed; the error is logged.
	 */
	public static Data loadInitData() {
		try {
			return JsonUtils.fromJson(FileUtil.class.getResourceAsStream("/json/InitData.json"), Data.class);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	/**
	 * Tries the thread context loader first, then this class's loader, then the system loader.
	 */
	private static URL findResource(String resourceName) {
		URL result = Thread.currentThread().getContextClassLoader().getResource(resourceName);
		if (null == result) {
			result = FileUtil.class.getClassLoader().getResource(resourceName);
		}

		if (null == result) {
			result = ClassLoader.getSystemClassLoader().getResource(resourceName);
		}

		return result;
	}

	/**
	 * Takes only the first uploaded file. Returns null when the request is not multipart or
	 * reading fails.
	 */
	public static byte[] getUploadBytes(HttpServletRequest request) throws IllegalStateException {
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession()
				.getServletContext());
		if (multipartResolver.isMultipart(request)) {
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			Iterator<String> iter = multiRequest.getFileNames();
			MultipartFile file = multiRequest.getFile(iter.next());
			// With assertions on, this consumes a second name and throws when only one file was
			// sent.
			assert iter.next() == null;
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

	public static InputStream getUploadStream(HttpServletRequest request) throws IOException {
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession()
				.getServletContext());
		if (!multipartResolver.isMultipart(request)) {
			throw new IOException("Request has no multi part file");
		}
		MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
		Iterator<String> iter = multiRequest.getFileNames();
		// Throws NoSuchElementException when the multipart request holds no file part.
		MultipartFile uploadFile = multiRequest.getFile(iter.next());
		if (null == uploadFile) {
			throw new IOException("Upload file is null");
		}

		return uploadFile.getInputStream();
	}

	/**
	 * Stores the first upload under eap.home/data/map with a millisecond timestamp prefix and
	 * returns its path; a converted TIFF returns the .jpg path instead.
	 */
	public static String saveUploadedFile(HttpServletRequest request) throws IllegalStateException {
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(request.getSession()
				.getServletContext());
		if (multipartResolver.isMultipart(request)) {
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			Iterator<String> iter = multiRequest.getFileNames();
			while (iter.hasNext()) {

				MultipartFile file = multiRequest.getFile(iter.next());
				assert iter.next() == null;
				if (file != null) {
					// Stripping the client path leaves only the bare file name.
					String orginalFileName = baseName(file.getOriginalFilename());
					Configuration configuration = ConfigurationLoader.load("eap.properties");
					String mapPath = configuration.getProperty("eap.home") + File.separator + "data"
							+ File.separator + "map";
					long currentTime = System.currentTimeMillis();
					String filePath = mapPath + File.separator + currentTime + "_" + orginalFileName;
					File localFile = null;
					try {
						localFile = new File(filePath);
						String mapDir = new File(mapPath).getCanonicalPath() + File.separator;
						// The canonical-path check keeps the file inside the map directory even
						// when the name contains "..".
						if (!localFile.getCanonicalPath().startsWith(mapDir)) {
							return null;
						}
						file.transferTo(localFile);
						Boolean isConverted = ImageConverter.convertTiffFile(filePath);
						// A null result means the file was not a TIFF, so the stored file is kept
						// as is.
						if (isConverted == null) {
							return filePath;
						}
						if (!isConverted) {
							return null;
						}
						if (localFile.exists()) {
							localFile.delete();
						}
						return ImageConverter.replaceFileSuffix(filePath, "jpg");
					} catch (IOException e) {
						logger.warn("exception .", e);
						return null;
					}
				}
			}
		}
		return null;
	}

	private static String baseName(String fileName) {
		if (fileName == null) {
			return null;
		}
		int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(index + 1);
	}

	public static String getParentPath(String filePath) {
		if (filePath == null) {
			return null;
		}

		// Throws when the path contains no separator, because lastIndexOf returns -1.
		return filePath.substring(0, filePath.lastIndexOf(File.separator));
	}

	/**
	 * Copies one byte at a time through buffers. Returns false on any I/O error; the streams are
	 * then left open.
	 */
	public static boolean copyFile(String sourceFile, String destFile) {
		BufferedInputStream bis;
		BufferedOutputStream bos;

		try {
			bis = new BufferedInputStream(new FileInputStream(new File(sourceFile)));
			bos = new BufferedOutputStream(new FileOutputStream(new File(destFile)));
			int i = -1;
			try {
				while ((i = bis.read()) != -1) {
					bos.write(i);
				}
				bos.flush();
				bos.close();
				bis.close();

			} catch (IOException e) {
				logger.warn(e.toString(), e);
				return false;
			}

		} catch (FileNotFoundException e) {
			logger.warn(e.toString(), e);
			return false;
		}
		return true;
	}

	/**
	 * Reads a whole text file as UTF-8; null when it is missing or unreadable.
	 */
	public static String readFile(File file) {
		try {
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			logger.warn("fail to read {}", file);
			return null;
		}
	}
}
