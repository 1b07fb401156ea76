package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class BuildProcessLookup {
    private final static Logger log = Logger.getLogger(BuildProcessLookup.class);
    
    /** The CodeStation url */
    private final String url;
    
    /** The credentials to login to the CodeStation server with */
    private final AuthenticationCredentials credentials;
    
    /** The client to connect to the CodeStation server with */
    private final HttpClient httpClient;
    
    /**
     * Constructor
     * @param url the CodeStation url
     * @param credentials the credentials to login to the CodeStation server with
     * @param httpClient the client to connect to the CodeStation server with
     */
    BuildProcessLookup(String url, AuthenticationCredentials credentials, HttpClient httpClient) {
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }
    
    /**
     * Looks up a build process on the CodeStation server and parses its artifact delivery patterns.
     * @param projectId the project id
     * @param processId the build process id
     * @return The parsed BuildProcess based on the passed-in projectId and processId. Null if the server returns no content.
     * @throws Exception Any error that may occur.
     */
    public BuildProcess findBuildProcess(String projectId, String processId) throws Exception {
        // Each path() call adds one URL-encoded segment, so a base of "base" with ids "p1" and
        // "b2" gives "base/projects/p1/buildProcesses/b2".
        String findUrl = UriBuilder.fromPath(url).path("projects").path(projectId).path("buildProcesses")
        .path(processId).build().toString();
        BuildProcess process;
        
        GetMethod method = new GetMethod(findUrl);
        try {
            
            // A redirect is not followed, so any 3xx status reaches the default branch and throws.
            method.setFollowRedirects(false);
            
            // The token header and username/password are independent; either, both or neither may
            // be sent.
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username)
                        && !StringUtil.isEmpty(password)) {
                    // The credentials go into the client's shared state with AuthScope.ANY, so
                    // later requests through the same client reuse them for any host.
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                            username, password));
                }
            }
            
            int code = httpClient.executeMethod(method);
            
            // Only 200 yields a process and 204 yields null; 404, 500 and every other status
            // throw.
            switch (code) {
                case HttpStatus.SC_OK:
                    String body = method.getResponseBodyAsString();
                    
                    JSONObject json = new JSONObject(body);
                    
                    // The ids come from the response, not the arguments. A missing key here throws
                    // JSONException, which propagates to the caller.
                    String realBuildProcessId = json.getString("id");
                    String realProjectId = json.getString("projectId");
                    JSONArray jsonArtifactPatterns = json.getJSONArray("artifactPatterns");
                    // The array is sized from the server's list, so an empty list gives a process
                    // with zero patterns.
                    ArtifactDeliverPattern[] artifactPatterns = new ArtifactDeliverPattern[jsonArtifactPatterns.length()];
                    for (int i = 0; i < jsonArtifactPatterns.length(); i++) {
                        JSONObject jsonArtifactPattern = jsonArtifactPatterns.getJSONObject(i);
                        String artifactSet = jsonArtifactPattern.getString("set");
                        String baseDirectory = jsonArtifactPattern.getString("dir");
                        JSONArray jsonIncludes = jsonArtifactPattern.getJSONArray("includes");
                        String[] includes = jsonArrayToStringArray(jsonIncludes);
                        JSONArray jsonExcludes = jsonArtifactPattern.getJSONArray("excludes");
                        String[] excludes = jsonArrayToStringArray(jsonExcludes);
                        artifactPatterns[i] = new ArtifactDeliverPattern(artifactSet,
                                baseDirectory, includes, excludes);
                    }
                    process = new BuildProcess(realProjectId, realBuildProcessId,
                            artifactPatterns);
                    break;
                
                case HttpStatus.SC_NO_CONTENT:
                    /* No build life found: not an exception */
                    process = null;
                    log.info("No build life found for project and build process " + projectId + " - " + processId);
                    break;
                    
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Project or build process could not be found for " + projectId + " - " + processId);
                    
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build life: "
                            + method.getResponseBodyAsString());
                    
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            // This runs on every path, including thrown exceptions, so the connection always
            // returns to the client.
            method.releaseConnection();
        }
        
        return process;
    }
    
    /**
     * Converts a JSONArray to a java String array.
     * @param jsonArray the JSONArray.
     * @return the String array
     * @throws JSONException
     */
    private String[] jsonArrayToStringArray(JSONArray jsonArray)
        throws JSONException {
        // An empty JSON array gives an empty String array, not null.
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }
        
        return stringArray;
    }
    
}
