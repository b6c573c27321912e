/*
 * Implements a sequence-numbered chunking protocol for the EC_SCM service type. handle checks the
 * version and type, then processRequest passes decoded request bytes to ResponseCache and pulls
 * back pending response bytes. It splits those bytes into chunks of at most 23552 bytes in the
 * service's PfpCache, drops chunks the client has acknowledged, and returns the next batch as
 * Base64. serviceCaches is read and changed only under the instance monitor, by processRequest,
 * stop and a background thread that evicts idle services. start launches that thread and stop ends
 * it and empties every cache.
 */
package com.elranex.eap.monitor.cloud.cloudkey;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.elranex.eap.monitor.cloud.cloudkey.handler.CacheException;
import com.elranex.eap.monitor.cloud.cloudkey.handler.ResponseCache;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packet fragmenting (PF) protocol implementation.
 */
public class PfpService {
  /**
   * Package-visible so PfpResponse can log through the same logger.
   */
  static final Logger LOGGER = LoggerFactory.getLogger(PfpService.class);

  public static final String CHARSET_UTF8 = "UTF-8";

  // All keywords for communication
  public static final String PROTOCOL_NAME = "pfp";
  public static final String VERSION_1_0 = "1.0";
  public static final String KEY_REQUEST = "request";
  public static final String KEY_TYPE = "type";
  public static final String KEY_SERVICE_ID = "serviceId";
  public static final String KEY_METHOD = "method";
  public static final String KEY_RAW_DATA = "raw_data";
  public static final String KEY_SN = "sn";
  public static final String KEY_RESPONSE = "response";
  public static final String KEY_ERROR_CODE = "error_code";

  // All methods for communication
  public static final String METHOD_TRANSFER = "transfer";
  public static final String METHOD_CLEAN_CACHE = "cleanCache";

  /**
   * 23 * 1024 = 23552 bytes. This caps each stored chunk and also the raw bytes returned in one
   * response, before Base64 enlarges them by about a third.
   */
  private static final int MAX_CHUNK_SIZE = 23 * 1024;
  /**
   * Used both as the idle limit for a service entry and as the wait between eviction passes, in
   * seconds.
   */
  private static final long EXPIRE_SECONDS = 60;

  /**
   * Outer key is a ServiceType value and inner key is a serviceId. Only processRequest creates
   * entries, and only under the key "ec_scm".
   */
  private Map<String, Map<String, PfpCache>> serviceCaches = new HashMap<>();

  // thread to clean expired cache periodically
  private Thread cleanThread;

  private PfpService() {}

  /**
   * Eager singleton. The private constructor leaves this as the only instance, so every caller
   * shares one set of caches.
   */
  private static PfpService INSTANCE = new PfpService();

  public static PfpService getInstance() {
    return INSTANCE;
  }

  public synchronized void start() {
    LOGGER.info("Starting PF module.");
    // Starts a new evictor only when none exists or the previous one has ended, so repeated start
    // calls never run two threads.
    if (cleanThread == null || !cleanThread.isAlive()) {
      this.startCleanThread();
    }
    ResponseCache.getInstance().start();
  }

  public synchronized void stop() {
    LOGGER.info("Stopping PF module.");
    this.stopCleanThread();
    ResponseCache.getInstance().stop();
    serviceCaches.clear();
  }

