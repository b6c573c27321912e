/*
 * Datagram pipeline setup for the pre-adopt client; it installs no handlers, so outbound
 * DatagramPackets are written unchanged.
 */
package com.elranex.eap.net.server.discovery.client;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.DatagramChannel;

public class EapPreAdoptClientInitializer extends ChannelInitializer<DatagramChannel> {

  @Override
  protected void initChannel(DatagramChannel ch) throws Exception {

  }
}
