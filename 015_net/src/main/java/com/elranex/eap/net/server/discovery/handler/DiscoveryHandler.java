/*
 * Moves decoded discovery messages off the event loop. Each read stores the channel context in
 * ApContextHolder, then queues a task on a static fixed-size pool that publishes an
 * EVENT_DISCOVERY event for the header mac. The pool and its size, read from
 * "discovery.process.num", are shared by every handler instance. Any exception closes the channel,
 * and only EapNetException is logged.
 */
package com.elranex.eap.net.server.discovery.handler;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.net.exception.EapNetException;
import com.elranex.eap.net.netty.server.DeviceCache;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eap discovery msg handler to handle eap messages received by eap server
 *
 */
public class DiscoveryHandler extends SimpleChannelInboundHandler<EapMessage> {

  private static final Configuration CONF = ConfigurationLoader
      .load("netty.properties");

  /**
   * A missing or non-numeric value makes parseInt throw, which fails class initialization.
   */
  private static final int THREAD_NUM = Integer
      .parseInt(CONF.getProperty("discovery.process.num"));

  /**
   * newFixedThreadPool throws IllegalArgumentException for a size of zero or less.
   */
  private static final ExecutorService POOL = Executors.newFixedThreadPool(THREAD_NUM);

  private static final Logger logger = LoggerFactory.getLogger(DiscoveryHandler.class);

  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    if (cause instanceof EapNetException) {
      EapNetException ep = (EapNetException) cause;
      logger.warn("Discovery handler exception caught :", ep);
    }
    ctx.close();
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, EapMessage msg) throws Exception {
    if (msg == null) {
      logger.error("Discovery message is null.");
      ctx.close();
      return;
    }
    // The context is stored before the task is queued.
    ApContextHolder.setDiscoverCtx(ctx);
    // The header is not null here because DiscoveryMsgDecoder drops messages without one.
    String deviceId = msg.getHeader().getMac();
    // Publishing runs on the pool so a slow listener does not stall the datagram event loop.
    POOL.execute(new DiscoveryEventPublisher(msg, deviceId));
  }

  /**
   * discovery event publisher
   */
  static class DiscoveryEventPublisher implements Runnable {

    private EapMessage msg;

    private String mac;

    public DiscoveryEventPublisher(EapMessage msg, String deviceId) {
      this.msg = msg;
      mac = deviceId;
    }

    @Override
    public void run() {
      logger.debug( "Publish discovery event for mac: " + mac + ", remote ip: "
          + DeviceCache.getRemoteAddress(mac));

      // The published event carries the message itself, keyed by the device mac.
      NetEventUtil.publish(EventType.EVENT_DISCOVERY, EapMessage.class, msg, mac);
    }
  }
}
