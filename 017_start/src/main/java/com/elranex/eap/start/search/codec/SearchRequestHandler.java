/*
 * Answers decoded search requests, and drops any message unless initEnv finds the Spring services,
 * the settings record and the property files. A controller search request gets a response object
 * with the search and web ports, which a SearchResponder sends from its own thread. An app search
 * request of version 1 gets an encrypted reply. A fresh AES key and IV are sealed with the
 * requester's RSA public key, the controller details are AES-encrypted, and both are returned as
 * Base64 in one length-prefixed JSON datagram. The reply goes to the sender address that
 * SearchRequestDecoder recorded.
 */
package com.elranex.eap.start.search.codec;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.controller.search.AppControllerSearchRequest;
import com.elranex.eap.controller.search.AppControllerSearchRequestParam;
import com.elranex.eap.controller.search.AppControllerSearchResponse;
import com.elranex.eap.controller.search.AppControllerSearchResponseLoad;
import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.network.address.subnet.IpUtil;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.util.DeviceIdConverter;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.start.search.SearchResponder;
import com.elranex.eap.start.search.domain.EapControllerDiscoveryResponse;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.DeploymentMode;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.system.SystemUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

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
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Search request handler
 * 
 */
public class SearchRequestHandler extends SimpleChannelInboundHandler<Object> {

    private Logger log = LoggerFactory.getLogger(this.getClass());
    
    /**
     * These fields are refreshed by initEnv on every message and read only after it returns true.
     */
    private WebApplicationContext springContext;
    private ControllerSettingService controllerSettingService;
    private SystemService systemService;
    private CSSettingRepository csSettingRepository;
    private CSSetting csSetting;
    private ICloudDeviceService cloudDeviceService;
    private Configuration eapProperties;
    private Configuration nettyProperties;
    private Configuration jettyProperties;
    
    private int discoveryPort;
    private int httpPort;
    private int httpsPort;

    @Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (null == msg) {
			log.error("Received a null search msg.");
			return;
		}

		// The lookups run again for every message, so a Spring context or setting that appears
		// later is picked up without restarting the channel.
		if (!initEnv()) {
			log.warn("Failed initEnv, ignore this search msg");
			return;
		}

