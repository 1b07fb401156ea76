package com.torrotix.commons.web.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;

/**
 * A response of the proxied server as the proxy hands it on: status, headers and the entity stream. Closing it closes
 * the entity stream.
 */
public class ProxyResponse implements Closeable {

    private final int statusCode;
    private final String statusReason;
    private final List<ProxyResponseHeader> headers;
    private final InputStream entity;


    /**
     * @param statusCode the HTTP status code
     * @param statusReason the HTTP status reason phrase
     * @param headers the response headers, in order
     * @param entity the entity stream, or null when the response has no entity
     */
    public ProxyResponse(int statusCode, String statusReason, List<ProxyResponseHeader> headers, InputStream entity) {
        this.statusCode = statusCode;
        this.statusReason = statusReason;
        // Copied, then wrapped, so later changes to the caller's list don't show and getHeaders
        // can hand out the list as it is.
        this.headers = Collections.unmodifiableList(new ArrayList<ProxyResponseHeader>(headers));
        this.entity = entity;
    }


    /**
     * @return a new format for HTTP header dates (RFC 1123, GMT); a format is not thread-safe, so each caller gets
     *         its own
     */
    public static DateFormat newHeaderDateFormat() {
        // Locale.US keeps day and month names in English whatever the default locale. Dates are
        // written in GMT, as HTTP headers require.
        DateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt;
    }


    /**
     * @return the date of the Last-Modified header, or null when it is missing or not a date
     */
    public Date getLastModified() {
        ProxyResponseHeader header = getFirstHeader("Last-Modified");
        // DateUtils.parseDate returns null for a value it cannot parse.
        return header == null ? null : DateUtils.parseDate(header.getValue());
    }


    /**
     * @return the HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }


    /**
     * @return the HTTP status reason phrase
     */
    public String getStatusReason() {
        return statusReason;
    }


    /**
     * @return the mime type of the Content-Type header, or null without one
     */
    public String getMimeType() {
        ContentType contentType = getContentType();
        return contentType == null ? null : contentType.getMimeType();
    }


    /**
     * @return the charset of the Content-Type header, or null when it names none
     */
    public Charset getCharset() {
        ContentType contentType = getContentType();
        return contentType == null ? null : contentType.getCharset();
    }


    /**
     * @return all response headers, in order
     */
    public List<ProxyResponseHeader> getHeaders() {
        return headers;
    }


    /**
     * @param name the header name, case-insensitive
     * @return the first header of that name, or null
     */
    public ProxyResponseHeader getFirstHeader(String name) {
        for (ProxyResponseHeader header : headers) {
            // HTTP header names are case-insensitive, so "content-type" finds "Content-Type".
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }


    /**
     * @return the entity stream, or null when the response has no entity
     */
    public InputStream getEntity() {
        return entity;
    }


    @Override
    public void close() throws IOException {
        // With no entity there is nothing to close.
        if (entity != null) {
            entity.close();
        }
    }


    private ContentType getContentType() {
        ProxyResponseHeader header = getFirstHeader("Content-Type");
        // The Content-Type header is parsed again on every call, so getMimeType and getCharset
        // each parse it.
        return header == null ? null : ContentType.parse(header.getValue());
    }

}
