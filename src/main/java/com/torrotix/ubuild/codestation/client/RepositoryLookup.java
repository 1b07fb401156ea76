/*
 * Finds the repository id recorded on a build life by fetching the build life as JSON and scanning
 * its properties array for the entry named codestation.repo.id. It uses the same credential setup
 * and status handling as the dependency lookups and releases the connection in finally. Returns
 * null when that property is absent or the server answers 204 or 404; 500 and other codes throw.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

class RepositoryLookup {

    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);
    
    private final String url;
    private final AuthenticationCredentials credentials;
    private final HttpClient httpClient;
    
    RepositoryLookup(String url, AuthenticationCredentials credentials,
            HttpClient httpClient) {
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }
    
    String findBuildLifeRepository(BuildLife buildLife) throws Exception {
        String repositoryId = null;
        
        UriBuilder uriBuilder = UriBuilder.fromPath(url);
        // isCodestation true selects the build-lives path and false selects
        // codestation-build-lives, each followed by the id.
        if (buildLife.isCodestation()) {
            uriBuilder.path("build-lives").path(buildLife.getId());
        } else {
            uriBuilder.path("codestation-build-lives").path(buildLife.getId());
        }
        
        String findUrl = uriBuilder.build().toString();
        
        GetMethod method = new GetMethod(findUrl);
        try {
            method.setFollowRedirects(false);
            if (credentials != null) {
                String authToken = credentials.getAuthToken();
                if (!StringUtil.isEmpty(authToken)) {
                    method.addRequestHeader("Authorization-Token", authToken);
                }
                
                String username = credentials.getUsername();
                String password = credentials.getPassword();
                if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
                    HttpState httpState = httpClient.getState();
                    httpState.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(username, password));
                }
            }
            
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200:
                {
                    String body = method.getResponseBodyAsString();
                    JSONObject json = new JSONObject(body);
                    // getJSONArray throws when properties is missing, so such a reply fails
                    // instead of returning null.
                    JSONArray jsonProps = json.getJSONArray("properties");
                    // Linear scan where the first matching name wins, e.g. properties [{name a},
                    // {name codestation.repo.id, value r1}] give r1; an entry without a name
                    // throws.
                    for (int i = 0; i < jsonProps.length(); i++) {
                        JSONObject jsonProp = jsonProps.getJSONObject(i);
                        if ("codestation.repo.id".equals(jsonProp.getString("name"))) {
                            repositoryId = jsonProp.getString("value");
                            break;
                        }
                    }
                    // This break leaves the switch; the one inside the loop only ends the scan.
                    break;
                }
                case 204:
                case 404:
                    log.info("No build life found for " + buildLife);
                    break;
                case 500:
                    throw new Exception("Server error looking up build life: " + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            method.releaseConnection();
        }
        
        return repositoryId;
    }
    
}
