/*
 * Fetches the artifact delivery rules of one build life from the server's REST interface and turns
 * the JSON reply into ArtifactDeliverPattern objects. BuildLife.lookupBuildProcess creates it with
 * the same URL, credentials and HttpClient it uses for the build process lookup, then attaches the
 * result to the BuildProcess. Each call makes one GET request and adds whichever credentials are
 * present. The status code then yields either a parsed array or an exception.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/* package */ class ArtifactDeliverPatternLookup {

    private final String url;

    private final AuthenticationCredentials credentials;

    private final HttpClient httpClient;

    /* package */ ArtifactDeliverPatternLookup(String url,
                                               AuthenticationCredentials credentials,
                                               HttpClient httpClient) {
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }

    /* package */ ArtifactDeliverPattern[] findArtifactDeliverPatterns(BuildLife buildLife)
    throws Exception {
        // Appends path segments to the base URL, e.g. base /rest and build life id 42 give
        // /rest/build-lives/42/artifact-configs.
        String findUrl = UriBuilder.fromPath(url)
                .path("build-lives")
                .path(buildLife.getId())
                .path("artifact-configs")
                .build().toString();
        ArtifactDeliverPattern[] artifactPatterns = new ArtifactDeliverPattern[0];

        GetMethod method = new GetMethod(findUrl);
        try {
            // With redirects turned off, a 3xx reply reaches the default branch and throws instead
            // of being followed.
            method.setFollowRedirects(false);

            // The token and the username/password pair are checked separately, and each is sent
            // only when non-empty; both username and password must be present. The pair is stored
            // in the HttpClient's state under AuthScope.ANY, so it stays there for later requests
            // made on the same client.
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
                // Unlike the BuildLifeLookup methods, which return null here, a missing build life
                // is an error for this lookup: both 204 and 404 throw.
                case HttpStatus.SC_NO_CONTENT:
                    // fall through
                case HttpStatus.SC_NOT_FOUND:
                    throw new Exception("Build life not found to read artifact configurations: " + buildLife.getId());

                case HttpStatus.SC_OK:
                    {
                        String body = method.getResponseBodyAsString();
                        JSONObject json = new JSONObject(body);
                        // Each element must have set, dir, includes and excludes keys; Jettison
                        // throws a JSONException for a missing key, and it reaches the caller. An
                        // empty dir becomes "." in the pattern constructor.
                        JSONArray jsonArtifactPatterns = json.getJSONArray("artifactPatterns");

                        artifactPatterns = new ArtifactDeliverPattern[jsonArtifactPatterns.length()];
                        for (int i = 0; i < jsonArtifactPatterns.length(); i++) {
                            JSONObject jsonArtifactPattern = jsonArtifactPatterns.getJSONObject(i);
                            String artifactSet = jsonArtifactPattern.getString("set");
                            String baseDirectory = jsonArtifactPattern.getString("dir");
                            JSONArray jsonIncludes = jsonArtifactPattern.getJSONArray("includes");
                            String[] includes = jsonArrayToStringArray(jsonIncludes);
                            JSONArray jsonExcludes = jsonArtifactPattern.getJSONArray("excludes");
                            String[] excludes = jsonArrayToStringArray(jsonExcludes);

                            artifactPatterns[i] =
                                    new ArtifactDeliverPattern(artifactSet, baseDirectory, includes, excludes);
                        }
                    }
                    break;

                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    throw new Exception("Server error looking up build life: "
                            + method.getResponseBodyAsString());

                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Runs on every path, including the throws, and only after the body has been read, so
            // the connection is always returned to the client.
            method.releaseConnection();
        }

        return artifactPatterns;
    }

    /**
     * Copies the JSON array element by element into a String array of the same length. An empty
     * JSON array yields an empty array, not null, so the pattern ends up with no includes rather
     * than the default.
     */
    private String[] jsonArrayToStringArray(JSONArray jsonArray)
    throws JSONException {
        String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            stringArray[i] = jsonArray.getString(i);
        }
        return stringArray;
    }
}