		if (msg instanceof ControllerSearchRequest) {
			ControllerSearchRequest controllerMsg = (ControllerSearchRequest) msg;
			EapControllerDiscoveryResponse searchResponse = new EapControllerDiscoveryResponse();
			// connectPort is set from controller.search.port in netty.properties; the HTTP and
			// HTTPS ports come from jetty.properties.
			searchResponse.setConnectPort(discoveryPort);
			searchResponse.setRemoteIp(controllerMsg.getIp());
			searchResponse.setResult(true);
			searchResponse.setType(controllerMsg.getRequestType());
			searchResponse.setControllerPort(httpPort);
			searchResponse.setControllerPortHttps(httpsPort);
			
			log.debug("[Generated search response]:" + searchResponse);

            SearchResponder responder = new SearchResponder(searchResponse);
            // A new single-thread executor for each request runs the responder off the Netty event
            // loop. Calling shutdown right after execute lets the thread end once the task
            // finishes, without blocking here.
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.execute(responder);
            executor.shutdown();
            
		} else if (msg instanceof AppControllerSearchRequest) {
			AppControllerSearchRequest appControllerSearchRequest = (AppControllerSearchRequest) msg;
			AppControllerSearchResponse appResponse = new AppControllerSearchResponse();
			boolean versionSupport = false;
			PublicKey key = null;
			// Scans every param and ignores versions other than 1. If several params have version
			// 1, the key of the last one is used.
			for (AppControllerSearchRequestParam param : appControllerSearchRequest.getParams()) {
				if(param.getVersion() == 1) {
					versionSupport = true;
					key = parsePublicKey(param.getKey());
				}
			}
			if(!versionSupport){
				log.error("App Discovery version not supported!");
				return;
			}
			
			// A new 128-bit AES key and a random 16-byte IV are generated for each reply.
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
	        keyGen.init(128);
	        SecretKeySpec aesKey = new SecretKeySpec(keyGen.generateKey().getEncoded(), "AES");
			byte b[] = new byte[16];
			SecureRandom r = new SecureRandom();
			r.nextBytes(b);  
			IvParameterSpec ivParameterSpec = new IvParameterSpec(b);
			// 16 bytes AES key followed by 16 bytes IV, sealed with the requester's RSA key
			byte[] keyIV = new byte[32];
			System.arraycopy(aesKey.getEncoded(), 0, keyIV, 0, 16);
		    System.arraycopy(ivParameterSpec.getIV(), 0, keyIV, 16, 16); 
		    // Uses OAEP with SHA-1 and MGF1 padding, so the requester must decrypt with the same
		    // scheme. With a 2048-bit key this padding allows up to 256 - 2*20 - 2 = 214 bytes,
		    // well above the 32 bytes sealed here.
		    Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		    keyCipher.init(Cipher.ENCRYPT_MODE, key);  
		    byte[] keyIVEncrypt = keyCipher.doFinal(keyIV);
		    // MIME Base64 splits the output into 76-character lines joined by the platform line
		    // separator. For example, a 256-byte RSA block becomes 344 characters: four full lines
		    // and one of 40.
		    Base64.Encoder base64Encoder = Base64.getMimeEncoder(76, System.lineSeparator().getBytes(CharsetUtil.UTF_8));
		    String encodedKey = base64Encoder.encodeToString(keyIVEncrypt);
		    
		    AppControllerSearchResponseLoad load = this.buildLoad(appControllerSearchRequest);
		    // A null load means no local address was found for the sender's subnet, and the
		    // request ends with no reply.
		    if (load == null) {
		    		log.debug("Search response load is null, ignore this discovery.");
			    return;
		    }
		    String v = JsonUtils.toJson(load);
		    byte[] plaintext = v.getBytes(CharsetUtil.UTF_8);
		    // Registers Bouncy Castle, which supplies the PKCS7Padding transformation used next.
		    // Adding it again on later requests leaves the existing registration in place.
		    Security.addProvider(new BouncyCastleProvider());
		    Cipher loadcipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		    loadcipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParameterSpec);
		    // CBC with PKCS7 padding fills out whole 16-byte blocks; for example, 100 bytes of
		    // JSON become 112 bytes of ciphertext.
		    byte[] encryptedLoad = loadcipher.doFinal(plaintext);
		    String l_coded = base64Encoder.encodeToString(encryptedLoad);
		    appResponse.setVersion(1);
		    appResponse.setKey(encodedKey);
		    appResponse.setLoad(l_coded);
		    // Replies on the same channel to the stored sender address, using the same 4-byte
		    // length framing as the requests.
		    ctx.writeAndFlush(new DatagramPacket(
		    		this.toByteBuf(JsonUtils.toJson(appResponse)), 
		    		(InetSocketAddress)appControllerSearchRequest.getAdditionalProperties().get("sender")));
		}
	}

    /**
     * Fetches each dependency again and returns false at the first one that is missing, leaving
     * the fields set before it in place. The three ports are parsed last, so a non-numeric port
     * property throws instead of returning false.
     */
    private boolean initEnv() {
    	springContext = WebApplicationContextHolder.getWebApplicationContext();
        if (springContext == null) {
            return false;
        }
        
        controllerSettingService = (ControllerSettingService)springContext.getBean("controllerSettingService");
        if (controllerSettingService == null) {
            return false;
        }
        systemService = (SystemService)springContext.getBean("systemService");
        if (systemService == null) {
            return false;
        }
        
        csSettingRepository = springContext.getBean(CSSettingRepository.class);
        if (csSettingRepository == null) {
            return false;
        }
        csSetting = csSettingRepository.findOne("cs");
        if (csSetting == null) {
            return false;
        }
        cloudDeviceService = (ICloudDeviceService) springContext.getBean("cloudDeviceService");
        if (cloudDeviceService == null) {
            return false;
        }
        eapProperties = ConfigurationLoader.load("eap.properties");
        if (eapProperties == null) {
            return false;
        }
        nettyProperties = ConfigurationLoader.load("netty.properties");
        if (nettyProperties == null) {
            return false;
        }
        jettyProperties = ConfigurationLoader.load("jetty.properties");
        if (jettyProperties == null) {
            return false;
        }
        
        discoveryPort = Integer.valueOf(nettyProperties.getProperty("controller.search.port"));
        httpPort = Integer.valueOf(jettyProperties.getProperty("http.connector.port"));
        httpsPort = Integer.valueOf(jettyProperties.getProperty("https.connector.port"));
        return true;
    }
    
    /**
     * Builds the plaintext controller details for an app reply. Returns null when
     * IpUtil.findLocalIp finds no local interface address for the sender.
     */
    private AppControllerSearchResponseLoad buildLoad(AppControllerSearchRequest appControllerSearchRequest){
    	InetSocketAddress sender = (InetSocketAddress)appControllerSearchRequest.getAdditionalProperties().get("sender");
    	String localIp = IpUtil.findLocalIp(sender.getAddress().getHostAddress(), SystemUtil.getAllInterfaceAddress());
    	log.debug("local ip is: "+localIp +"; remoteIp is: "+ sender.getAddress().getHostAddress() );
    	if(localIp == null){    
    		
    		log.info("Cannot find local ip belong to the same subnet, remote IP is {}.", sender.getAddress().getHostAddress());
			return null;
		}
    	
    	AppControllerSearchResponseLoad l = new AppControllerSearchResponseLoad();
    	// Local deployment reports the controller ID from settings and type 0. Any other
    	// deployment reports the converted cloud device ID and type 1.
    	if(DeploymentMode.isLocalDeployment()){
    		l.setId(controllerSettingService.getSetting().getControllerId());
    	}else{
    		l.setId(DeviceIdConverter.convert(cloudDeviceService.getDeviceId()));
    	}
    	l.setIp(localIp);
    	l.setHttpsPort(httpsPort);
    	l.setType(DeploymentMode.isLocalDeployment()?0:1);
    	l.setName(csSetting.getControllerName());
    	l.setVersion(eapProperties.getProperty("eap.version"));
    	l.setModel("Omada Controller");
    	l.setConfigured(systemService.getSystemStat().isConfigured());
    	return l;
    }
    
    /**
     * Frames text as a 4-byte big-endian length followed by the UTF-8 bytes; null input gives
     * null.
     */
    private ByteBuf toByteBuf(String msg) {
        if (msg == null) {
            return null;
        }
        ByteBuf byteBuf = Unpooled.buffer();
        byte[] bytes = msg.getBytes(CharsetUtil.UTF_8);
        byteBuf.writeInt(bytes.length);
        byteBuf.writeBytes(bytes);

        return byteBuf;
    }
    
    /**
     * Reads the first PEM block in the string and treats its content as an X.509-encoded RSA
     * public key.
     */
    private static PublicKey parsePublicKey(String publickey) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException{
    	PemReader pemReader = new PemReader(new StringReader(publickey));

        PemObject pemObject = pemReader.readPemObject();
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    	X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pemObject.getContent());
        PublicKey key = keyFactory.generatePublic(pubKeySpec);
        return key;
    }
}
