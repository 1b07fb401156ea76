/*
 * Forwards each incoming request to one target origin set at init and relays the target's status,
 * headers and body back to the client. It uses Apache HttpClient with redirect following turned
 * off. `init` reads the target URI and the cache patterns; `service` builds the outgoing request
 * through `buildProxyRequest`, which filters headers and adds forwarding headers. For cacheable
 * requests `service` consults `ReverseProxyCache` to add If-Modified-Since, and it may store the
 * reply or serve the cached one instead. Location, Content-Location and Set-Cookie headers, and
 * HTML and CSS bodies, are rewritten so the target's origin and path become this servlet's. A
 * fresh HTTP client is built and closed for every request; `targetUri`, `cachePatterns` and
 * `cache` are shared by all requests.
 */
package com.torrotix.commons.web.proxy;

import com.torrotix.commons.httpcomponentsutil.CloseableHttpClientBuilder;
import com.torrotix.commons.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Extends `GenericServlet` rather than an HTTP servlet, so `service` casts to the HTTP request and
 * response types itself; a non-HTTP request would fail that cast with a ClassCastException.
 */
public class ReverseProxyServlet extends GenericServlet {

    /** Serial UID */
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ReverseProxyServlet.class);

    /** The init param key name for the target URI. */
    private static final String TARGET_INIT_PARAM = "target-uri";

    /** The default target if none is specified. */
    private static final String DEFAULT_TARGET = "http://localhost:8080";

    /**
     * Read once at class load from the system property, defaulting to 600000 ms (ten minutes), and
     * passed to every per-request client as its timeout.
     */
    public static final int PROXY_REQUEST_TIMEOUT_MILLIS =
            Integer.getInteger("com.torrotix.commons.web.proxy.ReverseProxyServlet.PROXY_REQUEST_TIMEOUT_MILLIS", 600000);

    /**
     * The init param key name for the list of cache patterns. The value is a newline separated list of Java pattern
     * matching Strings.
     */
    public static final String CACHE_PATTERNS_PARAM = "cache-patterns";

    /** Contains HTTP headers used only for 1 HTTP client<->proxy hop. */
    private static final Set<String> SINGLE_HOP_HEADERS;
    static {
        // Case-insensitive ordering lets `contains` match any casing of a header name, e.g.
        // "keep-alive" or "KEEP-ALIVE".
        SINGLE_HOP_HEADERS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        SINGLE_HOP_HEADERS.addAll(Arrays.asList(
                "Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
                "TE", "Trailers", "Transfer-Encoding", "Upgrade" ));
    }

    /** Contains HTTP headers that will not be copied/propagated. */
    private static final Set<String> PROXY_HEADERS;
    static {
        // Skipped when copying headers in both directions. X-Forwarded-*, Max-Forwards and Via are
        // regenerated in `buildProxyRequest`, and Host and Content-Length are left to the client
        // library and the entity. Because Content-Length is listed here, it is never copied from a
        // target response either.
        PROXY_HEADERS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        PROXY_HEADERS.addAll(Arrays.asList(
                "X-Forwarded-For", "X-Forwarded-Host", "X-Forwarded-Proto", "Max-Forwards",
                "Host", "Content-Length", "Via"));
    }

    /**
     * This strategy disables redirect processing from proxy replies. This is important for reverse proxy: redirects
     * should be passed back in the response to the client, not handled here.
     */
    private static final RedirectStrategy NO_FOLLOW_REDIRECT = new RedirectStrategy() {

        @Override
        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context)
                throws ProtocolException {
            // Returning false makes any 3xx reply from the target go back to the client as is, and
            // its Location header is then rewritten in `service`.
            return false;
        }

        @Override
        public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
                throws ProtocolException {
            return null;
        }

    };

    // state set during init()
    String targetOrigin;
    /**
     * Parsed from `targetOrigin`; its host, port and scheme address every outgoing request, and
     * its path and string form drive all the origin rewrites.
     */
    URI targetUri;
    /**
     * Stays empty until `init` assigns the parsed list, and an empty list makes `isCachableUri`
     * return false, so caching is off unless patterns are configured.
     */
    List<Pattern> cachePatterns = Collections.emptyList();
    /**
     * One cache instance per servlet, used by every concurrent call to `service`.
     */
    ReverseProxyCache cache = new ReverseProxyCache();


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        targetOrigin =
                StringUtils.defaultIfEmpty(
                        config.getInitParameter(TARGET_INIT_PARAM), DEFAULT_TARGET);
        // The trailing slash makes the target path end in "/". The rewrite methods then pad the
        // client-side path to match, so "/app/x" maps to "/proxy/x" and not "/proxyx".
        if (!targetOrigin.endsWith("/")) {
            targetOrigin += "/";
        }
        if (!targetOrigin.startsWith("http")) {
            targetOrigin = "http://" + targetOrigin;
        }

        try {
            // Wrapping the syntax error in a ServletException makes `init` fail, so the container
            // does not put the servlet into service.
            targetUri = new URI(targetOrigin);
        }
        catch (URISyntaxException e) {
            throw new ServletException(e);
        }

        String cachePatternsString = config.getInitParameter(CACHE_PATTERNS_PARAM);
        List<Pattern> cachePatterns = new ArrayList<Pattern>();
        if (StringUtils.isNotEmpty(cachePatternsString)) {
            // Splits on any line-ending style, trims each line and skips blank ones. An invalid
            // regex throws PatternSyntaxException here and aborts `init`.
            for (String line : cachePatternsString.split("\r\n|\r|\n")) {
                line = line.trim();
                if (StringUtils.isNotEmpty(line)) {
                    cachePatterns.add(Pattern.compile(line));
                }
            }
        }
        // The local list shadows the field and is published in one assignment, as an unmodifiable
        // view, only after every pattern has compiled.
        this.cachePatterns = Collections.unmodifiableList(cachePatterns);
    }


    @Override
    public void destroy() {
        // Nothing else is released here, because every HTTP client is created and closed inside
        // `service`.
        super.destroy();
    }


    @Override
    public void service(ServletRequest request, ServletResponse response)
            throws ServletException, IOException {
        HttpServletRequest clientRequest = (HttpServletRequest) request;
        HttpServletResponse clientResponse = (HttpServletResponse) response;

        String method = clientRequest.getMethod();
        // Only the exact value "0" triggers a local answer, and only for OPTIONS and TRACE. Other
        // methods with Max-Forwards 0 are still forwarded, carrying 0 as computed in
        // `buildProxyRequest`.
        if ("0".equals(clientRequest.getHeader("Max-Forwards"))) {
            if (method.equalsIgnoreCase("OPTIONS")) {
                doMyOptions(clientRequest, clientResponse);
                return;
            }
            else if (method.equalsIgnoreCase("TRACE")) {
                doMyTrace(clientRequest, clientResponse);
                return;
            }
        }

        // compute the path for proxy redirect replacements
        URI requestOriginUri = getRequestOriginUri(clientRequest);
        // This hop's Via entry, computed once and appended to whatever Via the target returns.
        String viaProxy = getViaServer(clientRequest);

        // compute in-request time, late modified comparison
        long origIfModSinceMillis = clientRequest.getDateHeader("If-Modified-Since");
        Date origIfModSince = null;
        if (origIfModSinceMillis >= 0L) {
            origIfModSince = new Date(origIfModSinceMillis);
        }

        BasicHttpEntityEnclosingRequest proxyRequest = buildProxyRequest(clientRequest);
        // A path relative to the target, with the query string, such as "/img/a.png?v=2". The
        // cache patterns are matched against this string.
        String requestURI = proxyRequest.getRequestLine().getUri();

        // check cache
        String cacheKey = cache.getCacheKey(proxyRequest);
        // HEAD is never cached. The URI must match a configured pattern and the request must carry
        // no body. The cache key is computed either way but is used only when `useCache` holds.
        boolean useCache = !"HEAD".equalsIgnoreCase(method)
                && isCachableUri(requestURI)
                && isCacheableRequest(requestURI, clientRequest);
        if (useCache) {
            log.debug("Found potentially cachable request " + requestURI);

            ProxyResponse cachedResponse = null;
            try {
                // The cached copy is opened only to read its Last-Modified and is closed in the
                // finally block. When the client had no date, or the cached date is later,
                // If-Modified-Since is replaced with the cached date so the target can answer 304.
                // For example, a client date of 10:00 and a cached date of 11:00 sends 11:00.
                cachedResponse = cache.getCachedResponseForRequest(cacheKey);
                if (cachedResponse != null) {
                    Date cachedLastModified = cachedResponse.getLastModified();
                    log.debug("Found cachable request with date " + cachedLastModified + " " + cacheKey);
                    if (origIfModSince == null || cachedLastModified.after(origIfModSince)) {
                        DateFormat fmt = ProxyResponse.newHeaderDateFormat();
                        String newLastMod = fmt.format(cachedLastModified);
                        log.debug("Using if-modified-since with date " + cachedLastModified + " " + cacheKey);
                        proxyRequest.setHeader("If-Modified-Since", newLastMod);
                    }
                }
            }
            finally {
                if (cachedResponse != null) {
                    cachedResponse.close();
                }
            }
        }

        // Builds a new client allowing 100 connections for this single request; it is closed in
        // the outer finally, so no connections are pooled between requests.
        CloseableHttpClientBuilder builder = new CloseableHttpClientBuilder();
        builder.setMaxConns(100);
        builder.setMaxConnsPerRoute(100);
        builder.setTimeoutMillis(PROXY_REQUEST_TIMEOUT_MILLIS);
        HttpClientBuilder clientBuilder = builder.buildClientBuilder();
        clientBuilder.setRedirectStrategy(NO_FOLLOW_REDIRECT);
        CloseableHttpClient proxyHttp = clientBuilder.build();

        try {
            // fetch
            HttpHost target = new HttpHost(targetUri.getHost(), targetUri.getPort(), targetUri.getScheme());
            CloseableHttpResponse serverResponse = proxyHttp.execute(target, proxyRequest);
            try {
                ProxyResponseFactory factory = new ProxyResponseFactory();
                ProxyResponse proxyResponse = factory.fromCloseableHttpResponse(serverResponse);

                if (useCache) {
                    // check if request should be cached, update (or get and use) the cache
                    ProxyResponse responseFromCache = null;
                    // A 200 reply with Last-Modified, no Set-Cookie and no blocking Cache-Control
                    // is stored and then read back. The client is then served the copy from the
                    // cache rather than `proxyResponse`.
                    if (shouldUpdateCache(serverResponse)) {
                        log.debug("Updating cache with request: " + proxyRequest
                                + ", response: " + serverResponse);
                        cache.storeCachedResponseForRequest(cacheKey, proxyResponse);
                        responseFromCache = cache.getCachedResponseForRequest(cacheKey);
                    }
                    else if (proxyResponse.getStatusCode() == 304) {
                        // not modified since the cached copy, serve the cached response
                        Date lastModified = proxyResponse.getLastModified();
                        // On a 304 the cached copy is served when the client sent no date, when
                        // the target gave no Last-Modified, or when the target's date is later
                        // than the client's. Otherwise the 304 passes through, because the
                        // client's own copy is current. If nothing is cached, the lookup returns
                        // null and the 304 also passes through.
                        if (origIfModSince == null
                                || lastModified == null
                                || lastModified.after(origIfModSince)) {
                            responseFromCache = cache.getCachedResponseForRequest(cacheKey);
                        }
                    }

                    // if we have a newer response, replace fetch response with cached
                    if (responseFromCache != null) {
                        log.debug("Using cached response response: " + serverResponse);
                        proxyResponse = responseFromCache;
                    }
                }

                // respond to the client request
                try {
                    // send status
                    int statusCode = proxyResponse.getStatusCode();
                    String reason = proxyResponse.getStatusReason();
                    setStatus(clientResponse, statusCode, reason);

                    // check response mime type, to decide whether the entity gets rewritten
                    String mimeType = proxyResponse.getMimeType();
                    Charset charset = proxyResponse.getCharset();
                    // Only HTML and CSS bodies are rewritten, and this flag also decides below
                    // whether Content-Length is dropped and whether the body is buffered as text.
                    boolean rewriteEntity = "text/html".equalsIgnoreCase(mimeType)
                            || "text/css".equalsIgnoreCase(mimeType);

                    // send headers
                    for (ProxyResponseHeader header : proxyResponse.getHeaders()) {
                        String headerName = header.getName();
                        String headerValue = header.getValue();

                        // rewrite redirect URLs
                        if (headerName.equalsIgnoreCase("Location")
                                || headerName.equalsIgnoreCase("Content-Location")) {
                            // Maps target URLs and paths in redirect targets to the client-facing
                            // origin; see `replaceLocationOrigin`.
                            headerValue = replaceLocationOrigin(headerValue, requestOriginUri);
                        }

                        // send certain headers once with value
                        if(headerName.equalsIgnoreCase("Content-Type")) {
                            // Content-Type goes through `setContentType`, which replaces rather
                            // than adds, so only the last such header takes effect.
                            clientResponse.setContentType(headerValue);
                        }
                        else {
                            // A rewritten body changes length, so its Content-Length must not be
                            // sent. Hop-by-hop and proxy headers are also withheld, and the
                            // container then decides how the body length is signalled.
                            if ((rewriteEntity && headerName.equalsIgnoreCase("Content-Length"))
                                    || ReverseProxyServlet.SINGLE_HOP_HEADERS.contains(headerName)
                                    || ReverseProxyServlet.PROXY_HEADERS.contains(headerName)) {
                                continue;
                            }

                            // rewrite cookie path
                            if("Set-Cookie".equalsIgnoreCase(headerName)) {
                                // Adapts the Secure flag, domain and path of the cookie to the
                                // client side; see `rewriteSetCookie`.
                                headerValue = rewriteSetCookie(headerValue, clientRequest);
                            }

                            // all other headers
                            clientResponse.addHeader(headerName, headerValue);
                        }
                    }

                    // send updated Via header info
                    String via = "";
                    // Chains this hop after the target's own Via. For example a target value of
                    // "1.1 app" becomes "1.1 app, HTTP/1.1 host:80".
                    ProxyResponseHeader viaHeader = proxyResponse.getFirstHeader("Via");
                    if (viaHeader != null && StringUtils.isNotEmpty(viaHeader.getValue())) {
                        via += viaHeader.getValue() + ", ";
                    }
                    via += viaProxy;
                    clientResponse.setHeader("Via", via);

                    // send entity to client, rewriting proxy paths for HTML and CSS
                    OutputStream out = clientResponse.getOutputStream();
                    try {
                        InputStream entity = proxyResponse.getEntity();
                        try {
                            if (entity != null) {
                                // do path rewrite for certain mime types
                                if (rewriteEntity) {
                                    // Falls back to UTF-8 when the response declares no charset.
                                    // The whole body is read into a String, so rewritten responses
                                    // are held fully in memory.
                                    Charset htmlCharSet = ObjectUtils.defaultIfNull(charset, IO.utf8());
                                    String html = IO.readText(entity, htmlCharSet);
                                    html = replaceHtmlOrigin(html, requestOriginUri);
                                    IO.writeText(out, html, htmlCharSet);
                                }
                                // raw copy (such as binary data)
                                else {
                                    // Any other type, such as an image, is streamed byte for byte
                                    // without being buffered.
                                    IO.copy(entity, out);
                                }
                            }
                        }
                        finally {
                            IO.close(entity);
                        }
                    }
                    finally {
                        // Closing the servlet output stream completes the response body for the
                        // client.
                        IO.close(out);
                    }
                }
                finally {
                    proxyResponse.close();
                }
            }
            finally {
                serverResponse.close();
            }
        }
        finally {
            proxyHttp.close();
        }
    }


    protected URI getRequestOriginUri(HttpServletRequest request) throws ServletException {
        URI requestOriginUri;
        try {
            requestOriginUri =
                    new URI(request.getScheme(), null, request.getServerName(),
                            request.getServerPort(), request.getServletPath(), null, null);
        }
        catch (URISyntaxException e) {
            throw new ServletException(e);
        }
        return requestOriginUri;
    }


    /**
     * Creates the outgoing request for `service`. It holds the target-relative path and query, the
     * filtered client headers, the regenerated forwarding headers, and an entity streaming the
     * client body.
     */
    protected BasicHttpEntityEnclosingRequest buildProxyRequest(HttpServletRequest request)
            throws ServletException, IOException {
        // get request URI
        String method = request.getMethod();
        String requestURI = request.getRequestURI();
        String requestContentType = request.getContentType();
        int contentLength = request.getContentLength();

        // path is the part of the requestURI minus the servlet path
        String servletPath = request.getServletPath();
        // Removes the servlet path only when the request URI starts with it, so "/proxy/img/a.png"
        // under servlet path "/proxy" becomes "/img/a.png". The raw query string is then appended
        // after "?".
        String path = StringUtils.removeStart(requestURI, servletPath);

        // add the query string to the path when present
        String targetPath = path;
        if (request.getQueryString() != null) {
            targetPath += "?" + request.getQueryString();
        }

        BasicHttpEntityEnclosingRequest proxyRequest =
                new BasicHttpEntityEnclosingRequest(method, targetPath);

        // copy headers, except single hop and proxy headers
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String headerName = headers.nextElement();
            // Every value of a multi-valued header is copied. Names in either excluded set are
            // skipped in any casing.
            if (!SINGLE_HOP_HEADERS.contains(headerName)
                    && !PROXY_HEADERS.contains(headerName)) {
                Enumeration<String> headerValues = request.getHeaders(headerName);
                while (headerValues.hasMoreElements()) {
                    String headerValue = headerValues.nextElement();
                    proxyRequest.addHeader(headerName, headerValue);
                }
            }
        }

        // add updated Max-Forwards header
        String maxForwards = request.getHeader("Max-Forwards");
        if (maxForwards != null) {
            try {
                // Decrements the hop count and clamps it at 0, so "5" becomes "4" and "0" stays
                // "0". A non-numeric value is logged and not forwarded, since the copy loop
                // already skipped it.
                int maxRemaining = Math.max(Integer.parseInt(maxForwards, 10) - 1, 0);
                proxyRequest.addHeader("Max-Forwards", String.valueOf(maxRemaining));
            }
            catch (NumberFormatException nfe) {
                log.debug("Bad Max-Forwards header " + nfe, nfe);
            }
        }

        // add X-Forwarded-For, add X-Forwarded-Host
        String forwardedFor = StringUtils.defaultString(request.getHeader("X-Forwarded-For"));
        if (StringUtils.isEmpty(forwardedFor)) {
            forwardedFor = request.getRemoteHost();
        }
        forwardedFor += ", " + request.getServerName();
        proxyRequest.addHeader("X-Forwarded-For", forwardedFor);
        if (request.getHeader("X-Forwarded-Host") == null) {
            proxyRequest.addHeader("X-Forwarded-Host", request.getServerName());
        }
        if (request.getHeader("X-Forwarded-Proto") == null) {
            proxyRequest.addHeader("X-Forwarded-Proto", request.getScheme());
        }

        // update or add Via info for this proxy hop
        String via = StringUtils.defaultString(request.getHeader("Via"));
        if (StringUtils.isNotEmpty(via)) {
            via += ", ";
        }
        via += getViaServer(request);
        proxyRequest.addHeader("Via", via);

        // set the request entity
        ContentType requestMime = null;
        if (requestContentType != null) {
            requestMime = ContentType.parse(requestContentType);
        }
        // Every method gets an entity wrapping the client's input stream. The body is streamed,
        // not buffered, and a length of -1 means the servlet reported the length as unknown.
        HttpEntity entity = new InputStreamEntity(request.getInputStream(), contentLength, requestMime);
        proxyRequest.setEntity(entity);

        return proxyRequest;
    }


    /**
     * Formats this hop as protocol, server name and port, e.g. "HTTP/1.1 www:8443". The same value
     * is used for the outgoing request Via and the outgoing response Via.
     */
    private String getViaServer(HttpServletRequest clientRequest) {
        return clientRequest.getProtocol() + " " + clientRequest.getServerName()
                + ":" + clientRequest.getServerPort();
    }


    private void setStatus(HttpServletResponse response, int status, String reason) {
        response.setStatus(status, reason);
    }


    String replaceLocationOrigin(String content, URI requestOriginUri) {
        String result = content;

        String path = targetUri.getPath();
        String newPath = requestOriginUri.getPath();
        if (path.endsWith("/") && !newPath.endsWith("/")) {
            newPath += "/";
        }

        String uri = targetUri.toString();
        String newUri = requestOriginUri.toString();
        if (uri.endsWith("/") && !newUri.endsWith("/")) {
            newUri += "/";
        }

        if (result.startsWith(path)) {
            result = newPath + result.substring(path.length());
        }
        if (result.startsWith(uri)) {
            result = newUri + result.substring(uri.length());
        }

        return result;
    }


    /**
     * Plain text substitution with no HTML parsing. Only double-quoted href, src and action values
     * are matched, while url() is matched with double, single or no quotes. The full URI is
     * replaced before the path; the rewritten URI begins with the client scheme rather than the
     * target path, so the path pass does not touch it again.
     */
    String replaceHtmlOrigin(String content, URI requestOriginUri) {
        String result = content;

        String path = targetUri.getPath();
        String newPath = requestOriginUri.getPath();
        if (path.endsWith("/") && !newPath.endsWith("/")) {
            newPath += "/";
        }

        String uri = targetUri.toString();
        String newUri = requestOriginUri.toString();
        if (uri.endsWith("/") && !newUri.endsWith("/")) {
            newUri += "/";
        }

        // URI replacements
        result = result.replace("href=\"" + uri, "href=\"" + newUri);
        result = result.replace("href=\"" + path, "href=\"" + newPath);
        result = result.replace("src=\"" + uri, "src=\"" + newUri);
        result = result.replace("src=\"" + path, "src=\"" + newPath);
        result = result.replace("action=\"" + uri, "action=\"" + newUri);
        result = result.replace("action=\"" + path, "action=\"" + newPath);

        // CSS and inline style URL replacements
        result = result.replace("url(\"" + uri, "url(\"" + newUri);
        result = result.replace("url(\"" + path, "url(\"" + newPath);
        result = result.replace("url('" + uri, "url('" + newUri);
        result = result.replace("url('" + path, "url('" + newPath);
        result = result.replace("url(" + uri, "url(" + newUri);
        result = result.replace("url(" + path, "url(" + newPath);

        return result;
    }


    /**
     * Drops the literal " Secure;" for plain HTTP clients and removes any "domain=...;" attribute
     * in any case, including its semicolon. It then replaces "path=" followed by the target path
     * with the context path, so with target path "/app/" and context "/shop", "path=/app/" becomes
     * "path=/shop".
     */
    String rewriteSetCookie(String headerValue, HttpServletRequest clientRequest) {
        String resultHeaderValue = headerValue;
        if (!clientRequest.isSecure()) {
            resultHeaderValue = resultHeaderValue.replace(" Secure;", "");
        }

        //Drop the domain and rewrite the path
        resultHeaderValue = resultHeaderValue.replaceAll("(?i)domain=([^;]+;)", "");
        String contextPath = getServletContext().getContextPath();
        // An empty context path means the root application, which maps to cookie path "/".
        if(contextPath.isEmpty()) {
            contextPath = "/";
        }
        String targetPath = targetUri.getPath();
        resultHeaderValue = resultHeaderValue.replace("path=" + targetPath, "path=" + contextPath);

        log.trace("Rewrote set-cookie header \"" + headerValue + "\" to \"" + resultHeaderValue);

        return resultHeaderValue;
    }


    /**
     * Each pattern must match the whole target-relative URI, including its query string, because
     * `matches` is used rather than `find`. The first match ends the loop.
     */
    boolean isCachableUri(String uriPath) {
        // check if cacheable path
        boolean result = false;
        for (Pattern p : cachePatterns) {
            if (p.matcher(uriPath).matches()) {
                result = true;
                break;
            }
        }
        return result;
    }


    /**
     * Treats a request as cacheable only when it carries no body data. Content length 0, or a
     * missing content type, counts as empty. An unknown length of -1 counts as data. Multipart
     * requests with a known length are checked against their terminating boundary. Any other typed
     * request with a positive length counts as data.
     */
    boolean isCacheableRequest(String requestUri, HttpServletRequest clientRequest) {
        String clientContentType = clientRequest.getContentType();
        int contentLength = clientRequest.getContentLength();
        String traceMsg =
                String.format("[uri=%s, Content-Type=%s, Content-Length=%s]",
                        requestUri, clientContentType, contentLength);

        boolean hasEntityData = true;
        if (contentLength == 0) {
            // always cache, servlet reports non-zero for chunked
            log.trace("Request has empty content entity " + traceMsg);
            hasEntityData = false;
        }
        else if (clientContentType == null) {
            // always cache, no content type
            log.trace("Request has empty content entity, " + traceMsg);
            hasEntityData = false;
        }
        else if (contentLength == -1) {
            // never cache, chunked or no content checking
            hasEntityData = true;
        }
        else if (clientContentType.startsWith("multipart/")) {
            // A multipart body no longer than its closing boundary line holds no parts. For
            // boundary "xyz" that line is "--xyz--\r\n", 9 characters, so a content length of 9 or
            // less counts as empty.
            ContentType clientMime = ContentType.parse(clientContentType);
            String boundary = clientMime.getParameter("boundary");
            String termBoundary = "--" + boundary + "--\r\n";
            if (termBoundary.length() >= contentLength) {
                // multi-part, no data chunk, always cache
                log.trace("Request has empty multi-part content entity, " + traceMsg);
                hasEntityData = false;
            }
        }
        if (hasEntityData) {
            log.debug("Request has non-empty content entity, not cachable by proxy, " + traceMsg);
        }

        return !hasEntityData;
    }


    boolean shouldUpdateCache(CloseableHttpResponse response) {
        // check if response has no or expires-now cache headers
        for (Header h : response.getHeaders("Cache-Control")) {
            for (HeaderElement directive : h.getElements()) {
                String directiveName = directive.getName();
                if (directiveName.equalsIgnoreCase("no-cache")
                        || directiveName.equalsIgnoreCase("no-store")
                        || directiveName.equalsIgnoreCase("private")) {
                    return false;
                }
            }
        }

        // otherwise check if response is cacheable
        boolean cacheableStatus = response.getStatusLine().getStatusCode() == 200
                && response.containsHeader("Last-Modified");

        // it is possible that cache result interferes with set-cookie, so avoid caching
        if (cacheableStatus
                && response.containsHeader("Set-Cookie")) {
            log.debug("Response included set-cookie, may not be cached");
            cacheableStatus = false;
        }

        return cacheableStatus;
    }


    /** Handle OPTIONS for Max-Forwards: 0. */
    protected void doMyOptions(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IOException {
        // Answered locally with a fixed Allow list and a 204, so the target is never asked.
        // Closing the stream sends the empty response.
        httpResponse.setHeader("ALLOW", "DELETE, GET, HEAD, OPTIONS, POST, PUT, TRACE");
        httpResponse.setStatus(204);
        IO.close(httpResponse.getOutputStream());
    }


    /** Handle TRACE for Max-Forwards: 0. */
    protected void doMyTrace(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IOException {
        String CRLF = "\r\n";
        // Echoes the request line and headers as a message/http body. Only the first value of each
        // header is included, and the query string is absent because `getRequestURI` excludes it.
        StringBuilder buffer = new StringBuilder("TRACE ").append(httpRequest.getRequestURI())
                .append(" ").append(httpRequest.getProtocol());

        Enumeration<String> reqHeaderEnum = httpRequest.getHeaderNames();
        while (reqHeaderEnum.hasMoreElements()) {
            String headerName = reqHeaderEnum.nextElement();
            buffer.append(CRLF).append(headerName).append(": ")
                    .append(httpRequest.getHeader(headerName));
        }
        buffer.append(CRLF);
        // The length is counted in characters, and it matches the bytes written when every
        // character is single-byte.
        int responseLength = buffer.length();

        httpResponse.setContentType("message/http");
        httpResponse.setContentLength(responseLength);
        ServletOutputStream out = httpResponse.getOutputStream();
        out.print(buffer.toString());
        out.close();
    }

}