  /**
   * Returns null when "version" is missing or is not "1.0". Otherwise it always returns an object
   * holding protocol, version and a response carrying at least error_code. It is not synchronized
   * itself; shared state is reached only through processRequest.
   */
  public JSONObject handle(JSONObject jsonPacket) {
    int errorCode = ErrorCode.ERROR_SUCCESS.getCode();
    JSONObject jsonResult = null;

    String version;
    try {
      version = jsonPacket.getString("version");
    } catch (JSONException ex) {
      LOGGER.warn(ex.toString(), ex);
      return null;
    }
    JSONObject jsonResponse = new JSONObject();

    switch (version) {
      case VERSION_1_0:
        try {
          jsonResponse.put("protocol", PROTOCOL_NAME);
          jsonResponse.put("version", VERSION_1_0);

          JSONObject jsonReq = jsonPacket.getJSONObject(KEY_REQUEST);
          String type = jsonReq.getString(KEY_TYPE);
          // Any type string other than "ec_scm" maps to UNKNOWN and gives ERROR_UNIDENTIFIED_TYPE.
          // A missing request object or type key throws JSONException, which gives
          // ERROR_PARAMS_NOT_FOUND.
          switch (ServiceType.fromValue(type)) {
            case EC_SCM:
              jsonResult = processRequest(jsonReq);
              break;
            default:
              errorCode = ErrorCode.ERROR_UNIDENTIFIED_TYPE.getCode();
              break;
          }
        } catch (JSONException ex) {
          LOGGER.warn(ex.toString(), ex);
          errorCode = ErrorCode.ERROR_PARAMS_NOT_FOUND.getCode();
        }

        // processRequest never returns null, so this only builds the error reply for the
        // unknown-type and exception paths.
        if (jsonResult == null) {
          jsonResult = new JSONObject();
          jsonResult.put(KEY_ERROR_CODE, errorCode);
        }
        jsonResponse.put(KEY_RESPONSE, jsonResult);
        break;
      default:
        LOGGER.warn("parameter {} is in wrong range.", "version");
        return null;
    }

    return jsonResponse;
  }

  /**
   * Processes one request atomically: caches the request data, retrieves responses from SCMP server and returns the next
   * cached responses. The time stamp of the service's cache is updated on every request.
   */
  private synchronized JSONObject processRequest(JSONObject jsonRequest) {
    // response
    JSONObject jsonResponse = new JSONObject();
    // sequence number
    long sn = 0;
    // service id and method of the request
    String serviceId, method;

    try {
      serviceId = jsonRequest.getString(KEY_SERVICE_ID);
      method = jsonRequest.getString(KEY_METHOD);
      // sn is optional at this point, but the transfer branch later rejects any request whose sn
      // stayed at 0 or below.
      if (jsonRequest.has(KEY_SN)) {
        sn = jsonRequest.getInt(KEY_SN);

        // sn 1 marks a new service: clean its old caches
        if (sn == 1) {
          LOGGER.debug("Clean service({})'s PCM cache when new service comes.", serviceId);
          // Both the ResponseCache data and the local chunk list are dropped, so a restarted
          // exchange never receives leftovers. A fresh PfpCache is created further down.
          ResponseCache.getInstance().clearCache(serviceId);
          this.clearCache(ServiceType.EC_SCM.getValue(), serviceId);
        }
      }
    } catch (JSONException ex) {
      LOGGER.warn("Parameter is not found.");
      jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_PARAMS_NOT_FOUND.getCode());
      if (sn > 0) {
        jsonResponse.put(KEY_SN, sn);
      }
      return jsonResponse;
    }

