/*
 * Fetches the dependency list of a build life or build process from the server over HTTP and
 * unmarshals the XML reply into Dependencies. Four overloads cover the two targets, each either by
 * GET of the stored dependency XML or by POST of a local dependencies file as text/xml. All four
 * share the same credential setup, the same status handling and the injected HttpClient. Status
 * 200 parses a Project and returns its dependencies, 204 and 404 log and return null, and 500 or
 * any other code throws.
 */
package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Project;

import java.io.File;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class DependenciesLookup {

    private static final Logger log = Logger.getLogger(BuildLifeLookup.class);
    
    /**
     * Base server URL; each request path is appended below it with UriBuilder.path segments.
     */
    private final String url;
    private final AuthenticationCredentials credentials;
    /**
     * Username and password credentials are written into this client's HttpState, so they stay set
     * for any later request sent through the same HttpClient instance.
     */
    private final HttpClient httpClient;
    
    /*package*/ DependenciesLookup(String url, AuthenticationCredentials credentials,
            HttpClient httpClient) {
        this.url = url;
        this.credentials = credentials;
        this.httpClient = httpClient;
    }
    
    /**
     * GET of the build life's stored dependency XML. Example: a base of /rest and build life id 42
     * give /rest/build-lives/42/dependencies-xml.
     */
    Dependencies findDependencies(BuildLife buildLife) throws Exception {
        String findUrl = UriBuilder.fromPath(url)
                .path("build-lives")
                .path(buildLife.getId())
                .path("dependencies-xml")
                .build().toString();
        
        Dependencies dependencies = null;
        
        GetMethod method = new GetMethod(findUrl);
        try {
            // Redirects are not followed, so a 3xx reply reaches the default branch and throws.
            method.setFollowRedirects(false);
            // Null credentials send the request without authentication. A token goes in the
            // Authorization-Token header, and username and password, when both are set, go to the
            // client state for AuthScope.ANY, so both can apply to one request.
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
                    // The JAXB context is built from Project's package name on every call; the
                    // cast assumes the XML root maps to Project, and any other root throws
                    // ClassCastException.
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(method.getResponseBodyAsStream());
                    dependencies = project.getDependencies();
                    break;
                }
                // 204 and 404 both mean no dependencies: the result stays null instead of failing.
                case 204:
                case 404:
                    log.info("No dependencies found for build life " + buildLife.getId());
                    break;
                case 500:
                    // For 500 the server's response body becomes the exception message.
                    throw new Exception("Server error looking up build life dependencies: " +
                            method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            // Releasing in finally frees the connection even when the status check or
            // unmarshalling throws.
            method.releaseConnection();
        }
        
        return dependencies;
    }
    
    /**
     * POST of a local file to the build life's dependencies path, e.g. base /rest and id 42 give
     * /rest/build-lives/42/dependencies; the reply is handled like the GET form.
     */
    Dependencies findDependencies(BuildLife buildLife, File dependenciesXml) throws Exception {
        String findUrl = UriBuilder.fromPath(url)
                .path("build-lives")
                .path(buildLife.getId())
                .path("dependencies")
                .build().toString();
        
        Dependencies dependencies = null;
        
        PostMethod method = new PostMethod(findUrl);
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
            // The file is sent as the request body with content type text/xml; it is not checked
            // beforehand, so a missing or unreadable file fails only when the request is sent.
            method.setRequestEntity(new FileRequestEntity(dependenciesXml, "text/xml"));
            
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200:
                {
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(method.getResponseBodyAsStream());
                    dependencies = project.getDependencies();
                    break;
                }
                case 204:
                case 404:
                    log.info("No dependencies found for build life " + buildLife.getId());
                    break;
                case 500:
                    throw new Exception("Server error looking up build life dependencies: " +
                            method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            method.releaseConnection();
        }
        
        return dependencies;
    }
    
    /**
     * POST of a local dependencies file to a build process, e.g. base /rest, project 7 and process
     * 3 give /rest/projects/7/buildProcesses/3/dependencies.
     */
    Dependencies findDependencies(BuildProcess process, File dependenciesXml) throws Exception {
        String findUrl = UriBuilder.fromPath(url)
                .path("projects")
                .path(process.getProjectId())
                .path("buildProcesses")
                .path(process.getProcessId())
                .path("dependencies")
                .build().toString();
        
        Dependencies dependencies = null;
        
        PostMethod method = new PostMethod(findUrl);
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
            method.setRequestEntity(new FileRequestEntity(dependenciesXml, "text/xml"));
            
            int code = httpClient.executeMethod(method);
            switch (code) {
                case 200:
                {
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(method.getResponseBodyAsStream());
                    dependencies = project.getDependencies();
                    break;
                }
                case 204:
                case 404:
                    // Only the process id is logged, not the project id.
                    log.info("No dependencies found for build process " + process.getProcessId());
                    break;
                case 500:
                    throw new Exception("Server error looking up build process dependencies: " +
                            method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            method.releaseConnection();
        }
        
        return dependencies;
    }
    
    /**
     * GET of the process's stored dependency XML; this path ends in the segment dependenciesXml,
     * whereas the build-life GET uses dependencies-xml.
     */
    Dependencies findDependencies(BuildProcess process) throws Exception {
        String findUrl = UriBuilder.fromPath(url)
                .path("projects")
                .path(process.getProjectId())
                .path("buildProcesses")
                .path(process.getProcessId())
                .path("dependenciesXml")
                .build().toString();
        
        Dependencies dependencies = null;
        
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
                    JAXBContext context = JAXBContext.newInstance(Project.class.getPackage().getName());
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    Project project = (Project) unmarshaller.unmarshal(method.getResponseBodyAsStream());
                    dependencies = project.getDependencies();
                    break;
                }
                case 204:
                case 404:
                    log.info("No dependencies found for build process " + process.getProcessId());
                    break;
                case 500:
                    throw new Exception("Server error looking up build process dependencies: " +
                            method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        } finally {
            method.releaseConnection();
        }
        
        return dependencies;
    }
    
}
