/*
 * Resolves a JSON array of hash strings to stored files for the v1 list writer, keeping one entry
 * per input hash in the same order. A hash with no regular file in the store yields a null entry.
 * A malformed array element turns into a 400 response that carries the JSON error message.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;

@Path("/files")
public class FilesResource {

    @Context ServletContext context;
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/x-torrotix.vfs.v1")
    public List<File> getFiles(JSONArray hashes) {
        List<File> result = new ArrayList<File>();
        
        FileStore fileStore = (FileStore) context.getAttribute(FileStore.class.getName());
        try {
            for (int i = 0; i < hashes.length(); i++) {
                String hashStr = hashes.getString(i);
                Hash hash = Hash.hashForString(hashStr);
                File file = fileStore.getFile(hash);
                // isFile rules out directories as well as paths that do not exist.
                if (file != null && file.isFile()) {
                    result.add(file);
                }
                else {
                    // The null keeps the slot, so for two hashes where only the second is stored,
                    // the result is [null, file].
                    result.add(null);
                }
            }
        }
        catch (JSONException e) {
            Response response = Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid format: " + e.getMessage()).build();
                throw new WebApplicationException(response);
        }

        return result;
    }
}
