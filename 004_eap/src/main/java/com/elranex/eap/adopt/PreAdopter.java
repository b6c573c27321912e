/*
 * Singleton that broadcasts pre-adopt requests for a device and separately writes adopt messages
 * to a device's inbound channel. preAdopt checks the device and its id, then sendPreAdoptRequests
 * reorders the local IPs and writes one request per IP on the shared broadcast context. Each
 * request carries the device MAC and one local IP. sendToChannel writes to the inbound channel and
 * closes it when the write completes.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.util.network.NetworkUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * pre adopt handler.to send pre aop requst.
 */
public class PreAdopter {
    /**
     * Package-visible so that AdoptCloseListener can log through it.
     */
    final Logger log = LoggerFactory.getLogger(PreAdopter.class);
    private static final PreAdopter INSTANCE = new PreAdopter();

    private static final int PRE_ADOPT_RETRY_COUNT = 3;

    private static final int PRE_ADOPT_PORT = 9000;

    private PreAdopter() {

    }

    public static PreAdopter getInstance() {

        return INSTANCE;
    }
    /**
     * send pre adopt request.
     */
    public void preAdopt(AbstractDevice device) {
        if (device == null || device.getDeviceId() == null) {
            return;
        }
        sendPreAdoptRequests(device);
    }

    public void sendToChannel(String mac, EapMessage msg) {
        if (mac == null || msg == null) {
            return;
        }
        ChannelHandlerContext ctx = SessionRegistry.getInChannel(mac);
        if (ctx == null) {
            log.warn("Adopt ctx is null.");
            return;
        }
        // AdoptCloseListener closes ctx when this write completes, whether the write succeeded or
        // failed.
        ctx.writeAndFlush(msg).addListener(new AdoptCloseListener(this, mac, ctx));
    }

    private void sendPreAdoptRequests(AbstractDevice device) {
        //serial broadcast message to eap.
        List<String> bondIps = NetworkUtil.getLocalIps();
        List addressInfos = NetworkUtil.getAddressInfos();
        String apNet = device.getIp();
        String localIpToSend =  DeviceCache.findLocalIp(apNet, addressInfos);
        if (localIpToSend != null) {
            bondIps.remove(localIpToSend);
            bondIps.add(0, localIpToSend);
        }
        // Checked after the reordering, so a found local IP on its own is enough to keep the list
        // non-empty.
        if (CollectionUtils.isEmpty(bondIps)) {
            return;
        }
        for (String localIp : bondIps) {
            log.debug("Local ip to send pre adopt request: {}", localIp);
            //build pre adopt request
            EapMessage msg = buildPreAdoptMessage(device, localIp);
            ChannelHandlerContext ctx = SessionRegistry.getBroadcastContext();
            if (ctx != null) {
                ctx.writeAndFlush(msg);
                // A device without L3 support gets only the first request, which uses the
                // preferred IP. An L3-capable device gets one request per local IP. With no
                // broadcast context nothing is written and the loop moves on to the next IP.
                if (!device.isL3Supported()) {
                    break;
                }
            }
            try {
                // Spaces the broadcasts 20 ms apart. An interrupt is only logged, and the loop
                // continues.
                TimeUnit.MILLISECONDS.sleep(20L);
            } catch (InterruptedException ex) {
                log.warn("Fail to send pre adopt info for mac : " + device.getDeviceId());
            }
        }
    }

    private boolean hasChannel(String mac) {
        return SessionRegistry.isPendingFlag(mac);
    }


    private EapMessage buildPreAdoptMessage(AbstractDevice device, String localIp) {
        EapMessage msg = new EapMessage();
        EapHeader hdr = new EapHeader();
        PreAdoptRequestBody body = new PreAdoptRequestBody();
        hdr.setVersion(NettyConfig.protoVersion);
        hdr.setType(EapMessageType.PRE_ADOPT_REQEUST.getIntValue());
        hdr.setMac(device.getDeviceId());
        body.setMac(device.getDeviceId());
        body.setIp(localIp);
        msg.setHeader(hdr);
        msg.setBody(body);
        return msg;
    }

}
