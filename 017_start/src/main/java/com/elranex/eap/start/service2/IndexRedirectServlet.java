/*
 * Serves a small HTTP endpoint that answers JSON method calls with status or device information
 * from MonitorService, returns a bundled index page when the body is empty, and redirects HTTPS
 * requests to plain HTTP. GET and POST share handleRequest, which reads the whole body, dispatches
 * on its method field, and writes either JSON or the page with status 200. OPTIONS adds CORS
 * headers to the default reply. The redirect target keeps the request host and takes its port from
 * jetty.properties.
 */
package com.elranex.eap.start.service2;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

class IndexRedirectServlet extends HttpServlet {

    final MonitorService handler;

    IndexRedirectServlet(MonitorService handler) {
        this.handler = handler;
    }

    private static final String INDEX_PAGE = "miniweb/index.html";
    private static final String CHARSET = "utf-8";
    private static final int BUFFER_SIZE = 512;

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MonitorService.LOGGER4.debug("Get request is received.");
        handleRequest(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MonitorService.LOGGER4.debug("Post request is received.");
        handleRequest(req, resp);
    }

    /**
     * super.doOptions fills the Allow header from the overridden do methods; the added CORS
     * headers let browsers on other origins send JSON posts.
     */
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        MonitorService.LOGGER4.debug("Options request is received as CORS.");
        super.doOptions(req, resp);
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Headers", "Content-Type");
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean redirectFlag = false;
        JSONObject jsonObject = null;

        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setCharacterEncoding(CHARSET);

        StringBuffer requestURL = request.getRequestURL();
        // HTTPS requests never reach the JSON handling; they get a 302 to the HTTP address, or a
        // 400 when no host could be parsed from the URL.
        if (requestURL.toString().startsWith("https")) {
            response.setHeader("Connection", "close");
            String redirectUrl = buildRedirectUrl(requestURL.toString());

            if (!StringUtils.isBlank(redirectUrl)) {
                response.setStatus(HttpServletResponse.SC_FOUND);
                response.sendRedirect(redirectUrl);
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }

            return;
        }

        try (InputStreamReader inputReader = new InputStreamReader(request.getInputStream(), CHARSET);
             BufferedReader bufferedInputReader = new BufferedReader(inputReader)) {
            char[] buffer = new char[BUFFER_SIZE];
            int len;
            StringBuilder requestBodyBuilder = new StringBuilder(BUFFER_SIZE);
            // Reads 512-character chunks until end of stream, so bodies of any length are
            // collected.
            while ((len = bufferedInputReader.read(buffer, 0, buffer.length)) != -1) {
                requestBodyBuilder.append(buffer, 0, len);
            }
            MonitorService.LOGGER4.debug("requestBody is {}.", requestBodyBuilder);

            // A blank body is treated as a page visit and yields the index page; a non-blank body
            // without a method field leaves jsonObject null.
            if (!StringUtils.isBlank(requestBodyBuilder.toString())) {
                JSONObject requestContent = JSONObject.fromObject(requestBodyBuilder.toString());
                if (requestContent != null && requestContent.has("method")) {
                    final String method = requestContent.getString("method");

                    switch (method) {
                        case "getControllerStartupStatus":
                            jsonObject = MonitorService.buildStatusResponse();
                            break;
                        case "getFactoryInfo":
                            jsonObject = MonitorService.buildDeviceInfoResponse();
                            break;
                        // Unknown method names get errorCode -1 instead of an HTTP error, so the
                        // reply is still a 200 JSON response.
                        default:
                            jsonObject = new JSONObject();
                            jsonObject.put("errorCode", -1);
                            jsonObject.put("msg", "Unhandled method.");
                            break;
                    }
                }
            } else {
                redirectFlag = true;
            }
        } catch (IOException e) {
            MonitorService.LOGGER4.error(e.toString(), e);
        }

        // Covers a body with no method field and a failed read, so the JSON branch always has an
        // object to serialise.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
            jsonObject.put(-1, "General error");
        }

        byte[] bytes;

        if (redirectFlag) {
            response.setHeader("Connection", "close");
            String indexPageContent = loadIndexPage();
            bytes = indexPageContent.getBytes(CHARSET);
        } else {
            response.setHeader("Content-Type", "application/json; charset=UTF-8");
            bytes = jsonObject.toString().getBytes(CHARSET);

            MonitorService.LOGGER4.debug("responseBody is {}.", jsonObject.toString());
        }

        response.setStatus(HttpServletResponse.SC_OK);
        // Closing the output stream through try-with-resources completes the response body.
        try (OutputStream out = response.getOutputStream()) {
            out.write(bytes);
        }
    }

    /**
     * Lines are appended without separators, so the returned page loses its line breaks; the
     * reader uses the platform default charset, and a read failure returns whatever was read so
     * far.
     */
    private String loadIndexPage() {
        StringBuilder indexPage = new StringBuilder();
        try (InputStream inputStream = ClassLoader.getSystemResourceAsStream(INDEX_PAGE);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                indexPage.append(line);
            }
        } catch (IOException e) {
            MonitorService.LOGGER4.error(e.toString(), e);
        }

        return indexPage.toString();
    }

    private String buildRedirectUrl(String url) {
        String host = null;
        Pattern pattern = Pattern.compile("^https?:\\/\\/([a-zA-Z0-9\\.]+)(:(\\d{1,5}))?(\\/.*)?$");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            host = matcher.group(1);
        }

        StringBuilder redirectUrlBuilder = new StringBuilder();
        if (!StringUtils.isBlank(host)) {
            Configuration configuration = ConfigurationLoader.load("jetty.properties");
            final String httpPort = configuration.getProperty("http.connector.port");
            redirectUrlBuilder.append("http://").append(host);
            if (!httpPort.equals("80")) {
                redirectUrlBuilder.append(":").append(httpPort);
            }
        }

        return redirectUrlBuilder.toString();
    }
}
