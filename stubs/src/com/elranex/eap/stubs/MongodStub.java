package com.elranex.eap.stubs;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;

/**
 * Stand-in for mongod, which these machines lack: serves the MongoDB wire protocol with
 * de.bwaldvogel:mongo-java-server on 127.0.0.1, keeping the data in one H2 file under --dbpath.
 * Takes the mongod arguments that mongodb.properties gives (--port, --dbpath, --pidfilepath,
 * --logpath, --repair); the others are accepted and ignored. Started by the controller's own
 * MongoService through stubs/mongod.
 */
public final class MongodStub {

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = 27017;
        String dbPath = "data/db";
        String pidFile = null;
        String logPath = null;
        boolean repair = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--dbpath": dbPath = args[++i]; break;
                case "--pidfilepath": pidFile = args[++i]; break;
                case "--logpath": logPath = args[++i]; break;
                case "--repair": repair = true; break;
                // Unknown options are skipped here, whereas mongod refuses to start on an option
                // it does not recognise.
                default: break;
            }
        }
        if (logPath != null) {
            new File(logPath).getAbsoluteFile().getParentFile().mkdirs();
            PrintStream log = new PrintStream(new java.io.FileOutputStream(logPath, true), true, "UTF-8");
            System.setOut(log);
            System.setErr(log);
        }
        File dir = new File(dbPath);
        dir.mkdirs();
        H2Backend backend = new H2Backend(new File(dir, "mongod.mv").getPath());
        if (repair) {
            // Opening and closing the store is all the repair this file format needs.
            backend.close();
            return;
        }
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        if (pidFile != null) {
            Files.write(new File(pidFile).toPath(),
                    String.valueOf(ProcessHandle.current().pid()).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("mongod stand-in listening on 127.0.0.1:" + port + ", data in " + dir);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        Thread.currentThread().join();
    }
}
