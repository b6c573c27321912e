/*
 * Singleton that starts adoption of a device and later sends its initial settings. adopt leads to
 * doPreAdopt, which sends PRE_ADOPT request messages over the shared discovery context. Each
 * request carries one local IP, and the IP on the device's own network goes first. initSetting
 * writes a message on the device's adopt context and then closes that channel.
 */
package com.elranex.eap.net.service;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.system.SystemUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InterfaceAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class EapAdoptServiceImpl {
    private static final EapAdoptServiceImpl instance = new EapAdoptServiceImpl();
    
    /**
     * try times for pre-adopt.
     */
    private static final int PRE_ADOPT_TRY_TIMES = 3;
    
    /**
     * pre-adopt interval, unit in ms.
     */
    private static final int PRE_ADOPT_INTERVAL = 9 * 1000;
    
    private final Logger logger = LoggerFactory.getLogger(EapAdoptServiceImpl.class);
    
    private EapAdoptServiceImpl() {
        
    }
    
    public static EapAdoptServiceImpl getInstance() {
        return instance;
    }
    
    public void adopt(AbstractDevice device) {
        // A null device or one without an id is ignored silently.
        if (device == null || device.getDeviceId() == null) {
            return;
        }
        doPreAdopt(device);
    }
    
    public void initSetting(String mac, EapMessage message) {
        if (mac == null || message == null) {
            return;
        }
        final ChannelHandlerContext ctx = ApContextHolder.getAdoptContext(mac);
        if (ctx == null) {
            logger.warn("Adopt ctx is null.");
            return;
        }
        ChannelFuture future = ctx.writeAndFlush(message);
        // The listener runs whether the write succeeded or failed, so the adopt channel is closed
        // in both cases.
        future.addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> arg0) throws Exception {
                logger.debug("Close adopt channel after setting init for mac :" + mac);
                ctx.close();
            }
        });
    }
    
    private void doPreAdopt(AbstractDevice device) {
        List<String> ipList = SystemUtil.getAllLocalIps();
        List<InterfaceAddress> allInterfaceAddress = SystemUtil.getAllInterfaceAddress();
        // When a local address matches the device's IP, it is moved to the front. Removing it
        // first avoids a duplicate; for example, [A, B, C] with B matching becomes [B, A, C].
        String localIp = DeviceCache.findLocalIp(device.getIp(), allInterfaceAddress);
        if (localIp != null) {
            ipList.remove(localIp);
            ipList.add(0, localIp);
        }
        // This can only be empty when no local address was matched.
        if (CollectionUtils.isEmpty(ipList)) {
            return;
        }
        for (String ip : ipList) {
            logger.debug("Local ip to send pre adopt request: " + ip);
            EapMessage msg = initEapPreAdoptRequestMsg(device, ip);
            ChannelHandlerContext discoverCtx = ApContextHolder.getDiscoverCtx();
            // With no discovery context nothing is sent for this IP, but the loop still moves to
            // the next one.
            if (discoverCtx != null) {
                discoverCtx.writeAndFlush(msg);
                // A device without L3 support gets only the first request written, which goes to
                // the matched address when there is one. L3 devices get one request per local IP,
                // 20 ms apart.
                if (!device.isL3Supported()) {
                    break;
                }
            }
            try {
                TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged; the loop carries on with the next IP.
                logger.warn("Fail to send pre adopt info for mac : " + device.getDeviceId());
            }
        }
    }
    
    private boolean isPreAdoptionFinished(String mac) {
        return ApContextHolder.isPreAdoptionFinished(mac);
    }
    
    private EapMessage initEapPreAdoptRequestMsg(AbstractDevice device, String localIp) {
        EapMessage msg = new EapMessage();
        EapHeader header = new EapHeader();
        PreAdoptRequestBody body = new PreAdoptRequestBody();
        
        header.setVersion(TransportConfig.EAP_PROTO_VERSION);
        header.setType(EapMessageType.PRE_ADOPT_REQEUST.getIntValue());
        // The device id appears in both header and body; the body's IP tells the device which
        // local address the request came from.
        header.setMac(device.getDeviceId());
        
        body.setMac(device.getDeviceId());
        body.setIp(localIp);
        
        msg.setHeader(header);
        msg.setBody(body);
        
        return msg;
    }
}
