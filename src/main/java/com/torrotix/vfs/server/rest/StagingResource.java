/*
 * Exposes a REST resource for staging file uploads in a file-store transaction before committing
 * them to a repository. A POST opens a transaction and stores it under a random UUID in a static
 * cache that every request shares. Clients then PUT content per path, GET the stage listing or
 * single files, DELETE to cancel, or PUT the stage id with a JSON change set to commit it. A
 * daemon reaper thread, started through startReaper, periodically asks the cache to expire stale
 * transactions. The ServletContext must hold the FileStore and RepositoryFactory under their class
 * names.
 */
package com.torrotix.vfs.server.rest;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.StagingDirectory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/stage")
public class StagingResource {

    private static Logger log = Logger.getLogger(StagingResource.class);
    
    /**
     * System property giving the reaper's sleep interval in milliseconds; it is read only when
     * startReaper runs.
     */
    public static final String REAPER_CHECK_PERIOD_PROPERTY =
            "com.torrotix.vfs.server.rest.StagingResource.Reaper.checkPeriod";
    
    /**
     * System property giving how old, in milliseconds, a cached transaction must be before the
     * reaper expires it.
     */
    public static final String REAPER_EXPIRATION_PROPERTY = 
            "com.torrotix.vfs.server.rest.StagingResource.Reaper.expiration";
    
    /** Cache of active FileStore transactions. */
    private static ExpiringTransactionCache transactionCache = 
        new ExpiringTransactionCache();
    
    /**
     * The running reaper, if any; it is replaced only inside the synchronized startReaper.
     */
    private static StagingCacheReaper reaper;

    @Context
    UriInfo uriInfo;

    @Context
    ServletContext context;
    
    /**
     * Calling this again stops the previous reaper before starting a new one, so at most one
     * reaper keeps reaping; the old thread exits only after its current sleep ends. The thread is
     * a daemon, so it does not keep the JVM alive.
     */
    public static synchronized void startReaper() {
        if (reaper != null) {
          reaper.stop();
        }
        long checkPeriod = getCheckPeriod();
        long expiration = getExpiration();
        reaper = new StagingCacheReaper(checkPeriod, expiration);
        
        Thread reaperThread = new Thread(reaper, "VFS Staging Cache Reaper");
        reaperThread.setDaemon(true);
        reaperThread.start();
      }
    
    private static long getCheckPeriod() {
        // Default is 30 * 60 * 1000 = 1,800,000 ms (30 minutes); an unparsable value such as "30m"
        // makes parseLong throw NumberFormatException, which is logged while this default is kept.
        long value = 30 * 60 * 1000L;
        String customValue = System.getProperty(REAPER_CHECK_PERIOD_PROPERTY);
        if ((customValue != null) && !customValue.isEmpty()) {
        	try {
        		value = Long.parseLong(customValue);
        	}
        	catch (RuntimeException e) {
        		log.warn("Could not parse VFS Staging Cache Reaper check period value of '" 
        				+ customValue + "'. Using default of " + value);
        	}
        }
        return value;
      }

      private static long getExpiration() {
        // Default is 60 * 60 * 1000 = 3,600,000 ms (one hour), with the same fallback on a bad
        // value.
        long value = 60 * 60 * 1000L;
        String customValue = System.getProperty(REAPER_EXPIRATION_PROPERTY);
        if ((customValue != null) && !customValue.isEmpty()) {
        	try {
        		value = Long.parseLong(customValue);
        	}
        	catch (RuntimeException e) {
        		log.warn("Could not parse VFS Staging Cache Reaper cache expiration value of '" 
        				+ customValue + "'. Using default of " + value);
        	}
        }
        return value;
      }
    
    private static class StagingCacheReaper implements Runnable {
        /**
         * Atomic so that a stop() called from the thread running startReaper is seen by the reaper
         * thread.
         */
        private final AtomicBoolean keepRunning = new AtomicBoolean(true);
        private final long checkPeriod;
        private final long expiration;

        public StagingCacheReaper(long checkPeriod, long expiration) {
            this.checkPeriod = checkPeriod;
            this.expiration = expiration;
        }

