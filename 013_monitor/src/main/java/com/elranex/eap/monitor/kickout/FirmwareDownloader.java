/*
 * Downloads a firmware image over HTTP(S) into savePath, resuming from the bytes the file already
 * holds, and reports the file's MD5 to a listener. download reads the existing file into the
 * digest, then starts an async client whose FirmwareContentConsumer appends each chunk to the
 * file, updates the shared digest field and sets the shared progress counter. The finally block
 * closes everything and picks success or failed from progress and the consumer's result.
 */
package com.elranex.eap.monitor.kickout;

import com.elranex.eap.util.codec.HexCodec;
import com.tplink.eap.cloudsdk.CustomSSLContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.nio.client.methods.HttpAsyncMethods;

public class FirmwareDownloader implements Callable {

    private String url;
    private String savePath;
    /**
     * Shared with the caller and written by the consumer; success requires it to reach 100.
     */
    AtomicInteger progress;
    private DownloadListener listener;

    public FirmwareDownloader(String url, String savePath, AtomicInteger progress, DownloadListener listener){
        this.url = url;
        this.savePath = savePath;
        this.progress = progress;
        // Reset here so a reused counter does not carry over an earlier download's value.
        this.progress.set(0);

        if(listener == null){
            this.listener = new DefaultDownloadListener(this);
        }else{
            this.listener = listener;
        }
    }

    private RequestConfig createRequestConfig(){
        RequestConfig.Builder rcbuilder = RequestConfig.custom();
        return rcbuilder.setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT_MS).setConnectTimeout(CONNECT_TIMEOUT_MS).setSocketTimeout(SOCKET_TIMEOUT_MS).build();
    }

    /**
     * Created fresh per download and fed first by the existing file, then by the consumer, so the
     * final hash covers the whole file.
     */
    MessageDigest digest;


    @Override
    public Object call() throws Exception {
        return download();
    }


    /**
     * Returns true only when the consumer reports a complete body. Whether the listener gets
     * success or failed is decided in finally from progress together with this result.
     */
    public Boolean download() throws Exception{
        listener.ready();
        long fileWriteLen = 0L;
        boolean clearFile = false;
        File file = new File(savePath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // The existing length is the resume offset: a 1000-byte file yields the header bytes=1000-
        // and a consumer whose channel starts at position 1000.
        if (file.exists()) {
            fileWriteLen = file.length();
        }
        Future<Boolean> future = null;
        CloseableHttpAsyncClient httpClient = null;
        Throwable failCause = null;
        boolean completed = false;
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;

        try{
            digest = java.security.MessageDigest.getInstance("MD5");
            // Priming the digest with the bytes already on disk keeps the MD5 correct after a
            // resume.
            if(file.exists()) {
                fileInputStream = new FileInputStream(savePath);
                byte[] buffer = new byte[1024];

                int nums;
                while((nums = fileInputStream.read(buffer,0,1024))!=-1)
                {
                    digest.update(buffer,0,nums);
                }
                fileInputStream.close();
            }

            // Append mode keeps the earlier bytes on disk.
            fileOutputStream = new FileOutputStream(file, true /*append*/);
            HttpGet request = new HttpGet(url);
            request.setHeader("Range", String.format("bytes=%d-", fileWriteLen));

            httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(createRequestConfig()).setSSLContext(CustomSSLContext.getSSLContext()).build();
            httpClient.start();
            future = httpClient.execute(
                    HttpAsyncMethods.create(request),
                    new FirmwareContentConsumer(this, fileOutputStream, fileWriteLen),
                    null);
            // Blocks until the consumer's buildResult returns or the exchange fails; a 206 with
            // Content-Length 3000 after 1000 bytes on disk gives a total of 4000, and TRUE only if
            // all 4000 are present.
            Boolean result = future.get();
            if (result != null && result) {
                completed = true;
                DownloadLog.logger.info("Download successfully executed");
                return true;
            } else {
                DownloadLog.logger.info("Download failed");
            }
        } catch (InterruptedException e1) {
            DownloadLog.logger.info("Download task is interrupted.");
            DownloadLog.logger.debug(e1.toString(),e1);
        } catch (ExecutionException e3) {
            DownloadLog.logger.info(e3.toString(), e3);
            Throwable e2 = e3.getCause();
            if (e2 != null) {
                // Any status other than 200 or 206, such as a 416 for an offset already at the
                // file's end, lands here and the file is deleted so the next attempt restarts from
                // zero; other causes are handed to the listener.
                if (e2 instanceof DownloadResponseException) {
                    DownloadLog.logger.info("Cleans existent firmware when receive unexpected response.");
                    clearFile = true;
                }else{
                    failCause = e2;
                }
            }
        } catch (FileNotFoundException e4) {
            DownloadLog.logger.info(e4.toString(), e4);
        } catch (NoSuchAlgorithmException e6) {
            DownloadLog.logger.error(e6.toString(), e6);
        } finally {
            DownloadLog.logger.info("Thread of download firmware is ended.");
            try {
                if (future != null && !future.isDone()) {
                    future.cancel(true);
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (httpClient != null) {
                    httpClient.close();
                }
            } catch (IOException e5) {
                DownloadLog.logger.error(e5.toString(), e5);
            }

            // Reported on both paths, so a failure carries the MD5 of the partial file.
            String md5 = HexCodec.toHex(digest.digest());
            // Success needs both the full-body result and a progress of 100; exceptions not caught
            // above still reach here and report failed with a null cause before propagating.
            if (progress.get() < 100 || !completed) {
                listener.failed(md5, failCause);
                if (clearFile) {
                    file.delete();
                }
            } else {
                DownloadLog.logger.debug("Md5 in hex of download firmware is {}.", md5);
                listener.success(md5);
            }
        }
        // Reached on every caught failure; on success the try returns true once this finally block
        // has notified the listener.
        return false;
    }


    private static final int CONNECT_TIMEOUT_MS = 35000;
    private static final int CONNECTION_REQUEST_TIMEOUT_MS = 40000;
    /**
     * The socket timeout bounds each gap between packets, not the whole download.
     */
    private static final int SOCKET_TIMEOUT_MS = 15000;
}
