/*
 * Writes a List<File> as a vendor v1 response body, with one FileTransferCodec record per entry in
 * list order. JAX-RS selects this provider through isWriteable and then calls writeTo. When the
 * request's Accept-Encoding mentions gzip, writeTo compresses the output at the fastest level.
 * Null or unopenable entries are still encoded, empty, so positions in the output match positions
 * in the list.
 */
package com.torrotix.vfs.server.rest;

import com.sun.jersey.api.client.GenericType;
import com.torrotix.vfs.common.FileTransferCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Produces("application/x-torrotix.vfs.v1")
@Provider
public class FileListMessageBodyWriter implements MessageBodyWriter<List<File>> {
    
    private static final MediaType V1_TYPE = MediaType.valueOf("application/x-torrotix.vfs.v1");
    
    @Context
    HttpHeaders requestHeaders;
    
    @Override
    public long getSize(List<File> t, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // -1 tells JAX-RS the length is not known in advance, so this method supplies no
        // Content-Length.
        return -1;
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // The anonymous subclass captures the full generic type List<File>, so a List of another
        // element type is rejected even though its raw class passes the first check.
        GenericType<List<File>> typeToken = new GenericType<List<File>>() {};
        return (List.class.isAssignableFrom(type)
                && typeToken.getType().equals(genericType)
                && mediaType.equals(V1_TYPE));
    }

    @Override
    public void writeTo(List<File> t, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        
        // Decided before anything is written, because the Content-Encoding header can only be
        // added to the response before the body starts.
        boolean gzip = isUseCompression();
        if (gzip) {
            httpHeaders.putSingle("Content-Encoding", "gzip");
            // The instance initializer sets the stream's protected Deflater, trading compression
            // ratio for speed.
            entityStream = new GZIPOutputStream(entityStream) {{
               def.setLevel(Deflater.BEST_SPEED);
            }};
        }

        for (File file: t) {
            long size = 0;
            FileInputStream contentStream = null;
            if (file != null) {
                try {
                    // The file is opened before its length is read, so if opening throws
                    // FileNotFoundException the entry is encoded with a null stream and size 0.
                    contentStream = new FileInputStream(file);
                    size = file.length();
                }
                catch (FileNotFoundException e) { }
            }
            
            try {
                FileTransferCodec codec = new FileTransferCodec();
                codec.encode(entityStream, contentStream, size);
            }
            finally {
                if (contentStream != null) {
                    contentStream.close();
                }
            }
        }

        // finish writes the gzip trailer without closing the underlying stream, which stays owned
        // by the container.
        if (gzip) {
            ((GZIPOutputStream) entityStream).finish();
        }
    }

    private boolean isUseCompression() {
        boolean result = false;
        
        // Any header value containing gzip counts, so "deflate, gzip" gives true, and an absent
        // header gives false.
        List<String> encodings = requestHeaders.getRequestHeader("Accept-Encoding");
        if (encodings != null) {
            for (String encoding: encodings) {
                if (encoding.contains("gzip")) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
}