    // isBlank rejects empty and whitespace-only ids before any cache entry is created for them.
    if (StringUtils.isBlank(serviceId)) {
      LOGGER.warn("'{}' has invalid parameter value({}).", KEY_SERVICE_ID, serviceId);
      jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_INVALID_PARAMS.getCode());
      return jsonResponse;
    }

    // Maps are created on first use, so the first request for a service id builds its entry here.
    Map<String, PfpCache> cache = serviceCaches.get(ServiceType.EC_SCM.getValue());
    if (cache == null) {
      cache = new HashMap<>();
      serviceCaches.put(ServiceType.EC_SCM.getValue(), cache);
    }
    PfpCache cachedData = cache.get(serviceId);
    if (cachedData == null) {
      cachedData = new PfpCache(ServiceType.EC_SCM.getValue(), serviceId);
      cache.put(serviceId, cachedData);
    }
    // always update the last update time
    cachedData.setLastUpdateTime(System.currentTimeMillis() / 1000);

    // The timestamp above is refreshed before the method is checked, so even rejected requests
    // keep a service from being evicted.
    if (method.equals(METHOD_TRANSFER)) {
      // sn must be positive
      if (sn <= 0) {
        LOGGER.warn("'Value({}) of 'method' is in wrong range.", sn);
        jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_PARAMS_WRONG_RANGE.getCode());
        return jsonResponse;
      }
      jsonResponse.put(KEY_SN, sn);
      // This must come before cacheResponse, which tags new chunks with this sn. That way
      // removeSentResponses in the same call, which removes only chunks with a smaller sn, cannot
      // drop them.
      cachedData.setSn(sn);

      byte[] dataByte = null;
      try {
        // A missing raw_data key gives ERROR_PARAMS_NOT_FOUND. A blank value leaves dataByte null,
        // so nothing is forwarded, but the call still returns any pending response chunks.
        String encodedData = jsonRequest.getString(KEY_RAW_DATA);
        if (!StringUtils.isBlank(encodedData)) {
          byte[] encodedDataByte = encodedData.getBytes(CHARSET_UTF8);
          // Malformed Base64 throws IllegalArgumentException.
          dataByte = Base64.getDecoder().decode(encodedDataByte);
        }
      } catch (UnsupportedEncodingException ex) {
        LOGGER.error(ex.toString(), ex);
        jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_GENERIC.getCode());
        return jsonResponse;
      } catch (JSONException ex) {
        LOGGER.warn(ex.toString(), ex);
        jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_PARAMS_NOT_FOUND.getCode());
        return jsonResponse;
      } catch (IllegalArgumentException ex) {
        LOGGER.warn(ex.toString(), ex);
        jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_INVALID_PACKET_FORMAT.getCode());
        return jsonResponse;
      }

      // cache these responses
      try {
        if (dataByte != null) {
          ResponseCache.getInstance().cacheResponse(serviceId, dataByte);
        }
      } catch (CacheException ex) {
        LOGGER.warn(ex.toString(), ex);
        jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_INVALID_PACKET_FORMAT.getCode());
        return jsonResponse;
      }

      LOGGER.debug("Print cache before getting cached responses from SCMP server.");
      printCache();

      // all successfully!
      jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_SUCCESS.getCode());
      // Returns null when ResponseCache holds nothing for this service. Anything returned is
      // appended to the chunk list under the current sn.
      byte[] responseBuffer = ResponseCache.getInstance().getCachedResponse(serviceId);
      if (responseBuffer != null) {
        try {
          LOGGER.debug("SCMP's current responseBuffer is {}.", new String(responseBuffer, CHARSET_UTF8));
        } catch (UnsupportedEncodingException ex) {
          LOGGER.error(ex.toString(), ex);
        }
        this.cacheResponse(ServiceType.EC_SCM.getValue(), serviceId, responseBuffer);
      }

      LOGGER.debug("Print cache after getting cached responses from SCMP server.");
      printCache();

      // A larger sn acknowledges earlier batches. For example, sn 1 returns chunk A and marks it
      // sent. The next request with sn 2 removes A here before the next batch is built, while a
      // repeated sn 1 leaves A in place.
      this.removeSentResponses(ServiceType.EC_SCM.getValue(), serviceId, sn);
      LOGGER.debug("Print cache after clean old cached responses.");
      printCache();

      // Builds the next batch from the front of the list, after acknowledged chunks are gone.
      responseBuffer = this.getCachedResponse(ServiceType.EC_SCM.getValue(), serviceId, sn);
      if (responseBuffer != null) {
        jsonResponse.put(KEY_RAW_DATA, Base64.getEncoder().encodeToString(responseBuffer));
      } else {
        // An empty string tells the client nothing is pending, while error_code still reports
        // success.
        jsonResponse.put(KEY_RAW_DATA, "");
      }

      LOGGER.debug("Print cache after get cached responses.");
      printCache();
    } else if (method.equals(METHOD_CLEAN_CACHE)) {
      // clean cache for this user
      LOGGER.debug("Clean user({})'s PCM cache.", serviceId);
      // Clears the same two caches as the sn 1 path. The entry is rebuilt by the next request for
      // this id.
      ResponseCache.getInstance().clearCache(serviceId);
      this.clearCache(ServiceType.EC_SCM.getValue(), serviceId);
      jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_SUCCESS.getCode());
    } else {
      LOGGER.warn("'Value({}) of 'method' is not expected.", method);
      jsonResponse.put(KEY_ERROR_CODE, ErrorCode.ERROR_METHOD_NOT_FOUND.getCode());
    }

    return jsonResponse;
  }

  /**
   * Appends responseBuffer to the service's list as chunks tagged with the cache's current sn. For
   * 50000 bytes the loop makes chunks of 23552, 23552 and 2896 bytes. If the service entry or its
   * type map is absent, it logs and stores nothing.
   */
  private void cacheResponse(String type, String serviceId, byte[] responseBuffer) {
    // data cache of specified service
    Map<String, PfpCache> serviceCache = serviceCaches.get(type);
    if (serviceCache == null) {
      LOGGER.info("'{}' cache is not initialized.", type);
      return;
    }
    PfpCache serviceData = serviceCache.get(serviceId);
    if (serviceData == null) {
      LOGGER.info("'{}' cache is already cleared before, so caching operation is ignored.", type);
      return;
    }

    List<PfpResponse> cache = serviceData.getResponses();
    long sn = serviceData.getSn();

    int cachedLen = 0, len, chunkLen;
    len = responseBuffer.length;
    while (len > 0) {
      // decide next chunk length
      chunkLen = (len > MAX_CHUNK_SIZE) ? MAX_CHUNK_SIZE : len;
      // get next chunk to send
      byte[] chunk = Arrays.copyOfRange(responseBuffer, cachedLen * MAX_CHUNK_SIZE, chunkLen + cachedLen * MAX_CHUNK_SIZE);
      len -= chunkLen;
      ++cachedLen;

      PfpResponse cacheData = new PfpResponse();
      cacheData.setSn(sn);
      cacheData.setData(chunk);
      cacheData.setSent(false);
      cache.add(cacheData);
    }
  }

  /**
   * Get several continuous cached responses whose total bytes are at most 23KB and mark them as sent.
   */
  private byte[] getCachedResponse(String type, String serviceId, long sn) {
    // data cache of specified service
    Map<String, PfpCache> serviceCache = serviceCaches.get(type);
    if (serviceCache == null) {
      return null;
    }
    PfpCache serviceData = serviceCache.get(serviceId);
    if (serviceData == null) {
      return null;
    }
    List<PfpResponse> cache = serviceData.getResponses();

    // how many bytes should be returned
    int cachedLen = 0;
    // Sums the longest prefix of chunks that fits in MAX_CHUNK_SIZE and stops at the first chunk
    // that would overflow, without skipping ahead. For chunks of 10000, 10000 and 5000 bytes the
    // sum is 20000, because adding the 5000 would reach 25000.
    for (PfpResponse cacheData : cache) {
      if (cachedLen + cacheData.getData().length > MAX_CHUNK_SIZE) {
        break;
      }
      cachedLen += cacheData.getData().length;
    }
    // Zero only for an empty list, since no single chunk exceeds MAX_CHUNK_SIZE.
    if (cachedLen == 0) {
      return null;
    }

    int current = 0;
    ByteBuffer buffer = ByteBuffer.allocate(cachedLen);
    // Copies the same prefix and marks each chunk sent. Chunks already sent but not yet removed
    // are included again, so repeating an sn returns the same bytes.
    for (PfpResponse cacheData : cache) {
      if (current + cacheData.getData().length > cachedLen) {
        break;
      } else {
        buffer.put(cacheData.getData());
        current += cacheData.getData().length;
        cacheData.setSent(true);
      }
    }

    return buffer.array();
  }

  /**
   * Removes the leading run of chunks that are marked sent and carry an sn below the current
   * request's, stopping at the first chunk that fails either test.
   */
  private void removeSentResponses(String type, String serviceId, long sn) {
    Map<String, PfpCache> cache = serviceCaches.get(type);
    if (cache == null) {
      return;
    }
    PfpCache serviceData = cache.get(serviceId);
    if (serviceData == null) {
      return;
    }
    Iterator<PfpResponse> it = serviceData.getResponses().iterator();
    while (it.hasNext()) {
      PfpResponse response = it.next();
      // A chunk with this sn or a later one was added by the current request, so it cannot have
      // been acknowledged yet.
      if (response.getSn() >= sn) {
        break;
      }
      if (response.isSent()) {
        it.remove();
      } else {
        // stop at the first response not sent yet
        break;
      }
    }
  }

  private void clearCache(String type, String serviceId) {
    Map<String, PfpCache> cache = serviceCaches.get(type);
    if (cache == null) {
      return;
    }

    PfpCache serviceData = cache.get(serviceId);
    if (serviceData == null) {
      return;
    }

    // Only the service entry is removed and the per-type map stays. A request with the same id
    // afterwards starts with an empty list and sn 0.
    cache.remove(serviceId);
  }

  private void startCleanThread() {
    // Evictor loop: each pass removes idle service entries, then waits, and it exits once the
    // thread's interrupt flag is set.
    cleanThread = new Thread(() -> {
      LOGGER.debug("Clean expired cache thread is started.");
      while (!Thread.currentThread().isInterrupted()) {
        // The monitor is held for the whole scan, so processRequest cannot change the maps while
        // the iterators remove entries.
        synchronized (PfpService.this) {
          // data cache for all types
          Iterator<Map.Entry<String, Map<String, PfpCache>>> itType = serviceCaches.entrySet().iterator();
          while (itType.hasNext()) {
            Map.Entry<String, Map<String, PfpCache>> entryType = itType.next();
            String type = entryType.getKey();
            Map<String, PfpCache> cache = entryType.getValue();
            if (cache == null) {
              continue;
            }
            // data cache of specified type
            Iterator<Map.Entry<String, PfpCache>> itService = cache.entrySet().iterator();
            while (itService.hasNext()) {
              Map.Entry<String, PfpCache> entryService = itService.next();
              PfpCache serviceData = entryService.getValue();

              // The idle test uses >, so an entry exactly 60 seconds old survives. An entry last
              // updated at 100 s is kept by a pass at 150 s and removed by a pass at 210 s.
              long currUpTime = System.currentTimeMillis() / 1000;
              // Also drops entries whose timestamp is after now, which covers a clock moved
              // backwards.
              if (serviceData == null || (currUpTime - serviceData.getLastUpdateTime() > EXPIRE_SECONDS)
                  || (currUpTime < serviceData.getLastUpdateTime())) {
                itService.remove();
                // For EC_SCM the matching ResponseCache data is cleared too, so the two caches
                // stay in step. Other types are only logged.
                switch (ServiceType.fromValue(type)) {
                  case EC_SCM:
                    ResponseCache.getInstance().clearCache(entryService.getKey());
                    break;
                  default:
                    LOGGER.warn("Unknown type({}).", type);
                    break;
                }
              }
            }
          }
          LOGGER.debug("Clean expired cache periodically.");
          printCache();
          try {
            // wait releases the monitor so requests can run between passes. No notify is issued
            // here, so each pass waits the full 60 seconds unless the thread is interrupted.
            PfpService.this.wait(EXPIRE_SECONDS * 1000);
          } catch (InterruptedException ex) {
            LOGGER.info("cleanExpiredCacheThread is interrupted.");
            // Restores the flag that wait cleared, so the loop condition ends the thread.
            Thread.currentThread().interrupt();
          }
        }
      }
    });
    cleanThread.start();
  }

  private void stopCleanThread() {
    if (cleanThread != null && cleanThread.isInterrupted() == false) {
      cleanThread.interrupt();
      while (cleanThread.isAlive() == true) {
        try {
          // wait is used rather than sleep because stop holds the monitor, and the interrupted
          // evictor must reacquire it to leave its own wait. Releasing it here lets that thread
          // finish.
          this.wait(50);
        } catch (InterruptedException ex) {
          // An interrupt of the stopping thread is only logged, and the loop keeps waiting until
          // the evictor has ended.
          LOGGER.info(ex.toString(), ex);
        }
      }
    }
    LOGGER.info("Clean expired cache thread is destroyed.");
  }

  /**
   * print all data in pfp cache
   */
  private void printCache() {
    // At debug level this logs every type map, with each chunk decoded as UTF-8 through
    // PfpResponse.toString.
    LOGGER.debug("#################Begin to print 'pfpResCache'########################");
    LOGGER.debug(serviceCaches.toString());
    LOGGER.debug("#################End to print 'pfpResCache'########################\r\n");
  }
}
