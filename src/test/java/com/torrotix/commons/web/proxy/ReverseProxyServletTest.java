/*
 * Starts a JDK HttpServer backend that records each request's headers by path in seen and answers
 * according to the path: an echo, redirects, an HTML page with links, or dated contents with
 * optional cache headers and a cookie, answered with 304 whenever If-Modified-Since is present.
 * The proxy web app then runs in Jetty from a copy of its descriptor, with the target placeholder
 * replaced by the backend's URI. A client with redirect handling and content decompression turned
 * off sends requests under /proxy. Each test compares what the client received with what the
 * backend recorded. The servers and seen are shared by all tests, so tests either use their own
 * paths or look at the latest request for a path.
 */
package com.torrotix.commons.web.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * The servlet hosted in Jetty from its descriptor (src/main/proxy/web.xml), in front of a backend on a loopback port.
 */
public class ReverseProxyServletTest {

    /**
     * Sent as Last-Modified; a proxy that revalidates a cached answer is expected to send this
     * same string back as If-Modified-Since.
     */
    private static final String LAST_MODIFIED = "Wed, 01 Jan 2020 00:00:00 GMT";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** The request headers the backend saw, by request path. */
    private static final Map<String, List<Headers>> seen = new ConcurrentHashMap<String, List<Headers>>();

    private static HttpServer backend;
    private static String backendUri;
    private static Server jetty;
    private static String proxyOrigin;
    private static CloseableHttpClient client;


    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for a free port, which is read back on the next line.
        backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backendUri = "http://localhost:" + backend.getAddress().getPort();
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Headers in = exchange.getRequestHeaders();
            // The list can be appended to by the server's handler thread and read by the test
            // thread.
            seen.computeIfAbsent(path, k -> new CopyOnWriteArrayList<Headers>()).add(in);
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Headers out = exchange.getResponseHeaders();
            int status = 200;
            String text = "";
            if (path.equals("/echo")) {
                status = 201;
                // The echo body repeats the method, the URI with its query and the request body,
                // so a test can see what the proxy forwarded.
                text = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + requestBody;
                out.add("X-Backend", "echo");
                // A hop-by-hop header that hopByHopHeadersDropped expects the proxy to strip from
                // the answer.
                out.add("Proxy-Authenticate", "Basic");
            }
            else if (path.equals("/redirect")) {
                status = 302;
                // With no query the Location is relative; with any query it is an absolute backend
                // URL, and both forms are expected back rewritten under /proxy.
                out.add("Location", exchange.getRequestURI().getQuery() == null ? "/a/b/c" : backendUri + "/a");
            }
            else if (path.equals("/page.html")) {
                out.add("Content-Type", "text/html; charset=UTF-8");
                // Three link forms: a root-relative href, an absolute backend src and a
                // root-relative CSS url(), all expected rewritten under /proxy.
                text = "<a href=\"/x\"><img src=\"" + backendUri + "/y.png\"><p style=\"background: url('/z.png')\">";
            }
            else {
                // contents with a date, answering 304 to any If-Modified-Since
                out.add("Last-Modified", LAST_MODIFIED);
                // Path suffixes choose the cache headers, so onlyCacheableAnswersAreCached can
                // pick each case by path alone.
                if (path.endsWith("nostore")) {
                    out.add("Cache-Control", "no-store");
                }
                if (path.endsWith("private")) {
                    out.add("Cache-Control", "private, max-age=60");
                }
                if (path.endsWith("cookie")) {
                    out.add("Set-Cookie", "sid=1; Domain=localhost; Path=/; Secure; HttpOnly");
                }
                // Any conditional request gets 304 with no body, whatever date it carries.
                if (in.containsKey("If-Modified-Since")) {
                    status = 304;
                }
                else {
                    text = "contents of " + path;
                }
            }
            byte[] bytes = text.getBytes(UTF_8);
            // For HttpServer, -1 means no body at all; 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        backend.start();

