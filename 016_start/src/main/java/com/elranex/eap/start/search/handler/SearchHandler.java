/*
 * Answers decoded discovery requests of two kinds. A controller request becomes a response naming
 * this controller's search, HTTP and HTTPS ports, which a TcpDiscoveryClient delivers on its own
 * thread. An app request gets an encrypted UDP reply: a fresh AES key and IV, wrapped with the
 * app's RSA public key, encrypt a JSON description of this controller. Before either path runs,
 * initEnv reloads the Spring beans and properties into fields on every message, and the message is
 * dropped if any of them is missing.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.product.ProductInfo;
import com.elranex.eap.network.address.subnet.IpUtil;
import com.elranex.eap.monitor.cloud.util.DeviceIdConverter;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.system.service.ISystemService;
import com.elranex.eap.controller.search.AppControllerSearchRequest;
import com.elranex.eap.controller.search.AppControllerSearchRequestParam;
import com.elranex.eap.controller.search.AppControllerSearchResponse;
import com.elranex.eap.controller.search.AppControllerSearchResponseLoad;
import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.start.search.TcpDiscoveryClient;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.system.SystemUtil;
import com.elranex.eap.util.PlatformUtil;
import com.elranex.eap.util.encoding.Base64Util;
import com.elranex.eap.util.common.JsonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class SearchHandler extends SimpleChannelInboundHandler<Object> {
	private Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Every field from here down is assigned only by initEnv, so each holds a usable value only
	 * after initEnv has returned true for the current message.
	 */
	private WebApplicationContext appContext;
	private ControllerSettingService controllerSettingService;
	private ISystemService systemService;
	private CSSettingRepository csSettingRepository;
	private CSSetting csSetting;
	private ICloudDeviceService cloudDeviceService;
	private Configuration nettyConfig;
	private Configuration jettyConfig;
	private int searchPort;
	private int httpPort;
	private int httpsPort;

	@Override
	protected void messageReceived(ChannelHandlerContext ctx, final Object msg) throws Exception {
		if (null == msg) {
			log.error("Received a null search msg.");
			return;
		}
		try {

			// A failed initEnv means some bean or setting is missing, so the message is dropped
			// without any reply.
			if (!initEnv()) {
				log.warn("Failed initEnv, ignore this search msg");
				return;
			}

			if (msg instanceof ControllerSearchRequest) {
				ControllerSearchRequest request = (ControllerSearchRequest) msg;
				// The remote IP comes from the request body, which SearchRequestDecoder has
				// already matched against the datagram's sender.
				EapControllerDiscoveryResponse eapControllerDiscoveryRequest = new EapControllerDiscoveryResponse();
				eapControllerDiscoveryRequest.setConnectPort(searchPort);
				eapControllerDiscoveryRequest.setRemoteIp(request.getIp());
				eapControllerDiscoveryRequest.setResult(true);
				eapControllerDiscoveryRequest.setType(request.getRequestType());
				eapControllerDiscoveryRequest.setControllerPort(httpPort);
				eapControllerDiscoveryRequest.setControllerPortHttps(httpsPort);
				log.debug("[Generated search response]:" + eapControllerDiscoveryRequest);

				TcpDiscoveryClient tcpDiscoveryClient = new TcpDiscoveryClient(eapControllerDiscoveryRequest);
				// Each request gets its own single-thread executor, so the TCP work runs off the
				// event loop thread. Calling shutdown right after execute still lets the queued
				// task finish, and then the thread ends.
				ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
				executor.execute(tcpDiscoveryClient);
				executor.shutdown();
			} else if (msg instanceof AppControllerSearchRequest) {
				handleAppRequest(ctx, (AppControllerSearchRequest) msg);
			}
		} finally {
			// ReferenceCountUtil.release does nothing for messages that are not ReferenceCounted.
			ReferenceCountUtil.release(msg);
		}
	}

	private void handleAppRequest(ChannelHandlerContext context, AppControllerSearchRequest msg) throws Exception {
		AppControllerSearchResponse response = new AppControllerSearchResponse();

		PublicKey remotePublicKey = null;
		boolean version1Found = false;
		// Only params with version 1 count. If several carry version 1, the key from the last one
		// is used.
		for (AppControllerSearchRequestParam param : msg.getParams()) {
			if (param.getVersion().intValue() != 1) {
				continue;
			}

			version1Found = true;
			remotePublicKey = parsePublicKey(param.getKey());
		}

		// With no version-1 entry, the app gets no reply at all.
		if (!version1Found) {
			log.error("App Discovery version not supported!");
			return;
		}

		// init(128) yields a 16-byte key, which is the length the arraycopy below relies on.
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(128);
		SecretKey skey = keyGenerator.generateKey();
		SecretKeySpec secretKeySpec = new SecretKeySpec(skey.getEncoded(), "AES");

		// 16 bytes is the AES block size, which is what CBC needs for its IV.
		byte[] iv = new byte[16];
		SecureRandom randNum = new SecureRandom();
		randNum.nextBytes(iv);

		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

		// AES key followed by IV, encrypted with the app's RSA public key
		byte[] aesInfo = new byte[16 * 2];
		// Bytes 0 to 15 hold the key and bytes 16 to 31 hold the IV.
		System.arraycopy(secretKeySpec.getEncoded(), 0, aesInfo, 0, 16);
		System.arraycopy(ivParameterSpec.getIV(), 0, aesInfo, 16, 16);

		// OAEP with SHA-1 can encrypt at most k − 42 bytes, where k is the key size in bytes. A
		// 1024-bit key gives 128 − 42 = 86 bytes, so the 32-byte block fits.
		Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsaCipher.init(Cipher.ENCRYPT_MODE, remotePublicKey);
		String encryptedAesInfoBase64 = Base64Util.encode(rsaCipher.doFinal(aesInfo));

		// A null load means the sender is on no local subnet. The reply is then skipped, even
		// though the RSA step has already run.
		AppControllerSearchResponseLoad load = buildAppLoad(msg);
		if (load == null) {
			log.debug("Search response load is null, ignore this discovery.");
			return;
		}

		byte[] bytes = JsonUtils.toJson(load).getBytes(CharsetUtil.UTF_8);

		// Security.addProvider returns -1 and changes nothing when BC is already installed, so
		// repeating this call per message does not stack providers. The call is needed so the "BC"
		// lookup below succeeds.
		Security.addProvider(new BouncyCastleProvider());
		// PKCS7 pads the plaintext up to the next multiple of 16. For example, 100 JSON bytes
		// become 112 bytes of ciphertext, and 112 bytes become 128.
		Cipher bcCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		bcCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

		String encryptedLoadBase64 = Base64Util.encode(bcCipher.doFinal(bytes));

		response.setVersion(1);
		response.setKey(encryptedAesInfoBase64);
		response.setLoad(encryptedLoadBase64);

		// The destination is the sender address that SearchRequestDecoder stored under "sender".
		context.writeAndFlush(new DatagramPacket(toLengthPrefixedBuf(JsonUtils.toJson(response)),
				(InetSocketAddress) msg.getAdditionalProperties().get("sender")));
	}

	/**
	 * Returns false at the first missing piece and leaves the later fields as they were. A missing
	 * or non-numeric port property throws NumberFormatException, which propagates out of
	 * messageReceived.
	 */
	private boolean initEnv() {
		appContext = WebApplicationContextHolder.getWebApplicationContext();
		if (appContext == null) {
			return false;
		}

		controllerSettingService = (ControllerSettingService) appContext.getBean("controllerSettingService");
		if (controllerSettingService == null) {
			return false;
		}
		systemService = (ISystemService) appContext.getBean("systemService");
		if (systemService == null) {
			return false;
		}
		csSettingRepository = appContext.getBean(CSSettingRepository.class);
		if (csSettingRepository == null) {
			return false;
		}
		csSetting = csSettingRepository.findOne("cs");
		if (csSetting == null) {
			return false;
		}
		cloudDeviceService = (ICloudDeviceService) appContext.getBean("cloudDeviceService");
		if (cloudDeviceService == null) {
			return false;
		}
		nettyConfig = ConfigurationLoader.load("netty.properties");
		if (nettyConfig == null) {
			return false;
		}
		jettyConfig = ConfigurationLoader.load("jetty.properties");
		if (jettyConfig == null) {
			return false;
		}
		searchPort = Integer.parseInt(nettyConfig.getProperty("controller.search.port"));
		httpPort = Integer.parseInt(jettyConfig.getProperty("http.connector.port"));
		httpsPort = Integer.parseInt(jettyConfig.getProperty("https.connector.port"));
		return true;
	}

	private AppControllerSearchResponseLoad buildAppLoad(AppControllerSearchRequest request) {
		// IpUtil.findLocalIp picks, among this host's interface addresses, the one that matches
		// the sender's address. That IP is what the app is told to connect to.
		InetSocketAddress sender = (InetSocketAddress) request.getAdditionalProperties().get("sender");
		String localIp = IpUtil.findLocalIp(sender.getAddress().getHostAddress(),
				SystemUtil.getAllInterfaceAddress());
		log.debug("local ip is: " + localIp + "; remoteIp is: " + sender.getAddress().getHostAddress());
		if (localIp == null) {
			log.info("Cannot find local ip belong to the same subnet, remote IP is {}.", sender.getAddress().getHostAddress());
			return null;
		}

		AppControllerSearchResponseLoad load = new AppControllerSearchResponseLoad();
		// A standalone controller reports its stored controller id and type 0. Otherwise it
		// reports the converted cloud device id and type 1.
		if (PlatformUtil.isStandalone()) {
			load.setId(controllerSettingService.getSetting().getControllerId());
		} else {
			load.setId(DeviceIdConverter.convert(cloudDeviceService.getDeviceId()));
		}
		load.setIp(localIp);
		load.setHttpsPort(httpsPort);
		load.setType(PlatformUtil.isStandalone() ? 0 : 1);
		load.setName(csSetting.getControllerName());
		load.setVersion(ProductInfo.VERSION);
		load.setModel(ProductInfo.MODEL);
		load.setConfigured(systemService.getSystemStat().isConfigured());
		return load;
	}

	/**
	 * Frames the UTF-8 bytes behind a 4-byte big-endian length. For example, "{}" becomes 00 00 00
	 * 02 followed by its two bytes. A null string yields a null buffer.
	 */
	private ByteBuf toLengthPrefixedBuf(String str) {
		if (str == null) {
			return null;
		}
		ByteBuf buf = Unpooled.buffer();
		byte[] bytes = str.getBytes(CharsetUtil.UTF_8);
		buf.writeInt(bytes.length);
		buf.writeBytes(bytes);
		return buf;
	}

	/**
	 * Reads the first PEM block and decodes its content as an X.509 SubjectPublicKeyInfo RSA key.
	 * Input with no PEM block makes readPemObject return null, and getContent then throws.
	 */
	private static PublicKey parsePublicKey(String publicKeyStr)
			throws NoSuchAlgorithmException, InvalidKeySpecException, IOException {

		PemReader reader = null;
		reader = new PemReader(new StringReader(publicKeyStr));

		PemObject pemObject = reader.readPemObject();
		X509EncodedKeySpec pubSpec = new X509EncodedKeySpec(pemObject.getContent());

		return KeyFactory.getInstance("RSA").generatePublic(pubSpec);
	}
}
