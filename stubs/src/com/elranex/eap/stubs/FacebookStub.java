/*
 * Each request's query and, for a POST, its form body are merged into one map, with body values
 * winning on equal keys; the path is trimmed of slashes and split. handle then tries the browser
 * pages, gateway registration, the token check and gateway get/update in that order, so a path
 * that matches an earlier branch never reaches a later one. SECRETS and TOKENS, kept only in
 * memory, are the state shared between these branches, and any RuntimeException becomes a 500
 * answer.
 */
package com.elranex.eap.stubs;

import com.elranex.eap.domain.portal.EAPShaUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Facebook Wi-Fi, both its Graph API (gateway register/get/update, token check) and
 * its login pages that the guest's browser is sent to, on 127.0.0.1 (the controller's settings
 * eap.fb.graph.url and eap.fb.www.url point here). Gateways are registered (or given with
 * --gateway ID:SECRET); the login page checks the redirect's signature with the gateway's secret,
 * gives the guest a token for that gateway and sends it back to redirect_url; the token check
 * answers valid only for a token given for that gateway, asked with its secret.
 * <pre>stubs/facebook --port 8099 [--gateway gw1:secret1]</pre>
 */
public final class FacebookStub {

    static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = 8099;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--gateway".equals(args[i])) {
                String[] gw = args[i + 1].split(":", 2);
                SECRETS.put(gw[0], gw[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", FacebookStub::handle);
        server.start();
        log("listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                try (InputStream in = ex.getRequestBody()) {
                    q.putAll(form(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            log(ex.getRequestMethod() + " " + path);
            if (path.startsWith("/wifiauth/login") || path.startsWith("/wifiauth/portal")) {
                // the browser's pages: the redirect must be signed with the gateway's secret
                String gw = q.get("gw_id");
                String secret = gw == null ? null : SECRETS.get(gw);
                String url = q.get("redirect_url");
                if (secret == null || url == null || !sign(gw, secret, url).equals(q.get("redirect_mac"))) {
                    reply(ex, 400, "{\"error\":{\"message\":\"Invalid redirect\"}}");
                    return;
                }
                String target = url;
                if (path.startsWith("/wifiauth/login")) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    TOKENS.put(token, gw);
                    target = url + (url.contains("?") ? "&" : "?") + "token=" + token;
                    log("guest logged in through gateway " + gw + ", token " + token);
                }
                ex.getResponseHeaders().set("Location", target);
                reply(ex, 302, "");
            } else if (parts.length == 1 && "wifiauth".equals(parts[0])) {
                String gw = String.valueOf(100000 + SECRETS.size());
                String secret = UUID.randomUUID().toString().replace("-", "");
                SECRETS.put(gw, secret);
                log("registered gateway " + gw + " (" + q.get("name") + ")");
                reply(ex, 200, "{\"id\":\"" + gw + "\",\"secret\":\"" + secret + "\"}");
            } else if (parts.length == 3 && "wifiauth".equals(parts[1])) {
                // token check: POST /{gateway}/wifiauth/{token} with the gateway's secret
                String secret = SECRETS.get(parts[0]);
                if (secret == null || !secret.equals(q.get("secret"))) {
                    reply(ex, 400, "{\"error\":{\"message\":\"Invalid gateway or secret\"}}");
                    return;
                }
                boolean valid = parts[0].equals(TOKENS.get(parts[2]));
                log("token " + parts[2] + " of gateway " + parts[0] + (valid ? " valid" : " not valid"));
                reply(ex, 200, "{\"valid\":" + valid + "}");
            } else if (parts.length == 1 && SECRETS.containsKey(parts[0])) {
                if ("POST".equals(ex.getRequestMethod())) {
                    reply(ex, 200, "{\"success\":" + SECRETS.get(parts[0]).equals(q.get("secret")) + "}");
                } else {
                    reply(ex, 200, "{\"id\":\"" + parts[0] + "\",\"page\":{\"id\":\"1" + parts[0]
                            + "\",\"name\":\"Guest Wi-Fi\"}}");
                }
            } else {
                reply(ex, 404, "{\"error\":{\"message\":\"Unknown path\"}}");
            }
        } catch (RuntimeException e) {
            log(e.toString());
            reply(ex, 500, "{\"error\":{\"message\":\"" + e + "\"}}");
        }
    }

    /** The controller's signature of a redirect: HMAC-SHA256 of "gateway||url", URL-safe Base64 without padding. */
    static String sign(String gw, String secret, String url) {
        return EAPShaUtil.HashMacSha256(gw + "||" + url, secret).replaceAll("=", "").replaceAll("\\+", "-")
                .replaceAll("/", "_");
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.out.println(java.time.LocalTime.now() + " facebook " + line);
        System.out.flush();
    }
}
