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
import org.codehaus.jettison.json.JSONObject;

/**
 * Looks up build lives on the server, either by id or as the latest match. A build life that is
 * not found comes back as null instead of an exception.
 */
public class BuildLifeLookup {

    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);

    private final String url;

    private final AuthenticationCredentials credentials;

    private final HttpClient httpClient;

    /*package*/ BuildLifeLookup(String url,
                                AuthenticationCredentials credentials,
                                HttpClient httpClient) {
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }

    /**
     * Retrieve Details for a BuildLife.
     * @param buildLifeId The BuildLife ID
     * @return BuildLife Details of the Build Life
     * @throws Exception If there's an error looking up the build life.
     */
    public BuildLife findBuildLife(String buildLifeId) throws Exception {
        // For example, base ".../rest" with id "42" gives ".../rest/build-lives/42".
        String lookupUrl = UriBuilder.fromPath(url)
                .path("build-lives")
                .path(buildLifeId)
                .build().toString();
        return lookupBuildLife(lookupUrl);
    }

    /**
     * Retrieve Details for a CodeStation BuildLife.
     * @param codestationBuildLifeId The CodeStation BuildLife ID
     * @return BuildLife Details for the CodeStation BuildLife
     * @throws Exception If there's an error looking up the build life.
     */
    public BuildLife findCodestationBuildLife(String codestationBuildLifeId) throws Exception {
        // The response is parsed by lookupCodestationBuildLife, so the result is always a
        // CodeStation build life.
        String lookupUrl = UriBuilder.fromPath(url)
                .path("codestation")
                .path("build-lives")
                .path(codestationBuildLifeId)
                .build().toString();
        return lookupCodestationBuildLife(lookupUrl);
    }

    /**
     * Retrieve Details for the latest BuildLife matching given parameters.
     * @param projectId The Project ID
     * @param processId The Process ID
     * @param stampPattern The pattern of the BuildLife Stamp to use to search (optional, pass null for default).
     * @param status The status of the BuildLife to use to search (optional, pass null for default).
     * @param label The label of the BuildLife to use to search (optional, pass null for default).
     * @return BuildLife Details of the latest Build Life matching the parameters
     * @throws Exception If there's an error looking up the build life.
     */
    public BuildLife findLatestBuildLife(String projectId, String processId,
                                         String stampPattern, String status, String label)
    throws Exception {
        // This path uses camel-case segments (buildProcesses, buildLives), unlike the hyphenated
        // paths of the other lookups.
        UriBuilder uriBuilder = UriBuilder.fromPath(url)
                .path("projects")
                .path(projectId)
                .path("buildProcesses")
                .path(processId)
                .path("buildLives")
                .path("latest");

        // Empty filters are left out instead of being sent as empty parameters, so null and empty
        // both mean the default.
        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }

        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }

        if (!StringUtil.isEmpty(label)) {
            uriBuilder.queryParam("label", label);
        }

        String lookupUrl = uriBuilder.build().toString();
        return lookupBuildLife(lookupUrl);
    }

    /**
     * Retrieve Details for the latest CodeStation BuildLife matching given parameters.
     * @param codestationProjectId The CodeStation Project ID
     * @param stampPattern The pattern of the CodeStation BuildLife Stamp to use to search (optional, pass null for default).
     * @param status The status of the CodeStation BuildLife to use to search (optional, pass null for default).
     * @return BuildLife Details of the latest CodeStation BuildLife matching the parameters
     * @throws Exception If there's an error looking up the build life.
     */
    public BuildLife findLatestCodestationBuildLife(String codestationProjectId,
                                                    String stampPattern,
                                                    String status)
    throws Exception {
        // CodeStation build lives are searched only by stamp and status; there is no label filter
        // here.
        UriBuilder uriBuilder = UriBuilder.fromPath(url)
                .path("codestation-projects")
                .path(codestationProjectId)
                .path("build-lives")
                .path("latest");

        if (!StringUtil.isEmpty(stampPattern)) {
            uriBuilder.queryParam("stamp", stampPattern);
        }

        if (!StringUtil.isEmpty(status)) {
            uriBuilder.queryParam("status", status);
        }

        String lookupUrl = uriBuilder.build().toString();
        return lookupCodestationBuildLife(lookupUrl);
    }

    /**
     * Parses a regular build life. Returns null on 204 or 404 and throws on 500 or any other code.
     */
    private BuildLife lookupBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        GetMethod method = new GetMethod(lookupUrl);
        try {
            // Redirects are not followed, so a 3xx ends in the default branch.
            method.setFollowRedirects(false);

            // The token header and the username/password pair are independent; both are sent when
            // both are present.
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }

                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username)
                        && !StringUtil.isEmpty(password)) {
                    // Credentials set with AuthScope.ANY on the client's state stay on this
                    // HttpClient for later requests to any host.
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username, password));
                }
            }

            int code = httpClient.executeMethod(method);

            switch (code) {
                // An empty or missing result counts as no build life, so the caller receives null.
                case HttpStatus.SC_NO_CONTENT:
                    // fall through
                case HttpStatus.SC_NOT_FOUND:
                    log.info("No build life found.");
                    break;

                case HttpStatus.SC_OK:
                    {
                        String body = method.getResponseBodyAsString();
                        JSONObject json = new JSONObject(body);
                        // "id", "projectId", "buildConfigId" and "properties" are required, and a
                        // missing key makes Jettison throw JSONException. The build config id
                        // becomes the process id.
                        String buildLifeId = json.getString("id");
                        String projectId = json.getString("projectId");
                        String processId = json.getString("buildConfigId");
                        String repositoryId = null;

                        // The repository id is the first property named codestation.repo.id. If
                        // there is none, the build life's repository id is null.
                        JSONArray jsonProps = json.getJSONArray("properties");
                        for (int i = 0; i < jsonProps.length(); i++) {
                            JSONObject jsonProp = jsonProps.getJSONObject(i);
                            if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                                repositoryId = jsonProp.getString("value");
                                break;
                            }
                        }

                        buildLife = BuildLife.newBuildLife(buildLifeId, repositoryId, projectId, processId);
                    }
                    break;

                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    // The server's response body becomes the exception message.
                    throw new Exception("Server error looking up build life: "
                            + method.getResponseBodyAsString());

                default:
                    // The URL is included to show which lookup failed.
                    throw new Exception("Unexpected response from server: "
                            + code + " from " + lookupUrl);
            }
        }
        finally {
            // The connection is released on every path, including after a throw.
            method.releaseConnection();
        }

        return buildLife;
    }

    /**
     * Same request and status handling as lookupBuildLife. The response carries no build config,
     * so only the id, the project id and the repository property are read.
     */
    private BuildLife lookupCodestationBuildLife(String lookupUrl) throws Exception {
        BuildLife buildLife = null;
        GetMethod method = new GetMethod(lookupUrl);
        try {
            method.setFollowRedirects(false);

            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }

                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username)
                        && !StringUtil.isEmpty(password)) {
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username, password));
                }
            }

            int code = httpClient.executeMethod(method);

            switch (code) {
                case HttpStatus.SC_NO_CONTENT:
                    // fall through
                case HttpStatus.SC_NOT_FOUND:
                    // Not found is logged and the method returns null instead of throwing.
                    log.info("No CodeStation build life found.");
                    break;

                case HttpStatus.SC_OK:
                    {
                        String body = method.getResponseBodyAsString();
                        JSONObject json = new JSONObject(body);
                        String codestationBuildLifeId = json.getString("id");
                        String codestationProjectId = json.getString("projectId");
                        String repositoryId = null;

                        // Only the first codestation.repo.id property is used; if there is none,
                        // the repository id is null.
                        JSONArray jsonProps = json.getJSONArray("properties");
                        for (int i = 0; i < jsonProps.length(); i++) {
                            JSONObject jsonProp = jsonProps.getJSONObject(i);
                            if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                                repositoryId = jsonProp.getString("value");
                                break;
                            }
                        }

                        buildLife = BuildLife.newCodestationBuildLife(codestationBuildLifeId, repositoryId, codestationProjectId);
                    }
                    break;

                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up CodeStation build life: "
                            + method.getResponseBodyAsString());

                default:
                    throw new Exception("Unexpected response from server: "
                            + code + " from " + lookupUrl);
            }
        }
        finally {
            method.releaseConnection();
        }

        return buildLife;
    }
}
