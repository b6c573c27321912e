package com.elranex.eap.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.subethamail.smtp.server.SMTPServer;

/**
 * Stand-in for the SMTP server that alert, report and test mail go to: an SMTP server
 * (subethasmtp) on 127.0.0.1 that keeps each message it receives as a file of its mail folder
 * (1.eml, 2.eml, ...) and logs sender and recipient.
 * <pre>stubs/smtp --port 2525 --dir /tmp/mail</pre>
 */
public final class SmtpStub {

    public static void main(String[] args) throws IOException {
        int port = 2525;
        Path dir = Paths.get("mail");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--dir".equals(args[i])) {
                dir = Paths.get(args[i + 1]);
            }
        }
        Files.createDirectories(dir);
        final Path folder = dir;
        final AtomicInteger count = new AtomicInteger();
        SMTPServer server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress())
                .messageHandler((context, from, to, data) -> {
                    // Mail is only written to this folder, never relayed or delivered to its
                    // recipients as an SMTP server would.
                    Path file = folder.resolve(count.incrementAndGet() + ".eml");
                    try {
                        Files.write(file, data);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    System.out.println("received mail from " + from + " to " + to + ": " + file);
                }).build();
        server.start();
        System.out.println("SMTP stand-in on 127.0.0.1:" + port + ", mail in " + folder.toAbsolutePath());
    }
}
