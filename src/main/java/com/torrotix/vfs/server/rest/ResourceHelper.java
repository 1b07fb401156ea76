/*
 * Static factories for the JAX-RS responses the resources share: 200 with or without an entity, a
 * bare 404, and 500 responses whose body is a throwable's toString or a given string.
 */
package com.torrotix.vfs.server.rest;

import javax.ws.rs.core.Response;

public class ResourceHelper {

    public static Response createOkResponse() {
        return Response.ok().build();
    }
    
    public static Response createOkResponse(Object obj) {
        return Response.ok(obj).build();
    }
    
    public static Response createNotFoundResponse() {
        return Response.status(Response.Status.NOT_FOUND).build();
    }
    
    public static Response createInternalErrorResponse(Throwable t) {
        // The body carries only the throwable's toString, which is its class name and message, not
        // its stack trace.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(t.toString()).build();
    }
    
    public static Response createInternalErrorResponseFromString(String s) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(s).build();
    }
    
}
