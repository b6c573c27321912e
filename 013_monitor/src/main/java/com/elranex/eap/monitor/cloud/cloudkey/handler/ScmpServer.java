/*
 * Singleton that receives SCMP byte streams from cloud services, splits them into packets,
 * dispatches each request by its method name to a CloudKeyHandler, and queues the encoded
 * responses per service until drainResponses collects them. Requests whose handler reports isAsync
 * false are queued in pendingRequests and run by one background request thread; all others,
 * including unknown methods, are handled inline in receiveData. Every per-service map is guarded
 * by the instance monitor, which the request thread also uses to wait for new work. Queued
 * requests are processed only after start has launched that thread, and start also fetches the
 * repositories and services from the Spring web context.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.domain.account.Role;
import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.monitor.cloud.clouduser.repo.CloudUserRepository;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.monitor.monitor.repo.ClientRepository;
import com.elranex.eap.monitor.monitor.repo.OmadaLogRepository;
import com.elranex.eap.monitor.site.service.impl.SiteService;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * SCMP server handling requests received from the cloud.
 */
public class ScmpServer {
    static final Logger log = LoggerFactory.getLogger(ScmpServer.class);
    /**
     * Equals 32767, the largest payload length the signed 2-byte header field can carry; leftover
     * buffered bytes above this are discarded in receiveData.
     */
    private static final int MAX_BUFFER_SIZE = Short.MAX_VALUE;
    /**
     * Longest time the idle request thread waits before rescanning the queues, unless notifyAll
     * wakes it sooner.
     */
    private static final long WAIT_INTERVAL_MS = 1000;
    // Common JSON keys for different requests
    public static final String ACCOUNT_ID_KEY = "accountId";
    public static final String SESSION_ID_KEY = "sessionId";
    public static final String ADDITIONAL_KEY = "additional";
    /**
     * A packet stays in its list while the request thread handles it and is removed only
     * afterwards.
     */
    private Map<String, List<ScmpPacket>> pendingRequests; // Request queue of different service
    /**
     * Holds the bytes of a partial frame left over from earlier receiveData calls.
     */
    private Map<String, byte[]> receiveBuffers; // Received packet buffer of different service
    private Map<String, List<ScmpPacket>> responseQueues; // Response queue of different service
    private Map<String, ResponseListener> responseListeners; // Response listeners with method-name
                                                             // as key
    private Map<String, CloudKeyHandler> handlers;
    private Thread requestThread;
    /**
     * Starts true. It is set to false when the request thread starts and back to true by
     * stopRequestThread, and the thread checks it after each request.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);
    SiteService siteService;
    ApRepository apRepository;
    ClientRepository clientRepository;
    OmadaLogRepository omadaLogRepository;
    private CloudUserRepository cloudUserRepository;
    CloudKeyService cloudKeyService;
    SystemService systemService;
    AtomicBoolean upgrading = new AtomicBoolean(false); // bit to mark upgrading by administrator
                                                        // from cloud key is already executing.
    AtomicReference<ResErrorCode> upgradeResult = new AtomicReference<>(ResErrorCode.SUCCESS);
    /**
     * Created eagerly with its handlers registered; the repositories and services stay null until
     * start fetches them.
     */
    private static ScmpServer INSTANCE = new ScmpServer();

    private ScmpServer() {
        pendingRequests = new HashMap<>();
        receiveBuffers = new HashMap<>();
        responseQueues = new HashMap<>();
        responseListeners = new HashMap<>();
        // The same UpgradeCloudKeyHandler instance serves upgradeCK requests and is also called
        // through onResponseSent when an upgradeCK response has been drained.
        UpgradeCloudKeyHandler upgradeCkHandler = new UpgradeCloudKeyHandler(this);
        handlers = new HashMap<>();
        handlers.put(CreateProxyChannelHandler.METHOD_NAME, new CreateProxyChannelHandler(this));
        handlers.put("getBriefInfo", new BriefInfoHandler(this));
        handlers.put(DownloadCkFwHandler.METHOD_NAME, new DownloadCkFwHandler(this));
        handlers.put("getCKFwDownloadProgress",
                new FirmwareDownloadProgressHandler(this));
        handlers.put("upgradeCK", upgradeCkHandler);
        handlers.put("getCKUpgradeStatus", new UpgradeStatusHandler(this));
        responseListeners.put("upgradeCK", upgradeCkHandler);
    }