        public void run() {
            log.debug("VFS Staging Cache Reaper started. Reaping every " + checkPeriod 
                    + " ms. Cleaning caches older than " + expiration + " ms.");
            while (keepRunning.get()) {
                try {
					// An interrupt only cuts the sleep short; the loop then re-checks the flag.
					Thread.sleep(checkPeriod);
				}
				catch (InterruptedException ignored) {}
                
                // Re-checked after sleeping so that a reaper stopped during its sleep does not
                // reap one last time.
                if (keepRunning.get()) {
	                // The cutoff is a timestamp: with now at 10,000,000 and expiration at
	                // 3,600,000, entries older than 6,400,000 are expired.
	                transactionCache.expireOlderThan(
	                		System.currentTimeMillis() - expiration);
                }
            }
        }

        private void stop() {
            keepRunning.set(false);
        }
    }

    @POST
    public Response createStagingDirectory() {
        Response response = null;
        // This lookup sits outside the try, but a missing attribute only leaves fileStore null,
        // and that fails at beginTransaction inside the try, giving an internal error response.
        FileStore fileStore = (FileStore) 
            context.getAttribute(FileStore.class.getName());
        try {
            UUID transactionId = UUID.randomUUID();
            FileStoreTransaction transaction = fileStore.beginTransaction();
            // Cached before the URI is built, so the transaction is already in the cache when the
            // client follows the Location header.
            transactionCache.put(transactionId, transaction);
            // Joins the class path with getStagingDirectory's template, giving a Location such as
            // base/stage/{uuid} for the 201 Created response.
            URI uri = uriInfo.getBaseUriBuilder()
                    .path(this.getClass())
                    .path(this.getClass(), "getStagingDirectory")
                    .build(transactionId);
            response = Response.created(uri).build();
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        return response;
    }
    
    @GET
    @Path("/{id}")
    public Response getStagingDirectory(@PathParam("id") String id) {
        Response response = null;
        try {
            // A malformed id throws IllegalArgumentException, which becomes an internal error
            // response rather than a not-found.
            UUID transactionId = UUID.fromString(id);
            FileStoreTransaction transaction = transactionCache.get(transactionId);
            if (transaction == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                JSONObject jsonStage = new JSONObject();
                // Response shape: {"id": uuid, "staged-files": [{"path": p, "hash": h}, ...]}.
                jsonStage.put("id", transactionId);

                StagingDirectory stagingDirectory = transaction.getStagingDirectory();
                
                JSONArray jsonStagedFiles = new JSONArray();
                for (String path : stagingDirectory.getStagedPaths()) {
                    JSONObject jsonStagedFile = new JSONObject();
                    jsonStagedFile.put("path", path);
                    jsonStagedFile.put("hash", stagingDirectory.getHash(path));
                    jsonStagedFiles.put(jsonStagedFile);
                }
                jsonStage.put("staged-files", jsonStagedFiles);

                response = ResourceHelper.createOkResponse(jsonStage);
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        return response;
    }
    
    @DELETE
    @Path("/{id}")
    public Response deleteStagingDirectory(@PathParam("id") String id) {
        Response response = null;
        try {
            UUID transactionId = UUID.fromString(id);
            // Removed before cancel, so later requests for this id get not-found.
            FileStoreTransaction transaction = transactionCache.remove(transactionId);
            if (transaction == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                transaction.cancel();
                response = ResourceHelper.createOkResponse();
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        return response;
    }

    /**
     * The ".+" template takes the rest of the URL, slashes included: /stage/{id}/a/b.txt gives the
     * path "a/b.txt".
     */
    @PUT
    @Path("/{id}/{path:.+}")
    public Response addPathToStagingDirectory(
            @PathParam("id") String id, @PathParam("path") String path, InputStream input) {
        Response response = null;
        try {
            UUID transactionId = UUID.fromString(id);
            FileStoreTransaction transaction = transactionCache.get(transactionId);
            if (transaction == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                // Body: 8-byte content length, file content, then the client's hash as UTF
                DataInputStream dataInput = new DataInputStream(input);
                // readLong reads eight big-endian bytes giving the content length.
                long length = dataInput.readLong();
                
                StagingDirectory stagingDirectory = transaction.getStagingDirectory();
                // The declared length bounds the staged content, so the UTF-encoded client hash
                // that follows stays in the stream for readUTF.
                Hash stagedHash = stagingDirectory.stageFileContent(path, dataInput, length);
                // readUTF reads a two-byte length prefix and then modified UTF-8 text.
                Hash clientHash = Hash.hashForString(dataInput.readUTF());
                
                // On a mismatch the file is unstaged and the exception becomes an internal error;
                // the transaction stays cached, so the client can upload the path again.
                if (!stagedHash.equals(clientHash)) {
                    stagingDirectory.unstageFile(path);
                    throw new Exception("Client hash '" + clientHash + 
                        "' did not match server hash '" + stagedHash + "'.");
                }
                
                // The Location points at getPathFromStagingDirectory for the same id and path.
                URI uri = uriInfo.getBaseUriBuilder()
                        .path(this.getClass())
                        .path(this.getClass(), "getPathFromStagingDirectory")
                        .build(id, path);
                response = Response.created(uri).build();
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        return response;
    }
    
    @GET
    @Path("/{id}/{path:.+}")
    public Response getPathFromStagingDirectory(
            @PathParam("id") String id, @PathParam("path") String path) {
        Response response = null;
        try {
            UUID transactionId = UUID.fromString(id);
            FileStoreTransaction transaction = transactionCache.get(transactionId);
            if (transaction == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                StagingDirectory stagingDirectory = transaction.getStagingDirectory();
                File file = stagingDirectory.getStagedFile(path);
                Hash hash = stagingDirectory.getHash(path);
                // Not found covers both a path that was never staged and a staged file that no
                // longer exists on disk.
                if ((file != null) && file.exists()) {
                    // The stored hash goes in the Content-Hash header, so the client can check the
                    // content it downloads.
                    response = Response.ok(new FileInputStream(file))
                        .header("Content-Hash", hash).build();
                }
                else {
                    response = ResourceHelper.createNotFoundResponse();
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
        }
        return response;
    }
    
    @PUT
    @Path("/{id}")
    @SuppressWarnings("null")
    public Response commit(
            @PathParam("id") String id, 
            InputStream input) {
        // Declared outside the try so the catch block can put the transaction back in the cache.
        Response response = null;
        FileStoreTransaction transaction = null;
        try {
            UUID transactionId = UUID.fromString(id);
            // Held out of the cache during the commit and put back when the repository is unknown
            // or any step throws.
            transaction = transactionCache.remove(transactionId);
            if (transaction == null) {
                response = ResourceHelper.createNotFoundResponse();
            }
            else {
                // The whole body is read as text and parsed as a JSON change set whose repository
                // id selects the target repository.
                String inputString = IO.readText(input);
                JSONObject json = new JSONObject(inputString);
                ClientChangeSet changeSet = ClientChangeSet.fromJSON(json);
                
                String repoId = changeSet.getRepositoryId();
                
                Repository repository = getRepositoryForId(repoId);
                if (repository == null) {
                    // Re-cached so that the client can retry the commit with a corrected
                    // repository id.
                    transactionCache.put(transactionId, transaction);
                    response = ResourceHelper.createNotFoundResponse();
                }
                else {
                    PathEntry[] entries = PathEntry
                        .fromSharedPathEntries(changeSet.getEntries());
                    // Commits the change set's creator, comment and entries, together with the
                    // files staged in this transaction.
                    Hash committedHash = repository.commitChangeSet(
                        changeSet.getCreator(), changeSet.getComment(), entries, transaction);
                    // The committed change set is re-read by its hash, so the Location reflects
                    // what was stored rather than what the client sent.
                    ChangeSet committedChangeSet = 
                        repository.getChangeSetByHash(committedHash);
                    changeSet = committedChangeSet.toClientObject();
                    
                    // The Location points at RepositoryResource.getChangeSet for the repository id
                    // and the committed hash.
                    URI uri = uriInfo.getBaseUriBuilder()
                            .path(RepositoryResource.class)
                            .path(RepositoryResource.class, "getChangeSet")
                            .build(repoId, changeSet.getHash().toString());
                    response = Response.created(uri).build();
                }
            }
        }
        catch (Exception e) {
            log.error(e.toString(), e);
            response = ResourceHelper.createInternalErrorResponse(e);
            // keep the stage for another try, or for the reaper
            if (transaction != null) {
                // Re-parsing id here cannot throw, because a non-null transaction means the parse
                // in the try already succeeded.
                transactionCache.put(UUID.fromString(id), transaction);
            }
        }
        return response;
    }

    /**
     * A repository id that is not a valid UUID throws IllegalArgumentException; inside commit that
     * gives an internal error and puts the transaction back in the cache.
     */
    private Repository getRepositoryForId(String id)
            throws IOException {
        UUID repositoryId = UUID.fromString(id);
        RepositoryFactory repositoryFactory = (RepositoryFactory) 
            context.getAttribute(RepositoryFactory.class.getName());
        return repositoryFactory.getRepository(repositoryId);
    }
}
