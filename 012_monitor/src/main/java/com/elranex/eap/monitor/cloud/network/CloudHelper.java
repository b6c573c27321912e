/*
 * Collects static helpers for the cloud-facing network layer: JSON serialization into Netty
 * buffers and HTTP responses, RC4 and reversible string encryption, mapping of cloud error codes
 * to local ResErrorCode values, session-to-account lookup, and private-data storage through the
 * external private-data host command. The three private-data operations share two locks. fileLock
 * serializes the check-and-create of a uniquely named temp file under /tmp/, and processLock lets
 * only one private-data command run at a time. Write and read exchange data with the command
 * through that temp file and delete it afterwards. Each private-data operation refuses to run on a
 * software controller.
 */
package com.elranex.eap.monitor.cloud.network;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.exception.EapJsonException;
import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.ReversibleStringCipher;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.crypto.ByteStringCodec;
import com.elranex.eap.util.crypto.Rc4Streams;
import com.elranex.eap.util.state.HostUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloudHelper.class);
    /**
     * Held around starting the host command and waiting for it, so private-data write, read and
     * clear commands started from this class never overlap.
     */
    private static final Object processLock = new Object();
    /**
     * Held while choosing and creating a temp file name, so the existence check and createNewFile
     * act as one step for callers in this class.
     */
    private static final Object fileLock = new Object();

    /**
     * A null mapper or a serialization failure surfaces as EapJsonException, which
     * buildHttpResponse lets propagate. Unpooled.wrappedBuffer wraps the serialized array as the
     * buffer's content.
     */
    public static ByteBuf toByteBuf(ObjectMapper objectMapper, Object object) {
        if (objectMapper == null) throw new EapJsonException("ObjectMapper is null.");
        try {
            return Unpooled.wrappedBuffer(objectMapper.writeValueAsBytes(object));
        } catch (JsonProcessingException e) {
            LOGGER.warn("Error during converting bean to bytes.");
            throw new EapJsonException(e.getMessage(), e);
        }
    }

    /**
     * Returns null for null input or on an I/O error. Otherwise the UTF-8 bytes pass through the
     * RC4 output wrapper into memory, and the resulting bytes are turned into a string by
     * ByteStringCodec, the inverse of what decryptRc4 expects.
     */
    public static String encryptRc4(String plainText) {
        if (plainText == null) return null;
        byte[] bytes = plainText.getBytes(Charset.forName("UTF-8"));
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            Rc4Streams.wrapOutput(outputStream).write(bytes);
            return ByteStringCodec.encode(outputStream.toByteArray());
        } catch (IOException ignored) {
            LOGGER.warn("I/O error when encrypting RC4.");
            return null;
        }
    }

    /**
     * Reverses encryptRc4: ByteStringCodec decodes the text to bytes, the RC4 input wrapper
     * decrypts them, and the UTF-8 reader rebuilds the string. Returns null for null input, for
     * text the codec returns null for, or on an I/O error.
     */
    public static String decryptRc4(String encryptedText) {
        if (encryptedText == null) return null;
        byte[] bytes = ByteStringCodec.decode(encryptedText);
        if (bytes == null) return null;
        // Read size only; text of any length is gathered by the loop below in 32-char chunks.
        int bufSize = 32;
        char[] chars = new char[bufSize];
        try (
                InputStreamReader reader = new InputStreamReader(
                        Rc4Streams.wrapInput(new ByteArrayInputStream(bytes)),
                        java.nio.charset.Charset.forName("UTF-8"));
        ) {
            StringBuilder decrypted = new StringBuilder();
            for (int i = reader.read(chars); i != -1; i = reader.read(chars))
                decrypted.append(chars, 0, i);
            return decrypted.toString();
        } catch (IOException e) {
            LOGGER.warn("I/O error when decrypting RC4");
            return null;
        }
    }

    /**
     * Pure delegation to ReversibleStringCipher; decodeSecret calls the matching decrypt.
     */
    public static String encodeSecret(String plainText) {
        return ReversibleStringCipher.encrypt(plainText);
    }

    public static String decodeSecret(String cipherText) {
        return ReversibleStringCipher.decrypt(cipherText);
    }

    /**
     * Writes the message to a fresh temp file, runs "private-data write <path>" and deletes the
     * file. Success only when the command exits with 0; every other outcome becomes an
     * INVALID_FUNCTION response naming the failed step.
     */
    public static OperationResponse writePrivateData(String message) {
        if (CommonUtils.isSoftwareController()) return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Not supported operation.", null);
        if (StringUtil.isEmpty(message)) return CommonResponses.EMPTY_INPUT;
        // Limit is 1024 * 1024 = 1048576 bytes, measured in the platform default charset, so a
        // message over 1048576 bytes is rejected before any file is made.
        if (message.getBytes().length > 1024 * 1024)
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Max supported size is 1MB.", null);
        String dirName = "/tmp/";
        String baseFileName = "private_data_";
        String fileName = dirName + baseFileName + UUID.randomUUID().toString();
        File f = new File(fileName);
        // Up to five fresh names are tried while the current name already exists; if the last one
        // still exists, createNewFile returns false and the call ends with "Cannot create temp
        // file."
        int retry = 1, maxRetry = 5;
        try {
            synchronized (fileLock) {
                while (f.exists() && retry <= maxRetry) {
                    retry++;
                    fileName = dirName + baseFileName + UUID.randomUUID().toString();
                    f = new File(fileName);
                }
                if (!f.createNewFile()) {
                    return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Cannot create temp file.", null);
                }
            }
            // The file is fully written and closed before the command starts, so the command sees
            // the complete message.
            FileWriter fileWriter = new FileWriter(f);
            fileWriter.write(message);
            fileWriter.close();

            Process process;
            synchronized (processLock) {
                process = HostUtil.runCommand(String.format("private-data write %s", fileName));
                // Waiting inside the lock keeps the next private-data command from starting before
                // this one has exited; exitValue below is only valid after the exit.
                process.waitFor();
            }
            if (process.exitValue() == 0) {
                if (!f.delete()) {
                    LOGGER.warn("Delete temp file: {} failed.", f.getAbsolutePath());
                }
                return CommonResponses.SUCCESS;
            } else {
                // On a failed command the response text also reports whether the temp file could
                // be removed.
                if (!f.delete()) {
                    return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Write data and delete temp file failed.", null);
                } else {
                    return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Write data failed.", null);
                }
            }
        } catch (IOException e) {
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "I/O failed.", null);
        } catch (InterruptedException e) {
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Current thread interrupted.", null);
        }
    }

    /**
     * Creates an empty temp file, runs "private-data read <path>", then returns the file's
     * contents as the SUCCESS message and deletes the file. A non-zero exit gives an
     * INVALID_FUNCTION response, with the text noting whether deletion also failed.
     */
    public static OperationResponse readPrivateData() {
        if (CommonUtils.isSoftwareController()) return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Not supported operation.", null);
        String dirName = "/tmp/";
        String baseFileName = "private_data_";
        String fileName = dirName + baseFileName + UUID.randomUUID().toString();
        File f = new File(fileName);
        int retry = 1, maxRetry = 5;
        try {
            synchronized (fileLock) {
                while (f.exists() && retry <= maxRetry) {
                    retry++;
                    fileName = dirName + baseFileName + UUID.randomUUID().toString();
                    f = new File(fileName);
                }
                if (!f.createNewFile()) {
                    return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Cannot create temp file.", null);
                }
            }
            Process process;
            synchronized (processLock) {
                process = HostUtil.runCommand(String.format("private-data read %s", fileName));
                process.waitFor();
            }
            if (process.exitValue() == 0) {
                String message = "";
                // A zero exit with the file gone is still a success and returns the empty string,
                // with nothing to delete.
                if (!f.exists()) {
                    return new OperationResponse(ResErrorCode.SUCCESS, message);
                }
                FileReader fileReader = new FileReader(f);
                int bufSize = 64;
                StringBuilder stringBuilder = new StringBuilder();
                char[] readBuf = new char[bufSize];
                // Gathers the file in 64-char chunks until read returns -1, so file size is not
                // limited by the buffer.
                for (int i = fileReader.read(readBuf); i != -1; i = fileReader.read(readBuf)) {
                    stringBuilder.append(readBuf, 0, i);
                }
                fileReader.close();
                message = stringBuilder.toString();
                if (!f.delete()) {
                    LOGGER.warn("Delete temp file: {} failed.", f.getAbsolutePath());
                }
                return new OperationResponse(ResErrorCode.SUCCESS, message);
            } else {
                if (!f.delete()) {
                    return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Read data and delete temp file failed.", null);
                } else {
                    return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Read data failed.", null);
                }
            }
        } catch (IOException e) {
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "I/O failed.", null);
        } catch (InterruptedException e) {
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Current thread interrupted.", null);
        }
    }

    /**
     * Runs "private-data clear" with no temp file. SUCCESS only if the process has ended with exit
     * code 0; a non-zero exit falls through to the "Clear data failed." response.
     */
    public static OperationResponse clearPrivateData() {
        if (CommonUtils.isSoftwareController()) return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Not supported operation.", null);
        try {
            Process process;
            synchronized (processLock) {
                process = HostUtil.runCommand("private-data clear");
                process.waitFor();
            }
            if (!process.isAlive() && process.exitValue() == 0) {
                return CommonResponses.SUCCESS;
            }
        } catch (IOException e) {
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "I/O failed.", null);
        } catch (InterruptedException e) {
            return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Current thread interrupted.", null);
        }
        return new OperationResponse(ResErrorCode.INVALID_FUNCTION, "Clear data failed.");
    }

    /**
     * Reads cloudUserSessionId from the request JSON and returns the account id that
     * CloudUserLogUtil links to that session. A missing or empty session id logs a warning and
     * yields null.
     */
    public static String resolveCloudUser(JSONObject json) {
        String sessionId = json.optString("cloudUserSessionId");
        if (StringUtil.isEmpty(sessionId)) {
            LOGGER.warn("Failed to find sessionId in cloud access request");
            return null;
        }
        String cloudUserId = CloudUserLogUtil.getAccountIdBySession(sessionId);
        return cloudUserId;
    }

    /**
     * Translates a cloud error code into a local ResErrorCode number. Several cloud codes can
     * share one result, for example -20601 and -20615 both give DB_ERROR, and 0 gives SUCCESS.
     */
    public static int toErrorCode(int cloudErrorCode) {
        switch (cloudErrorCode) {
            case 0:
                return ResErrorCode.SUCCESS.getCode();
            case -20003:
            case -20000:
                return ResErrorCode.UNKNOWN_ERROR.getCode();
            case -20202:
                return ResErrorCode.INVALID_LEN.getCode();
            case -20200:
                return ResErrorCode.ACCOUNT_BE_DISABLE.getCode();
            case -20501:
                return ResErrorCode.INVALID_USERNAME_OR_PASSWORD.getCode();
            case -20506:
                return ResErrorCode.INVALID_PARAM.getCode();
            case -20507:
                return ResErrorCode.MISSING_PARAM.getCode();
            case -20508:
                return ResErrorCode.INCORRECT_PARAM_FORMAT.getCode();
            case -20509:
                return ResErrorCode.OUT_OF_LIMIT_PARAM.getCode();
            case -20572:
                return ResErrorCode.NOT_ALL_NEEDED_PARAM.getCode();
            case -20581:
                return ResErrorCode.HEADER_ERROR.getCode();
            case -20600:
                return ResErrorCode.INTERNAL_ERROR.getCode();
            case -20601:
            case -20615:
                return ResErrorCode.DB_ERROR.getCode();
            case -20617:
                return ResErrorCode.MAX_USER_NUM.getCode();
            case -20618:
                return ResErrorCode.NOT_EXISTED_USERNAME.getCode();
            case -20661:
                return ResErrorCode.USER_SESSION_EXPIRED.getCode();
            case -24702:
                return ResErrorCode.CONNECT_CLOUD_ERROR.getCode();
            case -24703:
                return ResErrorCode.CIPHER_ERROR.getCode();
            case -24705:
                return ResErrorCode.INCOMPLETE_RESPONSE.getCode();
            case -20602:
                return ResErrorCode.ALREADY_EXIST_USERNAME.getCode();
            // Any code not listed, such as -1, is logged and reported as INVALID_FUNCTION.
            default:
                LOGGER.warn("Unexpected cloud error: {}", cloudErrorCode);
                return ResErrorCode.INVALID_FUNCTION.getCode();
        }
    }

    /**
     * Builds an HTTP/1.1 response whose body is the JSON form of the OperationResponse. The status
     * is always 200 OK, so callers must read the outcome from the body, and the transferId comes
     * back in the X-Transfer-Id header.
     */
    public static FullHttpResponse buildHttpResponse(ObjectMapper objectMapper, OperationResponse response, String transferId) {
        FullHttpResponse responseToWrite = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.OK, CloudHelper.toByteBuf(objectMapper, response));
        responseToWrite.headers().set(HttpHeaders.Names.CONTENT_TYPE, "application/json");
        // Content-Length is taken from the serialized body, so it always matches the bytes sent;
        // keep-alive lets the client reuse the connection.
        responseToWrite.headers().set(HttpHeaders.Names.CONTENT_LENGTH, responseToWrite.content().readableBytes());
        responseToWrite.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE);
        responseToWrite.headers().set("X-Transfer-Id", transferId);
        return responseToWrite;
    }


}
