/*
 * A JAX-RS resource under /repo that creates repositories, returns repositories and change sets as
 * JSON, labels change sets, and copies a change set either to another server or to a TorroTix
 * Deploy component version. Each request looks up the RepositoryFactory, and for copies the
 * FileStore, in servlet context attributes keyed by class name, opens the repository, and closes
 * it in a finally block. A hash segment of "head", "trunk" or "latest", in any case, selects the
 * latest change set; any other text is parsed as a Hash. An unknown repository or change set gives
 * a not found response, and every exception is logged and turned into an internal error response.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.server.transfer.ChangeSetTransfer;
import com.torrotix.vfs.server.transfer.TorroTixDeployTransfer;
import com.torrotix.vfs.store.FileStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/repo")
public class RepositoryResource {

    private static Logger log = Logger.getLogger(RepositoryResource.class);

    /**
     * Injected per request; used only to build the Location of a newly created repository.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Holds the shared RepositoryFactory and FileStore under their class names; if an attribute is
     * missing, the null dereference is caught and answered as an internal error.
     */
    @Context
    ServletContext context;

    /**
     * POST /repo answers 201 CREATED with the new repository's URI in the Location header.
     */
    @POST
    public Response createRepositoryWithCreatedResponse() {
        return createRepository(Response.Status.CREATED);
    }

    /**
     * POST /repo/create answers 200 OK with the new repository ID as the body instead of a
     * Location header.
     */
    @POST
    @Path("/create")
    public Response createRepositoryWithOkResponse() {
        return createRepository(Response.Status.OK);
    }

    /**
     * Both POST endpoints share this path; the status chooses between a body carrying the ID and a
     * Location header.
     */
    private Response createRepository(Response.Status responseStatus) {
        Response response = null;
        RepositoryFactory repositoryFactory = (RepositoryFactory) context.getAttribute(RepositoryFactory.class
                .getName());

        Repository repository = null;
        try {
            // The new repository is only needed for its ID, so it is closed in the finally block
            // once the response is built.
            repository = repositoryFactory.createRepository();

            if (Response.Status.OK.equals((responseStatus))) {
                response = ResourceHelper.createOkResponse(repository.getId().toString());
            }
            else if (Response.Status.CREATED.equals((responseStatus))) {
                // Builds the base URI, then this class's /repo path, then getRepository's /{id}
                // template with the new ID filled in, giving /repo/<uuid>.
                URI uri = uriInfo.getBaseUriBuilder().path(getClass()).path(getClass(), "getRepository")
                        .build(repository.getId());
                response = Response.created(uri).build();
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        finally {
            if (null != repository) {
                // Runs on success and failure alike, so a repository that was opened is not left
                // open.
                repository.close();
            }
        }

        return response;
    }

    @GET
    @Path("/{id}")
    public Response getRepository(@PathParam("id") String id) {
        Response response = null;

        Repository repository = null;
        try {
            // A malformed ID makes UUID.fromString throw IllegalArgumentException, so it yields an
            // internal error rather than not found.
            repository = getRepositoryForId(id);
            if (repository == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                // The repository is converted to its client form while it is still open, before
                // the finally block closes it.
                ClientRepository transferObject = repository.toClientObject();
                response = ResourceHelper.createOkResponse(transferObject.toJSON());
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        finally {
            if (repository != null) {
                repository.close();
            }
        }

        return response;
    }

    @GET
    @Path("/{id}/{hash}")
    public Response getChangeSet(@PathParam("id") String id, @PathParam("hash") String hash) {

        Response response = null;
        Repository repository = null;

        try {
            repository = getRepositoryForId(id);
            if (repository == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                ChangeSet changeSet;

                // These keywords are checked before hash parsing, so they never reach
                // Hash.hashForString.
                if ("head".equalsIgnoreCase(hash) || "trunk".equalsIgnoreCase(hash) || "latest".equalsIgnoreCase(hash)) {
                    changeSet = repository.getLatestChangeSet();
                }
                else {
                    // Text that is not ALGORITHM{hex} throws IllegalArgumentException and yields
                    // an internal error; for example "SHA-256{9f86d0}" parses to algorithm SHA-256
                    // with value 9f86d0, while "SHA-256{zz}" fails.
                    changeSet = repository.getChangeSetByHash(Hash.hashForString(hash));
                }

                if (changeSet == null) {
                    response = ResourceHelper.createNotFoundResponse();
                }
                else {
                    ClientChangeSet transferObject = changeSet.toClientObject();
                    response = ResourceHelper.createOkResponse(transferObject.toJSON());
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        finally {
            if (repository != null) {
                repository.close();
            }
        }

        return response;
    }

    @GET
    @Path("/{id}/byLabel/{label}")
    public Response getChangeSetByLabel(@PathParam("id") String id, @PathParam("label") String label) {
        Response response = null;
        Repository repository = null;
        try {
            repository = getRepositoryForId(id);
            if (repository == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                // Uses the same keyword rule as hashes, so a label named "head", "trunk" or
                // "latest" resolves to the latest change set rather than to a labelled one.
                ClientChangeSet transferObject = getClientChangeSetByLabel(repository, label);
                if (transferObject == null) {
                    response = ResourceHelper.createNotFoundResponse();
                }
                else {
                    response = ResourceHelper.createOkResponse(transferObject.toJSON());
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        finally {
            if (repository != null) {
                repository.close();
            }
        }

        return response;
    }

    /**
     * Static and free of request state; returns null when neither the latest change set nor the
     * label resolves, and callers map that to not found.
     */
    public static ClientChangeSet getClientChangeSetByLabel(Repository repository, String label) throws IOException,
            FileNotFoundException {
        ChangeSet changeSet;
        if ("head".equalsIgnoreCase(label) || "trunk".equalsIgnoreCase(label) || "latest".equalsIgnoreCase(label)) {
            changeSet = repository.getLatestChangeSet();
        }
        else {
            changeSet = repository.getChangeSetByLabel(label);
        }

        if (changeSet != null) {
            return changeSet.toClientObject();
        }
        return null;
    }

    /**
     * The factory is read from the context on each call; callers treat a null result as an unknown
     * repository.
     */
    private Repository getRepositoryForId(String id) throws IOException {
        UUID repositoryId = UUID.fromString(id);
        RepositoryFactory repositoryFactory = (RepositoryFactory) context.getAttribute(RepositoryFactory.class
                .getName());
        return repositoryFactory.getRepository(repositoryId);
    }

    @POST
    @Path("/{id}/{hash}/label/{label}")
    public Response applyLabelToChangeSet(@PathParam("id") String id, @PathParam("hash") String hash,
            @PathParam("label") String label, @FormParam("user") String user, @FormParam("comment") String comment) {
        Response response = null;

        // The parameters, including user and comment, are logged only at trace level.
        log.trace("Apply label to changeset");
        log.trace("Parameters : ");
        log.trace("id : " + id);
        log.trace("hash : " + hash);
        log.trace("label : " + label);
        log.trace("user : " + user);
        log.trace("comment : " + comment);

        Repository repository = null;
        try {
            repository = getRepositoryForId(id);
            if (repository == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                ChangeSet changeSet;

                if ("head".equalsIgnoreCase(hash) || "trunk".equalsIgnoreCase(hash) || "latest".equalsIgnoreCase(hash)) {
                    changeSet = repository.getLatestChangeSet();
                }
                else {
                    changeSet = repository.getChangeSetByHash(Hash.hashForString(hash));
                }

                if (changeSet == null) {
                    response = ResourceHelper.createNotFoundResponse();
                }
                else {
                    changeSet.toClientObject();
                    // The label is applied to the resolved change set's own hash, so a keyword
                    // such as "head" labels whichever change set is latest at that moment.
                    repository.labelChangeSet(label, changeSet.getHash(), user, comment);
                    // Success has no body, only the OK status.
                    response = ResourceHelper.createOkResponse();
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);

        }
        finally {
            if (repository != null) {
                repository.close();
            }
        }

        return response;
    }

    /**
     * Copy the files in the specified change set to the specified server.
     * 
     * @param hash
     *            The hash of the change to be copied.
     * @return 201 CREATED if successful, 404 NOT FOUND if the repository or
     *         change set is missing. Else, 500 INTERNAL ERROR.
     */
    @POST
    @Path("/{id}/{hash}/copyToServer")
    public Response copyToServer(
            @PathParam("id") String id, 
            @PathParam("hash") String hash, 
            JSONObject json) {
        Response response = null;
        Repository repository = null;
        try {
            // "url" and "repo" are required, and a missing one throws JSONException, giving an
            // internal error; "label" is optional and defaults to null.
            String url = json.getString("url");
            String repositoryId = json.getString("repo");
            String label = json.optString("label", null);

            repository = getRepositoryForId(id);
            if (repository == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                ChangeSet changeSet;
                if ("head".equalsIgnoreCase(hash) || "trunk".equalsIgnoreCase(hash) 
                        || "latest".equalsIgnoreCase(hash)) {
                    changeSet = repository.getLatestChangeSet();
                }
                else {
                    changeSet = repository.getChangeSetByHash(Hash.hashForString(hash));
                }
                if (changeSet == null) {
                    response = ResourceHelper.createNotFoundResponse();
                }
                else {
                    // The file store is handed to the transfer, which reads the change set's file
                    // contents from it.
                    FileStore fileStore = (FileStore) 
                        context.getAttribute(FileStore.class.getName());
                    ChangeSetTransfer transfer = new ChangeSetTransfer(fileStore);
                    // Basic credentials are set only when both username and password are given; if
                    // either one is missing, neither is used.
                    if (json.has("username") && json.has("password")) {
                        transfer.setBasicAuthCredentials(json.getString("username"), json.getString("password"));
                    }
                    if (json.has("headers")) {
                        JSONObject jsonHeaders = json.getJSONObject("headers");
                        
                        // names() returns null for an empty headers object, hence the null check
                        // in the loop condition.
                        JSONArray headerNames = jsonHeaders.names();
                        
                        for (int i = 0; headerNames != null && i < headerNames.length(); i++) {
                            String headerName = headerNames.getString(i);
                            String headerValue = jsonHeaders.getString(headerName);
                            
                            transfer.setRequestHeader(headerName, headerValue);
                        }
                    }
                    
                    // Returns the ID the target server assigned to the copied change set; a null
                    // label is passed on unchanged.
                    String changeSetId = transfer.transferAndLabel(changeSet, url, repositoryId, label);
                    // The Location points into the target server, laid out as
                    // url/repo/<repositoryId>/<changeSetId>, the same layout as this resource's
                    // /repo/{id}/{hash}.
                    URI uri = UriBuilder.fromPath(url)
                            .path("repo")
                            .path(repositoryId)
                            .path(changeSetId)
                            .build();
                    response = Response.created(uri).build();
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        finally {
            if (repository != null) {
                repository.close();
            }
        }
        return response;
    }

    /**
     * Copy the files in the specified change set to the specified
     * TorroTix Deploy component version.
     * 
     * @param hash
     *            The hash of the change to be copied.
     * @return 201 CREATED if successful, 404 NOT FOUND if the repository or
     *         change set is missing. Else, 500 INTERNAL ERROR.
     */
    @POST
    @Path("/{id}/{hash}/copyToTorroTixDeploy")
    public Response copyToTorroTixDeploy(
            @PathParam("id") String id, 
            @PathParam("hash") String hash, 
            JSONObject json) {
        Response response = null;
        Repository repository = null;
        try {
            // All three fields are required; a missing one throws JSONException before the
            // repository is opened, so no close is needed.
            String url = json.getString("url");
            String component = json.getString("component");
            String version = json.getString("version");

            repository = getRepositoryForId(id);
            if (repository == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                ChangeSet changeSet;
                if ("head".equalsIgnoreCase(hash) || "trunk".equalsIgnoreCase(hash) 
                        || "latest".equalsIgnoreCase(hash)) {
                    changeSet = repository.getLatestChangeSet();
                }
                else {
                    changeSet = repository.getChangeSetByHash(Hash.hashForString(hash));
                }
                if (changeSet == null) {
                    response = ResourceHelper.createNotFoundResponse();
                }
                else {
                    FileStore fileStore = (FileStore) 
                        context.getAttribute(FileStore.class.getName());
                    // The same credential and header handling as copyToServer, applied to the
                    // deploy transfer.
                    TorroTixDeployTransfer transfer = new TorroTixDeployTransfer(fileStore);
                    if (json.has("username") && json.has("password")) {
                        transfer.setBasicAuthCredentials(json.getString("username"), json.getString("password"));
                    }
                    if (json.has("headers")) {
                        JSONObject jsonHeaders = json.getJSONObject("headers");
                        
                        JSONArray headerNames = jsonHeaders.names();
                        
                        for (int i = 0; headerNames != null && i < headerNames.length(); i++) {
                            String headerName = headerNames.getString(i);
                            String headerValue = jsonHeaders.getString(headerName);
                            
                            transfer.setRequestHeader(headerName, headerValue);
                        }
                    }
                    
                    // The returned text is the URL of what the target created; a malformed value
                    // makes URI.create throw IllegalArgumentException, giving an internal error.
                    String createdUrl = transfer.addVersionFiles(changeSet, url, component, version);
                    URI uri = URI.create(createdUrl);
                    // The target's URL is passed through unchanged as the Location of the 201
                    // response.
                    response = Response.created(uri).build();
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        finally {
            if (repository != null) {
                repository.close();
            }
        }
        return response;
    }
}
