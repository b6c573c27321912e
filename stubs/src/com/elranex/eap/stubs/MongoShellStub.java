package com.elranex.eap.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

/**
 * Stand-in for the mongo shell, which these machines lack. It takes the shell's command line
 * (database, --host, --port) and understands the one script the controller feeds it on standard
 * input: create the database user unless it exists (db.getUser / db.createUser). The mongod
 * stand-in has no access control (and keeps system collections to itself), so the user is kept as a
 * document of the database's dbUsers collection.
 */
public final class MongoShellStub {

    /**
     * Only the quoted user name and pwd are read from the script, and nothing else in it runs,
     * unlike the mongo shell, which executes the whole script.
     */
    private static final Pattern STRING = Pattern.compile("(var u|pwd:)\\s*=?\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        String database = "test";
        String host = "127.0.0.1";
        int port = 27017;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--host": host = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                default:
                    if (!args[i].startsWith("-")) {
                        database = args[i];
                    }
            }
        }
        String script = read(System.in);
        String user = null;
        String pwd = null;
        Matcher m = STRING.matcher(script);
        while (m.find()) {
            String value = m.group(2).replace("\\\"", "\"").replace("\\\\", "\\");
            if (m.group(1).startsWith("var")) {
                user = value;
            } else {
                pwd = value;
            }
        }
        if (user == null || pwd == null) {
            System.out.println("unsupported script");
            System.exit(1);
        }
        List<String> roles = Arrays.asList("readWrite", "dbAdmin");
        try (MongoClient client = new MongoClient(host, port)) {
            MongoCollection<Document> users = client.getDatabase(database).getCollection("dbUsers");
            if (users.find(Filters.eq("user", user)).first() == null) {
                users.insertOne(new Document("user", user).append("pwd", pwd).append("db", database)
                        .append("roles", roles));
            }
        } catch (RuntimeException e) {
            System.out.println(e);
            System.exit(1);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