    public static ScmpServer getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        log.info("Starting SCMP Server.");
        // Beans are looked up only while one of the five checked fields is null; cloudKeyService
        // and systemService are fetched in the same block.
        if (this.siteService == null || this.apRepository == null || this.clientRepository == null
                || this.omadaLogRepository == null || this.cloudUserRepository == null) {
            WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
            this.siteService = (SiteService) webApplicationContext.getBean("siteService");
            this.apRepository = (ApRepository) webApplicationContext.getBean("apRepository");
            this.clientRepository =
                    (ClientRepository) webApplicationContext.getBean("clientRepository");
            this.omadaLogRepository =
                    (OmadaLogRepository) webApplicationContext.getBean("omadaLogRepository");
            this.cloudUserRepository =
                    (CloudUserRepository) webApplicationContext.getBean("cloudUserRepository");
            this.cloudKeyService =
                    (CloudKeyService) webApplicationContext.getBean("cloudKeyService");
            this.systemService =
                    (SystemService) webApplicationContext.getBean("systemService");
        }
        // If the request thread is still alive, startRequestThread only logs a warning and keeps
        // the existing thread.
        startRequestThread();
    }

    public synchronized void stop() {
        log.info("Stopping SCMP Server.");
        // Queued requests, partial buffers and undrained responses are discarded, while handlers
        // and listeners stay registered for a later start.
        stopRequestThread();
        this.pendingRequests.clear();
        this.receiveBuffers.clear();
        this.responseQueues.clear();
    }

    /**
     * Gather responses accumulated for a service.
     * 
     * @param serviceName Service name who drain packet
     */
    public synchronized byte[] drainResponses(String serviceName) {
        List<ScmpPacket> packetQueue = this.responseQueues.get(serviceName);
        // null, not an empty array, tells the caller there is nothing to send.
        if (packetQueue == null || packetQueue.size() == 0) {
            return null;
        }

        // Each frame needs its header plus its payload; two queued responses of 10 and 20 payload
        // bytes give 4+10+4+20 = 38 bytes.
        int totalSize = 0;
        for (ScmpPacket packet : packetQueue) {
            totalSize += ScmpPacket.HEADER_SIZE + packet.getLength();
        }

        ByteBuffer buf = ByteBuffer.allocate(totalSize);
        for (ScmpPacket packet : packetQueue) {
            ByteBuffer packetBuf = ByteBuffer.wrap(packet.toBytes());
            buf.put(packetBuf);
            // Notify the listener registered for the response's method once it is drained.
            ResponseListener listener = responseListeners.get(packet.getMethod());
            if (listener != null) {
                listener.onResponseSent();
            }
        }

        // Clearing after copying means each response is handed out only once.
        packetQueue.clear();

        return buf.array();
    }

    /**
     * Remove service completely, remove all pending requests at the same time.
     * 
     * @param serviceName Service name
     */
    public synchronized void removeService(String serviceName) {
        // If the request thread is still handling a request from this service, its response is
        // dropped, because it will no longer find the packet in pendingRequests.
        this.pendingRequests.remove(serviceName);
        this.receiveBuffers.remove(serviceName);
        this.responseQueues.remove(serviceName);
    }

    /**
     * Receive data sent by a service.
     * 
     * @param serviceName Service name
     * @param newData Data received
     * @throws MalformedRequestException
     */
    public synchronized void receiveData(String serviceName, byte[] newData)
            throws MalformedRequestException {
        // Unparsed bytes from earlier calls are placed before the new data, so a frame split
        // across calls is reassembled.
        byte[] bufferedData = receiveBuffers.get(serviceName);
        byte[] totalData = null;
        if (bufferedData == null) {
            totalData = newData;
        } else {
            totalData = new byte[bufferedData.length + newData.length];
            System.arraycopy(bufferedData, 0, totalData, 0, bufferedData.length);
            System.arraycopy(newData, 0, totalData, bufferedData.length, newData.length);
        }

        // Update unwrapped raw data.
        this.receiveBuffers.put(serviceName, totalData);

        // Get pending requests queue and append new requests.
        List<ScmpPacket> packetQueue = this.pendingRequests.get(serviceName);
        if (packetQueue == null) {
            packetQueue = new ArrayList<ScmpPacket>();
            this.pendingRequests.put(serviceName, packetQueue);
        }

        if (totalData.length < ScmpPacket.HEADER_SIZE) { // Also suppose length part contains
                                                         // invalid data, but still waits for next
                                                         // coming data.
            log.debug("Waiting for next request segment.");
            return;
        }

        int offset = 0;
        try {
            // Each pass decodes one frame from offset. Example: 17 buffered bytes holding one
            // 14-byte frame give offset 14, then the 3 bytes left are too few for a header and
            // parsing stops.
            while (true) {
                ScmpPacket packet = new ScmpPacket();
                // decode gets a copy starting at offset and returns the frame size, which moves
                // offset to the next frame.
                offset += packet.decode(Arrays.copyOfRange(totalData, offset, totalData.length),
                        totalData.length - offset);
                String method = getMethodName(packet);
                CloudKeyHandler handler = handlers.get(method);
                // Handlers with isAsync false go to the request thread. Handlers with isAsync
                // true, as well as unknown or unreadable methods, are handled here under the lock,
                // and their responses are queued at once.
                if (handler != null && !handler.isAsync()) {
                    packetQueue.add(packet); // Dispatch to request handle thread.
                } else { // Sync
                    log.debug("It's a quick request, so should be handled immediately.");
                    ScmpPacket responsePacket = handleRequest(packet);
                    if (responsePacket != null) {
                        List<ScmpPacket> responseQueue = this.responseQueues.get(serviceName);
                        if (responseQueue == null) {
                            responseQueue = new ArrayList<ScmpPacket>();
                            this.responseQueues.put(serviceName, responseQueue);
                        }
                        responseQueue.add(responsePacket);
                    }
                }

                if ((totalData.length - offset) < ScmpPacket.HEADER_SIZE) {
                    break;
                }
            }
        } catch (InvalidHeaderException e) {
            // A bad marker means the stream can no longer be split into frames, so the buffer is
            // dropped and the caller is told through MalformedRequestException.
            log.warn(e.toString(), e);
            this.receiveBuffers.remove(serviceName);
            throw new MalformedRequestException();
        } catch (IncompleteDataException e) {
            // An incomplete frame is expected: offset still points at its start, so its bytes are
            // kept for the next call. Example: 20 bytes holding a 14-byte frame followed by a
            // header announcing 10 bytes keep the last 6.
            log.debug(e.toString(), e);
        } finally {
            // When no frame was consumed, receiveBuffers already holds totalData from the put
            // above, so nothing needs trimming.
            if (offset > 0) {
                if ((totalData.length - offset) > 0) {
                    receiveBuffers.put(serviceName,
                            Arrays.copyOfRange(totalData, offset, totalData.length));
                } else {
                    receiveBuffers.remove(serviceName);
                }

                // Notify request handle thread to handle requests quickly.
                notifyAll();
            }

            // If buffering data exceeds limits, avoid OOM.
            if ((totalData.length - offset) > MAX_BUFFER_SIZE) {
                log.warn("Service({})'s request segment buffer overflows(limit:{}).",
                        serviceName, MAX_BUFFER_SIZE);
                receiveBuffers.remove(serviceName);
            }
        }
    }

    private void startRequestThread() {
        if (this.requestThread != null && this.requestThread.isAlive()) {
            log.warn("Failed to restart request handle thread as it has already existed.");
            return;
        }

        // The thread takes the first packet of the first non-empty service list and leaves it in
        // place. It handles the packet outside the lock so receiveData and drainResponses are not
        // held up, then removes the packet and queues the response.
        this.requestThread = new Thread(() -> {
            log.debug("SCMP request handle thread is started.");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ScmpPacket packet = null;
                    String serviceName = null;

                    synchronized (this) {
                        for (Map.Entry<String, List<ScmpPacket>> entry : this.pendingRequests
                                .entrySet()) {
                            Iterator<ScmpPacket> queueIter = entry.getValue().iterator();
                            if (queueIter.hasNext()) {
                                packet = queueIter.next();
                                serviceName = entry.getKey();
                                break;
                            }
                        }

                        // With no work, wait releases the monitor for up to WAIT_INTERVAL_MS or
                        // until receiveData calls notifyAll.
                        if (packet == null) {
                            try {
                                wait(WAIT_INTERVAL_MS);
                            } catch (InterruptedException e) {
                                log.info("handleRequestThread is interrupted.");
                                Thread.currentThread().interrupt();
                            }
                            continue;
                        }
                    }

                    // NOTICE: If current request is blocking, signaling thread termination is only
                    // used as passive method, that means it will NOT work under blocking status.
                    ScmpPacket responsePacket = handleRequest(packet); // Possible thread blocking.
                    // The interrupt is re-raised from the stopped flag, so the loop still ends
                    // after this request even if the interrupt status was cleared while the
                    // request was being handled.
                    if (stopped.get()) {
                        Thread.currentThread().interrupt();
                    }

                    synchronized (this) {
                        List<ScmpPacket> packetQueue = this.pendingRequests.get(serviceName);

                        // Check whether or not current pending request is already cleared.
                        /*
                         * In case: SrvName1:request|continue response-> srvName1's socket is
                         * disconnected -> removeService(srvName1)(i.e., clear)-> new
                         * SrvName1:request|continue response-> response of the first is appended to
                         * responseQueue.
                         */
                        if (packetQueue == null || packetQueue.indexOf(packet) == -1) {
                            log.debug("User request is already cleared before, so response is ignored.");
                            continue;
                        }
                        packetQueue.remove(packet); // Remove only when it's checked to be valid.
                        if (responsePacket != null) {
                            List<ScmpPacket> responseQueue = this.responseQueues.get(serviceName);
                            if (responseQueue == null) {
                                responseQueue = new ArrayList<ScmpPacket>();
                                this.responseQueues.put(serviceName, responseQueue);
                            }
                            responseQueue.add(responsePacket);
                        }
                    }
                } catch (Exception e) {
                    log.error(e.toString(), e);
                }
            }

            log.info("SCMP request handle thread is ended.");
        });
        // stopped is cleared before the thread starts, so the check after each request does not
        // end the new thread.
        this.stopped.set(false);
        this.requestThread.start();
    }

    private void stopRequestThread() {
        if (this.requestThread != null && !this.requestThread.isInterrupted()) {
            this.stopped.set(true);
            this.requestThread.interrupt();
            while (this.requestThread.isAlive()) {
                try {
                    // wait, unlike sleep, releases the monitor held by the synchronized stop,
                    // which lets the request thread enter its synchronized blocks and finish.
                    wait(50);
                } catch (InterruptedException e) {
                    log.info(e.toString(), e);
                }
            }
        }

        log.info("SCMP request handle thread is destroyed.");
    }

    /**
     * Returns null when the payload is not JSON or lacks an integer id or a method string, and no
     * response is queued in that case. Otherwise the response echoes the request id, and an
     * unknown method gets METHOD_NOT_SUPPORTED with no message.
     */
    private ScmpPacket handleRequest(ScmpPacket packet) {
        JSONObject jsonPacket;
        int id;
        String method;

        try {
            jsonPacket = packet.toJsonObject();
            id = jsonPacket.getInt(ScmpPacket.ID_KEY);
            method = jsonPacket.getString(ScmpPacket.METHOD_KEY);

        } catch (UnsupportedEncodingException e) {
            log.warn(e.toString(), e);
            return null;
        } catch (JSONException e) {
            log.warn(e.toString(), e);
            return null;
        }

        // Build response.
        JSONObject responsePacket = new JSONObject();
        responsePacket.put(ScmpPacket.ID_KEY, id);

        CloudKeyHandler handler = this.handlers.get(method);
        if (handler != null) { // handleRequest with different handlers.
            handler.handle(jsonPacket, responsePacket);
        } else { // Once request is not supported, notice cloud directly.
            responsePacket.put(ScmpPacket.ERROR_CODE_KEY, ResErrorCode.METHOD_NOT_SUPPORTED.getCode());
        }

        ScmpPacket response = new ScmpPacket();
        // Used to look up the response listener when responses are drained.
        response.setMethod(method);
        try {
            response.encode(responsePacket);
        } catch (UnsupportedEncodingException e) {
            log.warn(e.toString(), e);
            return null;
        }

        return response;
    }

    /**
     * null for an unreadable packet finds no handler, so receiveData handles the packet inline,
     * where handleRequest returns null for it.
     */
    private String getMethodName(ScmpPacket packet) {
        try {
            return packet.toJsonObject().getString(ScmpPacket.METHOD_KEY);
        } catch (UnsupportedEncodingException e) {
            log.warn(e.toString(), e);
            return null;
        } catch (JSONException e) {
            log.warn(e.toString(), e);
            return null;
        }
    }

    /**
     * It is used to check whether or not current request is sent from administrator.
     */
    boolean isAdminRequest(JSONObject jsonPacket) {
        // A missing params object or accountId counts as not being an administrator.
        String accountId;
        try {
            JSONObject params = jsonPacket.getJSONObject(ScmpPacket.PARAMS_KEY);
            accountId = params.getString(ACCOUNT_ID_KEY);
        } catch (JSONException e) {
            log.error(e.toString(), e);
            return false;
        }
        return isAdministrator(accountId);
    }

    /**
     * @param accountId Account ID.
     * @return If it is an administrator.
     */
    final boolean isAdministrator(String accountId) {
        // The repository is queried by the form of the ID produced by CloudHelper.encodeSecret;
        // only a user whose role name is exactly administrator qualifies, and a missing user or
        // role gives false.
        String accountIdEncrypted = CloudHelper.encodeSecret(accountId);
        CloudUser cloudUser =
                this.cloudUserRepository.findByAccountIdEncrypted(accountIdEncrypted);
        if (cloudUser == null) {
            return false;
        }

        Role role = cloudUser.getRole();
        if (role == null) {
            return false;
        }

        if (role.getName().equals("administrator")) {
            return true;
        }

        return false;
    }

    /**
     * @return Account name of the requesting cloud user, or null if it cannot be resolved.
     */
    String getAccountName(JSONObject jsonPacket) {
        // Resolves the name the same way isAdministrator resolves the user, returning null for
        // missing params, a missing accountId or an unknown account.
        String accountId;
        try {
            JSONObject params = jsonPacket.getJSONObject(ScmpPacket.PARAMS_KEY);
            accountId = params.getString(ACCOUNT_ID_KEY);
        } catch (JSONException e) {
            log.error(e.toString(), e);
            return null;
        }

        String accountIdEncrypted = CloudHelper.encodeSecret(accountId);
        CloudUser cloudUser =
                this.cloudUserRepository.findByAccountIdEncrypted(accountIdEncrypted);
        if (cloudUser == null) {
            return null;
        }

        return cloudUser.getAccountName();
    }

    /**
     * The request carries a method and params but no id field.
     */
    final JSONObject buildUpgradeTimeRequest() {
        JSONObject upgradeTimeRequest = new JSONObject();
        JSONObject params = new JSONObject();
        params.put("upgradeType", 1);
        upgradeTimeRequest.put(ScmpPacket.METHOD_KEY, "getCloudKeyUpgradeTime");
        upgradeTimeRequest.put(ScmpPacket.PARAMS_KEY, params);

        return upgradeTimeRequest;
    }
}
