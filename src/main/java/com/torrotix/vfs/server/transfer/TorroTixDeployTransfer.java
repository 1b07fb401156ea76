/*
 * Uploads a change set's files to a deploy server as one multipart POST and returns a URL for
 * downloading the artifacts of the given component version. The public addVersionFiles builds a
 * fresh HTTP client and hands it to the private overload. That overload adds a JSON metadata part
 * for each entry and one content part for each distinct content hash of a regular file.
 * Credentials and headers stored on the instance persist across calls and are applied by
 * addHeaders to every attempt, so set them before calling.
 */
package com.torrotix.vfs.server.transfer;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class TorroTixDeployTransfer {
    private static final Logger log = Logger.getLogger(TorroTixDeployTransfer.class);
    
    private final FileStore fileStore;
    private String basicAuthUsername;
    private String basicAuthPassword;
    /**
     * Header names are map keys, so setting a name again replaces its value; every entry is sent
     * on each POST attempt.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();

    public TorroTixDeployTransfer(FileStore fileStore) {
        this.fileStore = fileStore;
    }
    
    public void setBasicAuthCredentials(String username, String password) {
        this.basicAuthUsername = username;
        this.basicAuthPassword = password;
    }

    public void clearBasicAuthCredentials() {
        this.basicAuthUsername = null;
        this.basicAuthPassword = null;
    }

    public void setRequestHeader(String name, String value) {
        this.requestHeaders.put(name, value);
    }

    public void clearRequestHeader(String name) {
        this.requestHeaders.remove(name);
    }
    
    public void clearRequestHeaders() {
        this.requestHeaders.clear();
    }
    
    /**
     * The returned URL is only built, never requested: it appends the segments cli, version and
     * downloadArtifacts to the base URL and adds component and version as query parameters.
     */
    public String addVersionFiles(ChangeSet changeSet, String url, String component, String version) 
    	throws Exception {
    	HttpClientBuilder clientBuilder = new HttpClientBuilder();
    	DefaultHttpClient client = clientBuilder.buildClient();
    	addVersionFiles(changeSet, client, url, component, version);
    	
    	return UriBuilder.fromPath(url).segment("cli", "version", "downloadArtifacts")
    			.queryParam("component", component).queryParam("version", version).build().toString();
    }
    
    /**
     * Transfers the files for the specified change set to the TorroTix Deploy server at the specified URL.
     */
    private void addVersionFiles(ChangeSet changeSet, DefaultHttpClient client, String url, String component,
    		String version)
    	throws Exception {
        log.debug("Adding files to version '" + version + "' in component '" + component
        		+ "' of IBM TorroTix Deploy '" + url + "'.");
    	
    	String addVersionFilesUrl = UriBuilder.fromPath(url).segment("cli-internal", "version", 
    			"addVersionFilesFull").build().toString();
    	MultipartEntity entity = new MultipartEntity();
    	
    	// A null or empty component leaves out the component part entirely, while the version part
    	// is always added.
    	if (!StringUtil.isEmpty(component)) {
    	    entity.addPart("component", new StringBody(component, IO.utf8()));
    	}
    	
    	entity.addPart("version", new StringBody(version, IO.utf8()));
    	
    	// Deduplicates uploads: if two regular entries share one content hash, both still get an
    	// entryMetadata part but only the first adds an entryContent part, named by that hash.
    	Set<String> handledHashes = new HashSet<String>();
    	PathEntry[] entries = changeSet.getEntries();
    	for (PathEntry entry : entries) {
    	    ClientPathEntry clientEntry = entry.toClientObject();
    	    entity.addPart("entryMetadata", new StringBody(clientEntry.toJSON().toString(), IO.utf8()));
    		    	    
    	    clientEntry.getPath();
            // Only regular entries carry file content; entries of any other type contribute
            // metadata alone.
            if (FileType.REGULAR == entry.getType()
    				&& !handledHashes.contains(clientEntry.getContentHash().getValue())) {
    			File file = fileStore.getFile(entry.getContentHash());
    			
    			entity.addPart("entryContent-" + entry.getContentHash().getValue(), new FileBody(file));
    			handledHashes.add(entry.getContentHash().getValue());
    		}
    	}
    	
    	// Each pass sends a new POST with the same entity. Status 200, 201 or 204 ends the loop.
    	// Any other status on the first or second attempt triggers another pass. On the third
    	// attempt the response body, or an empty string if there is none, goes into the thrown
    	// exception. An exception from execute is not caught here, so it ends the loop at once
    	// without a retry.
    	boolean complete = false;
    	int attempts = 0;
    	while (!complete) {
    		attempts++;
    		HttpPost method = new HttpPost(addVersionFilesUrl);
    		try {
    			HttpParams params = new BasicHttpParams();
	            // Redirects are not followed, so a redirect status counts as an unsuccessful
	            // attempt like any other non-success code.
	            params.setParameter("http.protocol.handle-redirects", false);
	            method.setParams(params);
	            
	            addHeaders(client, method);
	            
	            method.setEntity(entity);
	            HttpResponse response = client.execute(method);

	            // successful statuses
	            int status = response.getStatusLine().getStatusCode();
	            if (status == 200 || status == 201 || status == 204) {
	            	log.debug("Adding files to version '" + version + "' in component '"
	            			+ component + "' of IBM TorroTix Deploy '" + url + "'.");
	                complete = true;
	            }
	            // error
	            else if (attempts >= 3) {
	            	HttpEntity responseEntity = response.getEntity();
	            	String error = responseEntity == null ? "" : IO.readText(responseEntity.getContent());
	           		throw new Exception("Unable to upload files to TorroTix Deploy '"
	           				+ version + "' for component '" + component + "'. " + status
	           				+ " returned. " + error);
	            }
    		}
    		finally {
    			// Runs after every attempt, including failed ones, so the connection returns to
    			// the client before the next attempt.
    			method.releaseConnection();
    		}
    	}
    }
    
    /**
     * Headers are added to the given request object. Credentials go into the client's credentials
     * provider for any scope, and only when both username and password are non-empty.
     */
    private void addHeaders(DefaultHttpClient client, HttpRequestBase method) {
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            method.addHeader(header.getKey(), header.getValue());
        }

        if (!StringUtil.isEmpty(basicAuthUsername) && !StringUtil.isEmpty(basicAuthPassword)) {
            CredentialsProvider credProvider = client.getCredentialsProvider();
            UsernamePasswordCredentials clientCred =
                    new UsernamePasswordCredentials(basicAuthUsername, basicAuthPassword);
            credProvider.setCredentials(AuthScope.ANY, clientCred);
        }
    }
}
