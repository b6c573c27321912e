package com.elranex.eap.monitor.kickout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.client.methods.AsyncByteConsumer;
import org.apache.http.protocol.HttpContext;

/**
 * Streams the response body into the file and the shared digest. The result is TRUE only when the
 * bytes written match the expected total, or, for a fresh download without Content-Length, when
 * the body has ended after at least one byte.
 */
class FirmwareContentConsumer extends AsyncByteConsumer<Boolean>{
    final FirmwareDownloader downloader;

    FirmwareContentConsumer(FirmwareDownloader downloader, FileOutputStream fileOutputStream, long fileWriteLen) {
        super();
        this.downloader = downloader;
        // Both counters start at the bytes already on disk, so progress includes the resumed
        // prefix.
        writtenLength = fileWriteLen;
        totalLength = fileWriteLen;
        writeChannel = fileOutputStream.getChannel();
        try {
            writeChannel.position(fileWriteLen);
            DownloadLog.logger.info("writeChannel position is {}.", writeChannel.position());
        } catch (IOException e) {
            DownloadLog.logger.info(e.toString(), e);
        }
    }

    private long writtenLength;
    private long totalLength;
    FileChannel writeChannel;

    @Override
    protected void onByteReceived(ByteBuffer buf, IOControl ioctrl) throws IOException {
        DownloadLog.logger.debug("Process chunk of content.");
        if (buf != null){
            // write() consumes the buffer; mark and reset rewind it so the digest sees exactly the
            // bytes just written.
            buf.mark();
            writtenLength += buf.remaining();
            writeChannel.write(buf);
            // Example: 1000 resumed bytes plus 500 received, out of 2000 in total, gives 75.
            if (totalLength > 0) {
                downloader.progress.set((int)(writtenLength * 100L / totalLength));
                DownloadLog.logger.debug("Download progress is {}.", writtenLength * 100L / totalLength);
            }
            buf.reset();
            downloader.digest.update(buf);
        }
    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) throws HttpException, IOException {
        DownloadLog.logger.debug("Response received");
        HttpEntity entity = httpResponse.getEntity();
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // Only 200 and 206 are accepted. Any other status aborts with DownloadResponseException,
        // which makes the downloader delete the partial file. A 200 to a resumed request also
        // aborts, since its body restarts from the first byte.
        if(statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT){
            throw new DownloadResponseException(downloader,
                "Unexpected status code:" + statusCode);
        }else if(statusCode == HttpStatus.SC_OK && writtenLength > 0){
            throw new DownloadResponseException(downloader,
                "Range not honoured, status code:" + statusCode);
        }else{
            if(entity != null && entity.getContentLength() > 0){
                // The total is the resumed length plus this response's body length; without a
                // positive Content-Length it stays unchanged.
                totalLength += entity.getContentLength();
                // 256 MiB upper bound for a firmware image
                if (totalLength > 268435456L) {
                    throw new IOException("Size(" + totalLength + ") of firmware exceeds expectation(" + 268435456L + ")");
                }
                DownloadLog.logger.info("fileTotalLen is {}.", totalLength);
            }
        }
    }

    protected Boolean computeResult(HttpContext httpContext) throws Exception {
        DownloadLog.logger.debug("buildResult received, fileWriteLen is {}, fileTotalLen is {}.", writtenLength, totalLength);
        // A zero-byte total never counts as success.
        if(writtenLength == totalLength && writtenLength > 0){
            return Boolean.TRUE;
        }else if(totalLength == 0 && writtenLength > 0){
            // A fresh download without Content-Length is complete when its body ends.
            downloader.progress.set(100);
            return Boolean.TRUE;
        }else{
            return Boolean.FALSE;
        }
    }

    @Override
    protected Boolean buildResult(HttpContext context) throws Exception {
        return computeResult(context);
    }
}
