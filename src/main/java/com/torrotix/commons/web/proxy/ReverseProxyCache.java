package com.torrotix.commons.web.proxy;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.log4j.Logger;

/**
 * The proxy's cache of responses, kept in memory and keyed by request method and URI. It is shared by all requests
 * of a servlet, so it is thread-safe; each cached response handed out is a copy of its own, to be closed by the
 * caller.
 */
public class ReverseProxyCache {

    private static final Logger log = Logger.getLogger(ReverseProxyCache.class);

    /** A stored response: status, headers and the whole entity. */
    private static class CachedResponse {
        /**
         * All copies share the entity array, each reading it through its own ByteArrayInputStream,
         * so the array must never be written after storing.
         */
        final int statusCode;
        final String statusReason;
        final List<ProxyResponseHeader> headers;
        final byte[] entity;

        CachedResponse(int statusCode, String statusReason, List<ProxyResponseHeader> headers, byte[] entity) {
            this.statusCode = statusCode;
            this.statusReason = statusReason;
            this.headers = headers;
            this.entity = entity;
        }
    }

    /**
     * No size limit and no expiry: one entry per key, kept until a later store replaces it.
     */
    private final ConcurrentMap<String, CachedResponse> responses = new ConcurrentHashMap<String, CachedResponse>();


    /**
     * @param request the request sent to the proxied server
     * @return the key of the request's responses in this cache
     */
    public String getCacheKey(HttpRequest request) {
        RequestLine requestLine = request.getRequestLine();
        // For example "GET /a/b?x=1". The query is part of the URI, so each query gets its own
        // entry. Request headers are not part of the key.
        return requestLine.getMethod() + " " + requestLine.getUri();
    }


    /**
     * @param key the cache key of the request
     * @return a new copy of the cached response, or null when none is cached
     */
    public ProxyResponse getCachedResponseForRequest(String key) {
        CachedResponse cached = responses.get(key);
        if (cached == null) {
            return null;
        }
        InputStream entity = cached.entity == null ? null : new ByteArrayInputStream(cached.entity);
        // The stored header list goes to each copy, and ProxyResponse copies it again.
        return new ProxyResponse(cached.statusCode, cached.statusReason, cached.headers, entity);
    }


    /**
     * Stores a response, replacing the one cached for the key. The response's entity stream is read to its end.
     *
     * @param key the cache key of the request
     * @param response the response to store
     * @throws IOException if the entity cannot be read
     */
    public void storeCachedResponseForRequest(String key, ProxyResponse response) throws IOException {
        byte[] entity = null;
        InputStream in = response.getEntity();
        if (in != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole entity is buffered in memory. The stream is read to its end here but not
            // closed.
            IO.copy(in, data);
            entity = data.toByteArray();
        }
        // Replaces any earlier entry. When two stores for one key race, the last put wins.
        responses.put(key, new CachedResponse(response.getStatusCode(), response.getStatusReason(),
                response.getHeaders(), entity));
        log.debug("Cached response for " + key + ", " + (entity == null ? 0 : entity.length) + " bytes");
    }

}
