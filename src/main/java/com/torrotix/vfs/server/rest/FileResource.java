/*
 * Streams one stored file, addressed by the hash string in the URL path, as an octet-stream
 * response. The FileStore is read from the servlet context under its class name. Any exception
 * during lookup or opening is logged and becomes a 500 response.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.FileInputStream;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

@Path("/file")
public class FileResource {

    private static Logger log = Logger.getLogger(RepositoryResource.class);
    
    @Context UriInfo uriInfo;
    @Context ServletContext context;
    
    @GET @Path("/{hash}")
    public Response getFile(@PathParam("hash") String hashStr) {
        Response response = null;
        
        try {
            Hash hash = Hash.hashForString(hashStr);
            FileStore fileStore = (FileStore) context
                    .getAttribute(FileStore.class.getName());
            File file = fileStore.getFile(hash);
            // A store that returns no file and a path that no longer exists on disk both produce
            // 404.
            if (file == null || !file.exists()) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                FileInputStream input = new FileInputStream(file);
                // The open stream is handed to JAX-RS to write out, and Content-Length is the file
                // length read at this point.
                response = Response.ok(input, MediaType.APPLICATION_OCTET_STREAM)
                        .header("Content-Length", file.length())
                        .build();
            }
        } 
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        
        return response;
    }
}
