/*
 * Runs both ends of the controller search inside this JVM over the broadcast address from the
 * settings. The test copies home/properties to a temporary folder and gives it free search and
 * discovery ports. It loads that folder, then registers four proxy services in a Spring context
 * that WebApplicationContextHolder hands out. The UdpDiscoveryServer and the TcpSearchServer are
 * started before the DiscoveryClient sends, and the test then polls EapControllerInfo for the
 * answer. Both tests load home/properties again, so that the shared configuration other tests read
 * is the repository's one.
 */
package com.elranex.eap.start.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Test;
import org.springframework.web.context.support.StaticWebApplicationContext;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.system.service.SystemService;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.service.ControllerSettingService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

/**
 * The controller search over loopback, as a second controller's EapSearchControllerTask does it
 * against a running one: UdpDiscoveryServer answers, TcpSearchServer receives the answer. The
 * properties are those of home/properties with free search ports; the services the answering
 * side looks up are stand-ins (the controller search only checks that they are there). A taken
 * search port is named in the start's error.
 */
public class ControllerSearchTest {

    /**
     * The number is taken from a TCP socket on port 0, and a UDP socket must bind the same number
     * too, so the port was free for both protocols at that moment. Both sockets are closed before
     * the number is returned.
     */
    static int freePort() throws IOException {
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
            return tcp.getLocalPort();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T standIn(Class<T> type) {
        // Each call to a proxy answers a new CSSetting for findOne and null for every other
        // method.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("findOne") ? new CSSetting() : null);
    }

    @Test
    public void aRunningControllerAnswersTheSearch() throws Exception {
        File properties = Files.createTempDirectory("eap-home").resolve("properties").toFile();
        properties.mkdirs();
        for (File f : new File("home/properties").listFiles()) {
            Files.copy(f.toPath(), new File(properties, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Properties netty = new Properties();
        try (InputStream in = new FileInputStream(new File(properties, "netty.properties"))) {
            netty.load(in);
        }
        // Free ports keep this test off the ports that home/properties names; the copy is
        // rewritten, and the repository's file is left as it was.
        netty.setProperty("controller.search.port", String.valueOf(freePort()));
        netty.setProperty("controller.discovery.port", String.valueOf(freePort()));
        try (OutputStream out = new FileOutputStream(new File(properties, "netty.properties"))) {
            netty.store(out, null);
        }
        ConfigurationLoader.load(properties);

        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        // The context is refreshed first so that bean lookups work; singletons registered
        // afterwards are still found by their names.
        spring.refresh();
        spring.getBeanFactory().registerSingleton("controllerSettingService", standIn(ControllerSettingService.class));
        spring.getBeanFactory().registerSingleton("systemService", standIn(SystemService.class));
        spring.getBeanFactory().registerSingleton("csSettingRepository", standIn(CSSettingRepository.class));
        spring.getBeanFactory().registerSingleton("cloudDeviceService", standIn(ICloudDeviceService.class));
        WebApplicationContextHolder.setWebApplicationContext(spring);

        Configuration config = ConfigurationLoader.load("netty.properties");
        // The discovery packet goes to broadcast.addr from the loaded settings, at the discovery
        // port set above.
        InetSocketAddress target = new InetSocketAddress(config.getProperty("broadcast.addr"),
                Integer.parseInt(config.getProperty("controller.discovery.port")));
        UdpDiscoveryServer controller = new UdpDiscoveryServer();
        TcpSearchServer searcher = new TcpSearchServer();
        try {
            // Both servers are up before the client sends, so the answer has a listener to reach.
            controller.start();
            searcher.start();
            DiscoveryClient client = new DiscoveryClient(target, "127.0.0.1");
            try {
                client.send();
            } finally {
                client.shutdown();
            }
            long end = System.currentTimeMillis() + 10000;
            // The answer arrives asynchronously; the loop polls every 100 ms for up to 10 s.
            while (!EapControllerInfo.isExisted() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue("no answer to the search", EapControllerInfo.isExisted());
            assertEquals("127.0.0.1", EapControllerInfo.getIp());
        } finally {
            searcher.stop();
            controller.stop();
            // The holder is cleared and home/properties loaded again, so later tests see neither
            // the proxies nor the temporary ports.
            WebApplicationContextHolder.setWebApplicationContext(null);
            ConfigurationLoader.load(new File("home/properties"));
        }
    }

    @Test
    public void aTakenSearchPortIsNamed() throws Exception {
        ConfigurationLoader.load(new File("home/properties"));
        String port = ConfigurationLoader.load("netty.properties").getProperty("controller.search.port");
        // The search port is held on loopback. If start() does not throw, fail() raises an
        // AssertionError, which the catch below does not take.
        try (ServerSocket taken = new ServerSocket(Integer.parseInt(port), 1, InetAddress.getLoopbackAddress())) {
            new TcpSearchServer().start();
            fail();
        } catch (StartupException e) {
            assertEquals("Port " + port + " is already in use.", e.getMessage());
        }
    }
}