        // The descriptor is read relative to the working directory, and its ${proxy.target}
        // placeholder is pointed at the backend.
        String descriptor = new String(Files.readAllBytes(Paths.get("src/main/proxy/web.xml")), UTF_8);
        File webXml = tmp.newFile("web.xml");
        Files.write(webXml.toPath(), descriptor.replace("${proxy.target}", backendUri).getBytes(UTF_8));
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/");
        webApp.setResourceBase(tmp.getRoot().getPath());
        webApp.setDescriptor(webXml.getPath());
        // With parent-first loading, the web app uses the classes on the test's classpath.
        webApp.setParentLoaderPriority(true);
        jetty = new Server(new InetSocketAddress("localhost", 0));
        jetty.setHandler(webApp);
        jetty.start();
        // The actual port becomes known only after start, from the first connector.
        proxyOrigin = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();

        // The client must not follow the 302 or decode bodies, so tests see the Location and body
        // exactly as the proxy sent them.
        client = HttpClients.custom().disableRedirectHandling().disableContentCompression().build();
    }


    @AfterClass
    public static void stop() throws Exception {
        client.close();
        jetty.stop();
        backend.stop(0);
    }


    /**
     * The entity is buffered before try-with-resources closes the response, so the body can still
     * be read after return.
     */
    private static HttpResponse send(HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = client.execute(request)) {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        }
    }


    private static String body(HttpResponse response) throws IOException {
        return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), UTF_8);
    }


    private static String header(HttpResponse response, String name) {
        return response.getFirstHeader(name) == null ? null : response.getFirstHeader(name).getValue();
    }


    /**
     * Returns the headers of the most recent request for the path; the path must have been
     * requested at least once, or requests is null.
     */
    private static Headers lastSeen(String path) {
        List<Headers> requests = seen.get(path);
        return requests.get(requests.size() - 1);
    }


    @Test
    public void forwardsRequestAndAnswer() throws Exception {
        HttpPost post = new HttpPost(proxyOrigin + "/proxy/echo?q=1");
        post.setEntity(new StringEntity("hello", ContentType.TEXT_PLAIN));
        post.setHeader("X-Custom", "a");
        post.setHeader("Max-Forwards", "5");
        post.setHeader("Via", "1.1 client");
        HttpResponse response = send(post);

        assertEquals(201, response.getStatusLine().getStatusCode());
        assertEquals("POST /echo?q=1 hello", body(response));
        assertEquals("echo", header(response, "X-Backend"));
        String proxyVia = "HTTP/1.1 localhost:" + proxyOrigin.replaceAll(".*:", "");
        assertEquals(proxyVia, header(response, "Via"));

        Headers backendSaw = lastSeen("/echo");
        assertEquals("a", backendSaw.getFirst("X-Custom"));
        // The proxy lowers Max-Forwards by one, from 5 to 4.
        assertEquals("4", backendSaw.getFirst("Max-Forwards"));
        // The proxy appends its own Via entry after the client's.
        assertEquals("1.1 client, " + proxyVia, backendSaw.getFirst("Via"));
        // The proxy appends its own entry to X-Forwarded-For; only the end of the value is
        // checked.
        assertTrue(backendSaw.getFirst("X-Forwarded-For").endsWith(", localhost"));
        assertEquals("localhost", backendSaw.getFirst("X-Forwarded-Host"));
        assertEquals("http", backendSaw.getFirst("X-Forwarded-Proto"));
    }


    @Test
    public void hopByHopHeadersDropped() throws Exception {
        HttpGet get = new HttpGet(proxyOrigin + "/proxy/echo?hop");
        // The backend must never receive this hop-by-hop header.
        get.setHeader("Proxy-Authorization", "Basic c2VjcmV0");
        HttpResponse response = send(get);

        assertNull(header(response, "Proxy-Authenticate"));
        assertFalse(lastSeen("/echo").containsKey("Proxy-Authorization"));
    }


    @Test
    public void backendAppearsUnderProxyPath() throws Exception {
        HttpResponse redirect = send(new HttpGet(proxyOrigin + "/proxy/redirect"));
        assertEquals(302, redirect.getStatusLine().getStatusCode());
        // The relative /a/b/c becomes /proxy/a/b/c, and the absolute backend URL becomes the proxy
        // origin plus /proxy/a.
        assertEquals("/proxy/a/b/c", header(redirect, "Location"));
        redirect = send(new HttpGet(proxyOrigin + "/proxy/redirect?absolute"));
        assertEquals(proxyOrigin + "/proxy/a", header(redirect, "Location"));

        String html = body(send(new HttpGet(proxyOrigin + "/proxy/page.html")));
        assertEquals("<a href=\"/proxy/x\"><img src=\"" + proxyOrigin + "/proxy/y.png\">"
                + "<p style=\"background: url('/proxy/z.png')\">", html);
    }


    @Test
    public void setCookieLosesDomainAndSecureOverPlainHttp() throws Exception {
        HttpResponse response = send(new HttpGet(proxyOrigin + "/proxy/file/cookie"));
        String cookie = header(response, "Set-Cookie");
        // The cookie keeps its name, Path and HttpOnly but loses Domain and Secure, since the
        // proxy is reached over plain http.
        assertTrue(cookie, cookie.startsWith("sid=1;") && cookie.endsWith("Path=/; HttpOnly"));
        assertFalse(cookie, cookie.contains("Domain") || cookie.contains("Secure"));
    }


    @Test
    public void cachedPathRevalidatedWithIfModifiedSince() throws Exception {
        // Both GETs must return 200 with the full body even though the backend answers the second
        // one with 304, so the proxy must serve it from its cache.
        for (int i = 0; i < 2; i++) {
            HttpResponse response = send(new HttpGet(proxyOrigin + "/proxy/file/abc"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("contents of /file/abc", body(response));
        }
        List<Headers> backendSaw = seen.get("/file/abc");
        // The first request is unconditional; the second carries the cached Last-Modified value.
        assertNull(backendSaw.get(0).getFirst("If-Modified-Since"));
        assertEquals(LAST_MODIFIED, backendSaw.get(1).getFirst("If-Modified-Since"));
    }


    @Test
    public void onlyCacheableAnswersAreCached() throws Exception {
        // not in cache-patterns; no-store; private among other directives; Set-Cookie; a request with a body
        for (String path : new String[] { "/other/abc", "/file/nostore", "/file/private", "/file/setcookie",
                "/file/posted" }) {
            for (int i = 0; i < 2; i++) {
                // A POST carries a body, which the existing comment lists as a case that is not
                // cached.
                if (path.equals("/file/posted")) {
                    HttpPost post = new HttpPost(proxyOrigin + "/proxy" + path);
                    post.setEntity(new StringEntity("data", ContentType.TEXT_PLAIN));
                    assertEquals("contents of " + path, body(send(post)));
                }
                else {
                    assertEquals("contents of " + path, body(send(new HttpGet(proxyOrigin + "/proxy" + path))));
                }
            }
            // If the second request to the backend is unconditional, the first answer was not
            // cached.
            assertNull(path, seen.get(path).get(1).getFirst("If-Modified-Since"));
        }
    }


    @Test
    public void optionsAndTraceAnsweredByProxyAtMaxForwardsZero() throws Exception {
        // With Max-Forwards 0 the proxy answers itself and does not forward.
        HttpOptions options = new HttpOptions(proxyOrigin + "/proxy/here");
        options.setHeader("Max-Forwards", "0");
        HttpResponse response = send(options);
        assertEquals(204, response.getStatusLine().getStatusCode());
        // The Allow list is expected in this exact order.
        assertEquals("DELETE, GET, HEAD, OPTIONS, POST, PUT, TRACE", header(response, "Allow"));

        HttpTrace trace = new HttpTrace(proxyOrigin + "/proxy/here");
        trace.setHeader("Max-Forwards", "0");
        response = send(trace);
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertTrue(header(response, "Content-Type").startsWith("message/http"));
        // TRACE echoes the request line as the proxy received it, with the /proxy prefix.
        assertTrue(body(response).startsWith("TRACE /proxy/here HTTP/1.1\r\n"));

        // Neither request ever reached the backend.
        assertNull(seen.get("/here"));
    }

}
