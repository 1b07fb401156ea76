package com.torrotix.vfs.client;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.client.cache.CacheStagingFile;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientChangeSetDelta;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.FileMetadataHelper;
import com.torrotix.vfs.common.FileTransferCodec;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * An HTTP-based client for interacting with the VFS-HTTP server
 */
public class Client {
    /**
     * Logger for the class
     */
    private static Logger log = Logger.getLogger(Client.class);

    
    private final String baseUrl;
    /**
     * One HTTP client serves every request; each method releases its connection in a finally block
     * so the connection can be reused by the next call.
     */
    final DefaultHttpClient client;
    private boolean setPermissions;
    private boolean setFileExecuteBitsOnly;
    private boolean verifyFileIntegrity;
    private boolean useCompression;
    private Cache cache;
    /**
     * Built from the field defaults, so both flags start false here; both setters rebuild the
     * helper because it receives the flags only when constructed.
     */
    private FileMetadataHelper metadataHelper
            = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    private String basicAuthUser;
    private String basicAuthPassword;
    private List<String> additionalDigestAlgorithms = new ArrayList<String>();

    /**
     * Number of retries after the first upload attempt: 2 allows up to 3 attempts per file, with
     * uploadRetryWait milliseconds between them.
     */
    private int uploadRetryLimit = 2;
    private long uploadRetryWait = 1000;


    /**
     * Constructor
     * @param baseUrl The base service URL of the server
     */
    public Client(String baseUrl) {
        // Null proxy settings mean requests go straight to the server.
        this(baseUrl, null, null);
    }

    /**
     * Constructor
     * @param baseUrl The base service URL of the server
     * @param proxyHost An optional proxy hostname
     * @param proxyPort An optional proxy host port
     */
    public Client(String baseUrl, String proxyHost, Integer proxyPort) {
        this.baseUrl = baseUrl;

        HttpClientBuilder clientBuilder = new HttpClientBuilder();
        // A proxy is used only when both host and port are given; either one alone is ignored.
        if (!StringUtil.isEmpty(proxyHost) && proxyPort != null) {
            clientBuilder.setProxyHost(proxyHost);
            clientBuilder.setProxyPort(proxyPort);
        }
        // Certificate checking stays on.
        clientBuilder.setTrustAllCerts(false);
        this.client = clientBuilder.buildClient();
    }

    /**
     * Set header to be sent in all requests
     * @param name Header name
     * @param value Header value
     */
    public void setRequestHeader(String name, String value) {
        // Applied by addHeaders to every later request; putting the same name again replaces the
        // earlier value.
        this.requestHeaders.put(name, value);
    }

    /**
     * @param user The username to pass in for basic auth.
     * @param password The password to pass in for basic auth.
     */
    public void setBasicAuthCredentials(String user, String password) {
        basicAuthUser = user;
        basicAuthPassword = password;

        // An empty or null user clears every credential in the provider, not just ones set here.
        if (!StringUtil.isEmpty(basicAuthUser)){
            CredentialsProvider credProvider = client.getCredentialsProvider();
            UsernamePasswordCredentials clientCred = new UsernamePasswordCredentials(basicAuthUser, basicAuthPassword);
            // AuthScope.ANY offers these credentials to any host, port and realm that challenges.
            credProvider.setCredentials(AuthScope.ANY, clientCred);
        }
        else {
            CredentialsProvider credProvider = client.getCredentialsProvider();
            credProvider.clear();
        }
    }

    /**
     * @return whether to set permissions on downloaded files.
     */
    public boolean isSetPermissions() {
        return setPermissions;
    }

    /**
     * @param setPermissions Whether to set permissions on downloaded files.
     */
    public void setSetPermissions(boolean setPermissions) {
        this.setPermissions = setPermissions;
        // The helper takes the flags only at construction, so it must be rebuilt after each
        // change.
        this.metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    }

    /**
     * @return whether only to set the file Execute bits for the owner of the
     * downloaded files.
     */
    public boolean isSetFileExecuteBitsOnly() {
        return setFileExecuteBitsOnly;
    }

    /**
     * @param setFileExecuteBitsOnly Whether to set file Execute bits
     * for the owner of the downloaded files.
     */
    public void setSetFileExecuteBitsOnly(boolean setFileExecuteBitsOnly) {
        this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
        // Rebuilt for the same reason as in setSetPermissions.
        this.metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    }

    /**
     * Add another digest algorithm to be used with Hash objects.
     * Note that the primary algorithm, "SHA-256" is the default.
     * @param digestAlgorithm another digest algorithm.
     */
    public void addAdditionalDigestAlgorithm(String digestAlgorithm) {
        // The primary SHA-256 is never added, whatever its letter case; other names are stored as
        // given, duplicates included.
        if (!"SHA-256".equalsIgnoreCase(digestAlgorithm)) {
            additionalDigestAlgorithms.add(digestAlgorithm);
        }
    }

    /**
     * @return the additional digest algorithms to be used with Hash objects. 
     * This will not include the primary algorithm.
     */
    public List<String> getAdditionalDigestAlgorithms() {
        // Returns a copy, so callers cannot change the list held here.
        return new ArrayList<String>(additionalDigestAlgorithms);
    }

    /**
     * @return whether to verify file integrity upon download.
     */
    public boolean isVerifyFileIntegrity() {
        return verifyFileIntegrity;
    }

    /**
     * @param verifyFileIntegrity Whether to verify file integrity upon download.
     */
    public void setVerifyFileIntegrity(boolean verifyFileIntegrity) {
        this.verifyFileIntegrity = verifyFileIntegrity;
    }

    /**
     * @return Whether to attempt to gzip distributions
     */
    public boolean isUseCompression() {
        return useCompression;
    }

    /**
     * @param useCompress Whether to attempt to gzip distributions. If the
     *      server does not support gzip, the download will continue as normal.
     */
    public void setUseCompression(boolean useCompress) {
        this.useCompression = useCompress;
    }

    /**
     * @return The cache or null
     */
    public Cache getCache() {
        return cache;
    }

    /**
     * @param cache the cache to set
     */
    public void setCache(Cache cache) {
        // Null disables caching and sends downloads straight to their target files.
        this.cache = cache;
    }

    /**
     * Copy a server-side change set to another server
     * @param sourceRepoId The source repository ID
     * @param sourceChangeSetId The source change set ID
     * @param targetUrl The URL of the server to copy the source to
     * @param targetRepoId The destination repository ID
     * @param username The username to authenticate to targetUrl
     * @param password The password to authenticate to targetUrl
     * @param requestHeaders The headers to be sent to the target server
     * @param label The label to apply to the target change set
     * @return The ID of the new change set
     * @throws Exception for communication or server errors
     */
    public String copyChangeSet(String sourceRepoId, String sourceChangeSetId,
            String targetUrl, String targetRepoId, String username,
            String password, Map<String, String> requestHeaders, String label)
            throws Exception {
        // Asks this server to copy the change set to targetUrl; the target credentials and headers
        // travel in the JSON body.
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(sourceRepoId).path(sourceChangeSetId)
                .path("copyToServer")
                .build()
                .toString();
        String changeSetId = null;
        HttpPost method = new HttpPost(url);
        try {
            addHeaders(method);

            JSONObject json = new JSONObject();
            json.put("url", targetUrl);
            json.put("repo", targetRepoId);
            json.put("label", label);
            json.put("username", username);
            json.put("password", password);

            // Stays null when no headers are given, so an empty map and null are sent the same
            // way.
            JSONObject jsonHeaders = null;
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                jsonHeaders = new JSONObject();
                for (Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
                    jsonHeaders.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
            json.put("headers", jsonHeaders);

            ContentType contentType = ContentType.create("application/json", IO.utf8().name());
            StringEntity entity = new StringEntity(json.toString(), contentType);
            method.setEntity(entity);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
            case HttpStatus.SC_CREATED:
                // The server must send Location with a 201; the new change set ID is the last path
                // segment of that URL.
                URL changeSetUrl = new URL(response.getFirstHeader("Location").getValue());
                log.debug("ChangeSet copied to: " + changeSetUrl);
                changeSetId = getLastPathOfURL(changeSetUrl);
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                // Only a 500 has its body read into the message; other codes report just the
                // status.
                InputStream content = response.getEntity().getContent();
                throw new Exception("Server error creating repository: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return changeSetId;
    }

    /**
     * Send a change set to TorroTix Deploy
     * @param sourceRepoId The source repository ID
     * @param sourceChangeSetId The source change set ID
     * @param targetUrl The URL of the TorroTix Deploy server to send the source to
     * @param component The component to which to add the version
     * @param username The username to authenticate to targetUrl
     * @param password The password to authenticate to targetUrl
     * @param requestHeaders The headers to be sent to the target server
     * @param version The version to create in TorroTix Deploy
     * @return The URL to the files and version detail page
     * @throws Exception for communication or server errors
     */
    public String copyChangeSetToTorroTixDeploy(String sourceRepoId, String sourceChangeSetId, String targetUrl,
            String component, String username, String password, Map<String, String> requestHeaders, String version)
            throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(sourceRepoId).path(sourceChangeSetId)
                .path("copyToTorroTixDeploy")
                .build()
                .toString();
        String changeSetId = null;
        HttpPost method = new HttpPost(url);
        try {
            HttpParams params = new BasicHttpParams();
            // Redirects are not followed, so a 3xx reply reaches the switch and is reported by the
            // default case together with its body.
            params.setParameter("http.protocol.handle-redirects", false);
            method.setParams(params);

            addHeaders(method);

            JSONObject json = new JSONObject();
            json.put("url", targetUrl);
            json.put("component", component);
            json.put("version", version);
            json.put("username", username);
            json.put("password", password);

            JSONObject jsonHeaders = null;
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                jsonHeaders = new JSONObject();
                for (Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
                    jsonHeaders.put(headerEntry.getKey(), headerEntry.getValue());
                }
            }
            json.put("headers", jsonHeaders);

            ContentType contentType = ContentType.create("application/json", IO.utf8().name());
            StringEntity entity = new StringEntity(json.toString(), contentType);
            method.setEntity(entity);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
            case HttpStatus.SC_CREATED:
                URL changeSetUrl = new URL(response.getFirstHeader("Location").getValue());
                log.debug("ChangeSet copied to: " + changeSetUrl);
                // Unlike copyChangeSet, the full Location URL is returned, not its last segment.
                changeSetId = changeSetUrl.toString();
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                InputStream content = response.getEntity().getContent();
                throw new Exception("Server error creating repository: " + IO.readText(content, IO.utf8()));
            default:
                throw new Exception("Unexpected response from server: " + code + "\n" + IO.readText(response.getEntity().getContent(), IO.utf8()));
            }
        }
        finally {
            method.releaseConnection();
        }

        return changeSetId;
    }

    /**
     * Download a file by hash
     * @param hash The hash of the file
     * @param file The target file to download to
     * @throws Exception for communication or server errors
     */
    public void downloadFile(String hash, File file) throws Exception {
        // The body is streamed to the file; its hash is checked only when verifyFileIntegrity is
        // set.
        String url = UriBuilder.fromPath(baseUrl)
                .path("file").path(hash)
                .build()
                .toString();
        HttpGet method = new HttpGet(url);
        try {
            addHeaders(method);

            log.debug("Downloading " + hash + " to " + file);
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
            case HttpStatus.SC_OK:
                InputStream input = response.getEntity().getContent();

                // Parent directories are created so a nested target path can be written.
                file.getParentFile().mkdirs();

                if (verifyFileIntegrity) {
                    // TODO: Use additional digest algorithms
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // Copies and hashes in one pass, so the content is read from the network only
                    // once.
                    IO.copyAndDigest(input, file, digest);
                    String downloadedHash = Hash.hashForMessageDigest(digest).toString();
                    // The hash is compared as text, so the caller's hash must be in the same form
                    // that Hash.toString produces.
                    if (!hash.equals(downloadedHash)) {
                        try {
                            // The mismatched file is removed so no corrupt copy is left at the
                            // target; a failed delete is only logged so the hash error is still
                            // the one thrown.
                            IO.delete(file);
                        }
                        catch (IOException e) {
                            log.error("Error deleting downloaded file '" +
                                    file.getAbsolutePath() +
                                    "' whose hash did not validate.");
                        }
                        throw new Exception("Requested hash " + hash
                                + " does not match computed download hash "
                                + downloadedHash);
                    }
                    log.debug("Verified " + hash);
                }
                else {
                    IO.copy(input, file);
                }
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("File not found for hash: " + hash);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                InputStream content = response.getEntity().getContent();
                throw new Exception("Server error retrieving change set: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * Download a path entry of a change set into a file
     * @param entry The entry to download
     * @param file The target file to download to
     * @throws Exception for communication or server errors
     */
    public void downloadPathEntry(ClientPathEntry entry, File file) throws Exception {
        // Directories, symlinks and entries without a content hash are rejected before any request
        // is made.
        if (!entry.getType().equals(FileType.REGULAR)) {
            throw new Exception("Only regular file entries may be downloaded.");
        }
        if (entry.getContentHash() == null) {
            throw new Exception("Only entries with content hash values may be downloaded.");
        }
        downloadFile(entry.getContentHash().toString(), file);
    }

    /**
     * Create a repository
     * @return The ID of the new repository
     * @throws Exception for communication or server errors
     */
    public String createRepository() throws Exception {
        // The server picks the ID; it comes back as the last segment of the Location header of a
        // 201.
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo")
                .build()
                .toString();
        String repoId = null;
        HttpPost method = new HttpPost(url);

        try {
            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            switch (code) {
            case HttpStatus.SC_CREATED:
                URL repoUrl = new URL(response.getFirstHeader("Location").getValue());
                log.debug("Repository created: " + repoUrl);
                repoId = getLastPathOfURL(repoUrl);
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                InputStream content = response.getEntity().getContent();
                throw new Exception("Server error creating repository: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return repoId;
    }

    /**
     * @param repoId The repository ID to retrieve
     * @return The repository
     * @throws Exception for communication or server errors
     */
    public ClientRepository getRepository(String repoId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(repoId)
                .build()
                .toString();
        ClientRepository repository = null;

        HttpGet method = new HttpGet(url);

        try {
            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            // The body stream is fetched before the switch so the 500 case can read it;
            // releaseConnection in finally frees it on every path.
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_OK:
                String body = IO.readText(content);
                JSONObject json = new JSONObject(body);
                repository = ClientRepository.fromJSON(json);
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Repository not found: " + url);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error retrieving repository: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return repository;
    }

    /**
     * @param repoId The repository ID for which to retrieve the latest change set
     * @return The latest change set
     * @throws Exception for communication or server errors
     */
    public ClientChangeSet getLatestChangeSet(String repoId) throws Exception {
        // "HEAD" is passed as the change set ID and stands for the latest change set.
        return getChangeSet(repoId, "HEAD");
    }

    /**
     * @param repoId The repository ID
     * @param changeSetId The change set ID
     * @return The change set
     * @throws Exception for communication or server errors
     */
    public ClientChangeSet getChangeSet(String repoId, String changeSetId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(repoId).path(changeSetId)
                .build()
                .toString();
        ClientChangeSet changeSet = null;

        HttpGet method = new HttpGet(url);

        try {
            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_OK:
                String body = IO.readText(content);
                JSONObject json = new JSONObject(body);
                changeSet = ClientChangeSet.fromJSON(json);
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Repository or change set not found: " + url);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error retrieving change set: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return changeSet;
    }

    /**
     * @param repoId The repository ID
     * @param changeSetId The change set ID
     * @param label The label
     * @param user The user applying the label
     * @param comment A comment for the label
     * @throws Exception for communication or server errors
     */
    public void labelChangeSet(String repoId, String changeSetId, String label,
    		String user, String comment) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(repoId).path(changeSetId)
                .path("label").path(label)
                .build()
                .toString();
        // The label becomes a URL path segment, while user and comment go in a form body.
        HttpPost method = new HttpPost(url);

        try {
            List <NameValuePair> formParams = new ArrayList <NameValuePair>();
            formParams.add(new BasicNameValuePair("user", user));
            formParams.add(new BasicNameValuePair("comment", comment));
            method.setEntity(new UrlEncodedFormEntity(formParams));

            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_OK:
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Change set not found to label: " + changeSetId);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error retrieving change set: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * @param repoId The repository ID
     * @param label The label of the change set
     * @return The change set with the label
     * @throws Exception for communication or server errors
     */
    public ClientChangeSet getChangeSetByLabel(String repoId, String label) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(repoId)
                .path("byLabel").path(label)
                .build()
                .toString();
        ClientChangeSet changeSet = null;

        HttpGet method = new HttpGet(url);

        try {
            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_OK:
                String body = IO.readText(content);
                JSONObject json = new JSONObject(body);
                changeSet = ClientChangeSet.fromJSON(json);
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Repository or change set not found by label: repo - " + repoId+ ", label - " + label);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error retrieving change set: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return changeSet;
    }

    /**
     * Download the files contained in a change set labeled 'label'.
     * 
     * The downloaded files will be placed into directory.
     * 
     * If patterns are provided, only files matching the patterns in the change set will be downloaded.
     * 
     * @param repoId The id of the repository where the change set exists.
     * @param label The label of the change set.
     * @param directory Where the files will be placed.
     * @param includes The patterns specifying which files to include.
     * @param excludes The patterns specifying which files to exclude.
     * @throws Exception
     */
    public void downloadChangeSetFilesByLabel(String repoId, String label,
    		File directory, String[] includes, String[] excludes)
    		throws Exception {
        // Goes through downloadFilesInternal, so entries are sorted and filtered; without a prefix
        // the patterns are matched against full entry paths.
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        ClientPathEntry[] entries = changeSet.getEntries();
        downloadFilesInternal(entries, directory, includes, excludes);
    }

    /**
     * Download the files contained in a change set labeled 'label'.
     * 
     * The downloaded files will be placed into directory.
     * 
     * @param repoId The id of the repository where the change set exists.
     * @param label The label of the change set.
     * @param directory Where the files will be placed.
     * @throws Exception
     */
    public void downloadChangeSetFilesByLabel(String repoId, String label,
    		File directory) throws Exception {
        // Unlike the overload with patterns, entries are neither sorted nor filtered; directories
        // and symlinks are created while looping, before any regular file is transferred.
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry: changeSet.getEntries()) {
            File file = resolveEntryFile(directory, entry.getPath());
            analyzeFileType(entry, file, entryFilePairs, entry.getPath());
        }
        transferFiles(directory, entryFilePairs);
    }

    /**
     * Download the files contained in the latest change set.
     * 
     * The downloaded files will be placed in the given directory.
     * 
     * @param repoId The id of the repository where the files live.
     * @param directory The location of where to place the files.
     * @return A list of the File objects downloaded.
     * @throws Exception
     */
    public List<File> downloadLatestChangeSetFiles(String repoId, File directory) throws Exception {
        // "HEAD" selects the latest change set.
        return downloadChangeSetFiles(repoId, "HEAD", directory);
    }

    /**
     * Download the files contained in the latest change set.
     * 
     * The downloaded files will be placed in the given directory.
     * 
     * @param repoId The id of the repository where the files live.
     * @param directory The location of where to place the files.
     * @return A list of the File objects downloaded.
     * @throws Exception
     */
    public List<File> downloadLatestChangeSetFiles(String repoId,
    		File directory, String[] includes, String[] excludes)
    		throws Exception {
        return downloadChangeSetFiles(repoId, "HEAD", directory, includes, excludes);
    }

    /**
     * Download the files contained in the latest change set.
     * 
     * The downloaded files will be placed in the given directory.
     * Each file path will start with the value of pathPrefix,
     * so that the path of the directory need not be part of the
     * relative path of the files in the change set.
     * 
     * @param repoId The id of the repository where the files live.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @param pathPrefix The path to remove from each file.
     * @return A list of the File objects downloaded.
     * @throws Exception
     */
    public List<File> downloadLatestChangeSetFilesRemovingPrefix(String repoId,
    		File directory, String[] includes, String[] excludes,
    		String pathPrefix) throws Exception {
        return downloadChangeSetFilesRemovingPrefix(repoId, "HEAD", directory, includes, excludes, pathPrefix);
    }

    /**
     * Download the files contained in the change set.
     * 
     * The downloaded files will be placed in the given directory.
     * 
     * @param repoId The id of the repository where the files live.
     * @param changeSetId The id of the change set.
     * @param directory The location of where to place the files.
     * @return A list of the File objects downloaded.
     * @throws Exception
     */
    public List<File> downloadChangeSetFiles(String repoId, String changeSetId,
    		File directory, String[] includes, String[] excludes)
    		throws Exception {
        return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, includes, excludes, null);
    }

    /**
     * Download the files contained in the change set.
     * 
     * The downloaded files will be placed in the given directory.
     * 
     * @param repoId The id of the repository where the files live.
     * @param changeSetId The id of the change set.
     * @param directory The location of where to place the files.
     * @return A list of the File objects downloaded.
     * @throws Exception
     */
    public List<File> downloadChangeSetFiles(String repoId, String changeSetId, File directory) throws Exception {
        return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, null, null, null);
    }

    /**
     * Download the files contained in the change set.
     * 
     * The downloaded files will be placed in the given directory.
     * Each file path will start with the value of pathToRemove,
     * so that the path of the directory need not be part of the
     * relative path of the files in the change set.
     * 
     * @param repoId The id of the repository where the files live.
     * @param changeSetId The id of the change set.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @param pathToRemove The path to remove from each file.
     * @return The list of files downloaded.
     * @throws Exception
     */
    public List<File> downloadChangeSetFilesRemovingPrefix(String repoId, String changeSetId,
    		File directory, String[] includes, String[] excludes,
    		String pathToRemove) throws Exception {
        List<File> downloadedFiles = new ArrayList<File>();
        ClientChangeSet changeSet = getChangeSet(repoId, changeSetId);
        ClientPathEntry[] entries = changeSet.getEntries();
        // Sorted in place, so the entries are handled, and the returned list ordered, by the
        // natural order of ClientPathEntry.
        Arrays.sort(entries);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        for (ClientPathEntry entry: entries) {
            String path = entry.getPath();
            if (pathFilter.includes(path)) {
                if (pathToRemove != null) {
                    // Cuts as many characters as the caller's pathToRemove has, not its normalized
                    // form. Example: pathToRemove "dist/" turns "dist/lib/a.jar" into "lib/a.jar".
                    // An empty pathToRemove leaves paths whole.
                    path = path.substring(pathToRemove.length());
                }
                // Rejects entry paths that resolve outside directory, such as "../x", before
                // anything is written.
                File file = resolveEntryFile(directory, path);
                downloadedFiles.add(file);
                analyzeFileType(entry, file, entryFilePairs, path);
            }
            else {
                log.info("Excluding '" + path + "'");
            }
        }
        // Directories and symlinks already exist at this point; only regular files remain to
        // transfer.
        transferFiles(directory, entryFilePairs);

        return downloadedFiles;
    }

    /**
     * Download the files contained in the change set labeled label.
     * 
     * The downloaded files will be placed in the given directory.
     * Each file path will start with the value of pathToRemove,
     * so that the path of the directory need not be part of the
     * relative path of the files in the change set.
     * 
     * @param repoId The id of the repository where the files live.
     * @param label The label of the change set.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @param pathToRemove The path to remove from each file.
     * @return The list of files downloaded.
     * @throws Exception
     */
    public List<File> downloadChangeSetFilesByLabelRemovingPathPrefix(String repoId, String label,
    		File directory, String[] includes, String[] excludes, String pathToRemove) throws Exception {
        List<File> downloadedFiles = new ArrayList<File>();
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        ClientPathEntry[] entries = changeSet.getEntries();
        Arrays.sort(entries);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        for (ClientPathEntry entry: entries) {
            String path = entry.getPath();
            if (pathFilter.includes(path)) {
                if (pathToRemove != null) {
                    path = path.substring(pathToRemove.length());
                }
                File file = resolveEntryFile(directory, path);
                downloadedFiles.add(file);
                analyzeFileType(entry, file, entryFilePairs, path);
            }
            else {
                log.info("Excluding '" + path + "'");
            }
        }
        transferFiles(directory, entryFilePairs);

        return downloadedFiles;
    }

    /**
     * Create a temporary directory for uploading files
     * @return The staging directory ID
     * @throws Exception for communication or server errors
     */
    public String createStagingDirectory() throws Exception {
        // A staging directory collects uploads until commitStagingDirectory turns them into a
        // change set or deleteStagingDirectory removes it.
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage")
                .build()
                .toString();
        String stageId = null;
        HttpPost method = new HttpPost(url);

        try {
            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_CREATED:
                URL stageUrl = new URL(response.getFirstHeader("Location").getValue());
                log.debug("Staging directory created: " + stageUrl);
                stageId = getLastPathOfURL(stageUrl);
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error creating staging directory: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }

        return stageId;
    }

    /**
     * Add a file to a staging directory
     * @param stageId ID of the staging directory to add the new file number path to
     * @param path The file number path
     * @param file The file to upload
     * @throws Exception for communication or server errors
     */
    public void addFileToStagingDirectory(String stageId, String path, File file) throws Exception {
        // Anything that is not a regular file, including a missing path, is skipped without error.
        if (file.isFile()) {
            // uploadRetryLimit counts retries, so there are uploadRetryLimit + 1 attempts; with
            // the default 2 that is 3.
            for (int attempt = 0; attempt <= getUploadRetryLimit(); attempt++) {
                // A fresh stream per attempt, since a failed upload may have consumed part of the
                // previous one.
                FileInputStream input = new FileInputStream(file);
                try {
                    addFileToStagingDirectory(stageId, path, input, file.length());
                    return;
                }
                catch (Exception ex) {
                    if (attempt == getUploadRetryLimit()) {
                        // The last failure is rethrown unchanged; earlier ones are only logged.
                        throw ex;
                    }
                    log.info("Failed to stage " + path + ": " + ex + ". Retrying...");
                    if (getUploadRetryWait() > 0) {
                        Thread.sleep(getUploadRetryWait());
                    }
                }
                finally {
                    // Runs after the successful return too, so the stream is closed after every
                    // attempt.
                    input.close();
                }
            }
        }
    }

    /**
     * Delete a staging directory
     * @param stageId The staging directory ID
     * @throws Exception for communication or server errors
     */
    public void deleteStagingDirectory(String stageId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage").path(stageId)
                .build()
                .toString();
        HttpDelete method = new HttpDelete(url);

        try {
            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_OK:
                log.debug("Staging directory deleted: " + url);
                break;
            // A missing staging directory counts as already deleted and only logs a warning.
            case HttpStatus.SC_NOT_FOUND:
                log.warn("Staging directory not found to delete: " + stageId);
                break;
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error deleting staging directory: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * Create a repository change set from the files and paths in a staging
     *      directory
     * @param stageId The staging directory ID
     * @param changeSet The change set which wraps associated metadata
     * @return The new change set hash
     * @throws Exception for communication or server errors
     */
    public String commitStagingDirectory(String stageId, ClientChangeSet changeSet)
            throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage").path(stageId)
                .build()
                .toString();
        String hash = null;
        HttpPut method = new HttpPut(url);

        // The change set JSON is written to a temporary file first and sent as a FileEntity, which
        // has a known length and can be resent.
        File tmpFile = File.createTempFile("csUpload", ".json");

        try {
            // Written as UTF-8 to match the charset declared in the content type below.
            FileWriter writer = new FileWriter(tmpFile, StandardCharsets.UTF_8);
            JSONObject json = changeSet.toJSON();
            json.write(writer);
            // Closed before the request so every byte is flushed to the file that is sent.
            writer.close();

            ContentType contentType = ContentType.create("application/json", "UTF-8");
            HttpEntity inputEntity = new FileEntity(tmpFile, contentType);
            method.setEntity(inputEntity);

            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_CREATED:
                URL changeSetUrl = new URL(response.getFirstHeader("Location").getValue());
                log.debug("Created repository change set: " + changeSetUrl);
                // The returned hash is the last path segment of the new change set's Location URL.
                hash = getLastPathOfURL(changeSetUrl);
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Staging directory not found to add path to: " + stageId);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error committing staging directory: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            // Runs whether or not the request succeeded, so the temporary file does not outlive
            // the call.
            IO.delete(tmpFile);
            method.releaseConnection();
        }

        return hash;
    }

    /**
     * Add a file to a staging directory
     * @param stageId The staging directory ID
     * @param path The file number path
     * @param input The input stream of file to upload
     * @param length The length of the file and input stream
     * @throws Exception for communication or server errors
     */
    private void addFileToStagingDirectory(String stageId, String path,
            InputStream input, long length) throws Exception {
        // Called once per attempt by the public overload, which opens and closes the stream.
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage").path(stageId).path(path)
                .build()
                .toString();
        HttpPut method = new HttpPut(url);

        try {
            // TODO: Add additional digest algorithms
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HashingInputStreamRequestEntity inputEntity
                    = new HashingInputStreamRequestEntity(input, length, digest);
            method.setEntity(inputEntity);

            addHeaders(method);

            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();
            switch (code) {
            case HttpStatus.SC_CREATED:
                // The Location of the staged path is only logged; nothing else is taken from it.
                String stagedPathUrl = response.getFirstHeader("Location").getValue();
                log.debug("Added path to staging directory: " + stagedPathUrl);
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Staging directory not found to add path to: " + stageId);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error adding path to staging directory: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * @param url The URL from which to derive the last path
     * @return The last path of the URL
     */
    private String getLastPathOfURL(URL url) {
        String path = URI.create(url.toString()).getPath();
        return path.substring(path.lastIndexOf("/") + 1);
    }

    private File resolveEntryFile(File directory, String path) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so the check uses where the file
        // would really land. Example: directory "/data/out" and path "../etc/x" give
        // "/data/etc/x", which is rejected. A null directory means the current working directory.
        File file = new File(directory, path);
        String base = (directory != null ? directory : new File("")).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is appended so a sibling such as "/data/outside" does not pass as inside
        // "/data/out"; a root base already ends with it.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The directory itself is allowed, for example for an entry path of "" or ".".
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry path '" + path + "' resolves outside of '" + base + "'");
        }
        return file;
    }

    /**
     * Download files contained in a change set delta.
     * 
     * The downloaded files will be placed in the given directory.
     * 
     * @param changeSetDelta the change set being downloaded.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @throws Exception
     */
    public void downloadChangeSetDelta(ClientChangeSetDelta changeSetDelta,
    		File directory, String[] includes, String[] excludes)
    		throws Exception {
    	downloadChangeSetDeltaRemovingPathPrefix(changeSetDelta, directory, includes, excludes, null);
    }

    /**
     * Download files contained in a change set delta.
     * 
     * The downloaded files will be placed in the given directory.
     * 
     * Each file path will start with the value of pathPrefix,
     * so that the path of the directory need not be part of the
     * relative path of the files in the change set.
     * 
     * @param changeSetDelta the change set being downloaded.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @param pathPrefix The path to remove from each file.
     * @throws Exception
     */
    public void downloadChangeSetDeltaRemovingPathPrefix(
    		ClientChangeSetDelta changeSetDelta, File directory,
    		String[] includes, String[] excludes,
    		String pathPrefix) throws Exception {
        ClientPathEntry[] entries = changeSetDelta.getEntries();
        downloadFilesInternalRemovingPathPrefix(entries, directory, includes, excludes, pathPrefix);
    }

    /**
     * Implements download file mechanism for different sources.
     * 
     * @param entries File entries to download.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @throws Exception
     */
    private void downloadFilesInternal(ClientPathEntry[] entries, File directory,
            String[] includes, String[] excludes) throws Exception {
    	
    	downloadFilesInternalRemovingPathPrefix(entries, directory, includes, excludes, null);
    }

    /**
     * Implements download file mechanism for different sources.
     * Can remove a prefixed path from the file.
     * 
     * @param entries File entries to download.
     * @param directory The location of where to place the files.
     * @param includes File patterns indicating which files should be included.
     * @param excludes File patterns indicating which files should be excluded.
     * @param pathToRemove The path prefix to remove from each entry's file path.
     *          Null/empty string for no path prefix removal.
     * @throws Exception
     */
    private void downloadFilesInternalRemovingPathPrefix(
    		ClientPathEntry[] entries, File directory,
    		String[] includes, String[] excludes,
    		String pathToRemove) throws Exception {

    	// Sorts the caller's array in place.
    	Arrays.sort(entries);
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);

        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry: entries) {
        	String path = entry.getPath();

        	if (pathFilter.includes(path)) {
        		if (pathToRemove != null) {
        			path = path.substring(pathToRemove.length());
        		}
        		File file = resolveEntryFile(directory, path);
        		analyzeFileType(entry, file, entryFilePairs, path);
        	}
        	else {
        		log.info("Excluding '" + path + "'");
        	}
        }
        transferFiles(directory, entryFilePairs);
    }

    /**
     * Based on the entry type, the entry will be analyzed and appropriately
     * data collected for each entry, especially for entries that represent
     * files.
     * 
     * @param entry Entry to analyze.
     * @param file File representation of entry.
     * @param entryFilePairs Store for pairings of entry to file.
     * @param path File path.
     */
    private void analyzeFileType(ClientPathEntry entry, File file,
    		List<EntryFilePair> entryFilePairs, String path) {

        // Regular files are only collected here and transferred later in one batch; directories
        // and symlinks are created at once.
        if (FileType.REGULAR.equals(entry.getType())) {
            entryFilePairs.add(new EntryFilePair(entry, file));
        }
        else if (FileType.DIRECTORY.equals(entry.getType())) {
            log.info("Creating directory '" + path + "'");
            file.mkdirs();
            metadataHelper.applyEntryMetadata(entry, file);
            metadataHelper.applyEntryPermissions(entry, file);
        }
        else if (FileType.SYMLINK.equals(entry.getType())) {
            log.info("Creating symlink '" + path + "' to '" + entry.getLinkPath() + "'");
            try {
                metadataHelper.createSymlink(file, entry.getLinkPath());
            }
            catch (IOException e) {
                // Wrapped unchecked because this method declares no checked exceptions; it stops
                // the whole download.
                throw new RuntimeException("Error occurred creating the symlink at '" + file + "'", e);
            }
            metadataHelper.applyEntryMetadata(entry, file);
            metadataHelper.applyEntryPermissions(entry, file);
        }
        else {
            // Unknown types are skipped with a warning rather than failing the download.
            log.warn("Not downloading unrecognized file type of '" + entry.getType() +
                     "' at '" + entry.getPath() + "'");
        }
    }

    /**
     * Allows the user to specify the file pattern they want to pick files from within
     * a change set delta or change set without having to worry about the prefix of that
     * path being removed.
     * @param pathToRemove Prefix to remove from all file paths.
     * @param includes The file patterns relative to change set and prefix. If null or
     *      empty, will make **&#47;*.
     * @return The pattern that uses both pathToRemove and includes.
     */
    private String[] processIncludesWithPathToRemove(String pathToRemove, String[] includes) {
        if ((includes == null) || (includes.length == 0)) {
            includes = new String[1];
            includes[0] = "**" + "/" + "*";
        }
        return processFiltersWithPathToRemove(pathToRemove, includes);
    }

    /**
     * Allows the user to specify the file pattern they want to pick files from within
     * change set delta or change set without having to worry about the prefix of that
     * path being removed.
     * @param pathToRemove Prefix to remove from all file paths.
     * @param filters The file filters/patterns relative to the prefix path.
     * @return The filters that uses both pathToRemove and filters.
     */
    private String[] processFiltersWithPathToRemove(String pathToRemove, String[] filters) {
        // Normalizes the prefix to forward slashes, one trailing "/" and no leading "/". Example:
        // "\dist\app" becomes "dist/app/". A prefix of only slashes ends up empty, which leaves
        // the filters unchanged in effect.
        if (!StringUtil.isEmpty(pathToRemove)) {
            pathToRemove = pathToRemove.replace('\\', '/');
            if (!pathToRemove.endsWith("/")) {
                pathToRemove = pathToRemove + "/";
            }
            // we don't want a leading /
            while (pathToRemove.startsWith("/")) {
                pathToRemove = pathToRemove.substring(1);
            }

            // Null or empty filters are returned as is; for excludes that means nothing is
            // excluded.
            if ((filters != null) && (filters.length > 0)) {
                // Works on a copy so the caller's array keeps its original patterns.
                filters = filters.clone();
                for (int includesIndex = 0; includesIndex < filters.length; includesIndex++) {
                    filters[includesIndex] = pathToRemove + filters[includesIndex];
                }
            }
        }
        return filters;
    }

    /**
     * Drives file transfer. Either uses cache or force downloads to filesystem.
     * 
     * @param target Location of where to store file.
     * @param hashFilePairs entry to file pairs whose files to transfer.
     * @throws Exception
     */
    private void transferFiles(File target, Collection<EntryFilePair> hashFilePairs)
    		throws Exception {

        // With a cache, only blobs it lacks are fetched into it, then every file is copied out of
        // the cache, so files already cached cost no transfer. Every pair here must have a
        // non-null content hash.
        if (cache != null) {
            Collection<EntryFilePair> uncached = getUncachedFiles(hashFilePairs);
            downloadFiles(uncached, new CacheDownloadHandler());
            copyCachedFiles(target, hashFilePairs);
        }
        else {
            downloadFiles(hashFilePairs, new DirectDownloadHandler());
        }
    }

    /**
     * @param hashFilePairs File hashes to their final file location
     * @return List of pairs that aren't in the cache
     */
    private Collection<EntryFilePair> getUncachedFiles(Collection<EntryFilePair> hashFilePairs) {
        List<EntryFilePair> uncached = new ArrayList<EntryFilePair>();

        for (EntryFilePair pair : hashFilePairs) {
            byte[] hash = pair.getEntry().getContentHash().getBytes();
            // isCached is checked once here; copyCachedFiles fails if the entry is gone by the
            // time it reads it.
            if (!cache.isCached(hash)) {
                uncached.add(pair);
            }
        }

        return uncached;
    }

    /**
     * Place files in the target location from the cache
     * @param target Target directory
     * @param hashFilePairs Hash to target location pairs
     * @throws Exception
     */
    private void copyCachedFiles(File target, Collection<EntryFilePair> hashFilePairs)
            throws Exception {
        for (EntryFilePair pair : hashFilePairs) {
            File file = pair.getFile();
            log.info("Copying file '" + file + "'");
            byte[] hash = pair.getEntry().getContentHash().getBytes();
            InputStream in = cache.get(hash);
            // A null stream means the blob left the cache after getUncachedFiles saw it.
            if (in == null) {
                throw new IOException("Cache modified while in use");
            }

            try {
                IO.mkdirs(file.getParentFile());
                // An existing file or symlink at the target is removed first so the copy writes a
                // new file instead of writing through a link.
                file.delete();

                try {
                    IO.copy(in, file);
                }
                catch (IOException e) {
                    // A partly written file is removed, and metadata is applied only after a full
                    // copy.
                    file.delete();
                    throw e;
                }

                applyMetadata(pair.getEntry(), file);
            }
            finally {
                in.close();
            }
        }
    }

    /**
     * Retrieve files from the server
     * @param hashFilePairs File hashes to their final file location
     * @param handler Handler upon success
     * @throws Exception
     */
    private void downloadFiles(Collection<EntryFilePair> hashFilePairs, DownloadHandler handler)
            throws Exception {
        // All requested files come back in one response body, one after another in request order;
        // the same collection is iterated to build the request and to read the reply, which keeps
        // the two orders matched. An empty collection still sends a request with "[]".
        String url = UriBuilder.fromPath(baseUrl).path("files").build().toString();

        JSONArray hashes = new JSONArray();
        for (EntryFilePair pair : hashFilePairs) {
            hashes.put(pair.getEntry().getContentHash());
        }
        String json = hashes.toString();

        HttpPost method = new HttpPost(url);
        // Asks for the media type whose body FileTransferCodec decodes file by file.
        method.addHeader("Accept", "application/x-torrotix.vfs.v1");
        // Compression is only requested; the reply is unpacked only if the server declares gzip in
        // Content-Encoding.
        if (useCompression) {
            method.addHeader("Accept-Encoding", "gzip");
        }
        addHeaders(method);

        ContentType contentType = ContentType.create("application/json", IO.utf8().name());
        StringEntity entity = new StringEntity(json, contentType);
        method.setEntity(entity);

        HttpResponse response = client.execute(method);
        try {
            int code = response.getStatusLine().getStatusCode();
            InputStream content = response.getEntity().getContent();

            boolean gzip = false;
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                String value = contentEncoding.getValue();
                // Any Content-Encoding value containing "gzip" counts.
                gzip = value != null && value.indexOf("gzip") != -1;
            }

            switch (code) {
            case HttpStatus.SC_OK:
                boolean successful = false;

                InputStream in = content;
                if (gzip) {
                    in = new GZIPInputStream(in);
                }
                try {
                    try {
                        for (EntryFilePair pair : hashFilePairs) {
                            handler.download(in, pair);
                        }
                    }
                    catch (IOException e) {
                        // Aborting drops the connection instead of returning it with an unread
                        // remainder of the body.
                        method.abort();
                        throw e;
                    }
                    // Set only after every file has been read.
                    successful = true;
                }
                finally {
                    IO.closeSafely(in, !successful);
                }
                break;
            case HttpStatus.SC_NOT_FOUND:
                throw new Exception("Service not found at " + url);
            case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                throw new Exception("Server error retrieving change set: " + IO.readText(content));
            default:
                throw new Exception("Unexpected response from server: " + code + ": "
                        + IO.readText(content));
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * @param entry Metadata to apply
     * @param file File location
     */
    private void applyMetadata(ClientPathEntry entry, File file) {
        metadataHelper.applyEntryMetadata(entry, file);
        metadataHelper.applyEntryPermissions(entry, file);
    }

    /**
     * Interface for handle downloaded files together with information
     */
    interface DownloadHandler {
        /**
         * @param in The stream from which to read the file
         * @param pair Entry to file pairs for metadata
         * @throws IOException
         */
        void download(InputStream in, EntryFilePair pair)
                throws IOException;
    }

    /**
     * Special handler to send downloaded files to the cache
     */
    class CacheDownloadHandler implements DownloadHandler {
        /**
         * @param in The stream from which to read the file
         * @param pair Entry and file to transfer to the cache
         * @throws IOException
         */
        public void download(InputStream in, EntryFilePair pair)
                throws IOException {
            // The blob goes to a staging file and becomes visible in the cache only on commit; any
            // read or hash failure aborts it so no partial blob is cached.
            ClientPathEntry entry = pair.getEntry();
            log.info("Caching file '" + entry.getPath() + "'");
            byte[] hash = entry.getContentHash().getBytes();
            CacheStagingFile stageFile = cache.stage(hash);
            try {
                copyFileFromDownload(in, stageFile.getStream(), entry);
                stageFile.commit();
            }
            catch (IOException e) {
                stageFile.abort();
                throw e;
            }
        }
    }

    /**
     * Special handler to transfer downloaded files to the final location
     */
    class DirectDownloadHandler implements DownloadHandler {
        /**
         * @param in The stream from which to read the file
         * @param pair Entry and file to place on the filesystem
         * @throws IOException
         */
        public void download(InputStream in, EntryFilePair pair)
                throws IOException {
            // Writes straight to the target file; unlike the cache handler there is no staging, so
            // a failure leaves earlier files of the batch in place.
            ClientPathEntry entry = pair.getEntry();
            File file = pair.getFile();
            log.info("Downloading file '" + file + "'");
            IO.mkdirs(file.getParentFile());
            file.delete();

            // copyFileFromDownload closes this stream on every path.
            FileOutputStream out = new FileOutputStream(file);
            try {
                copyFileFromDownload(in, out, pair.getEntry());
            }
            catch (IOException e) {
                // Removes the partial or unverified file; metadata is applied only on success.
                file.delete();
                throw e;
            }

            applyMetadata(entry, file);
        }
    }

    /**
     * @param in The stream to read from the network
     * @param out The stream to write locally
     * @param entry The entry for the target content
     * @throws IOException
     */
    private void copyFileFromDownload(InputStream in, OutputStream out, ClientPathEntry entry)
            throws IOException {
        // The codec reads one file from the shared stream, leaving it at the start of the next
        // one; digest is null when verification is off.
        FileTransferCodec codec = new FileTransferCodec();
        MessageDigest digest = null;
        if (verifyFileIntegrity) {
            // TODO: Add additional digest algorithms
            digest = IO.sha256Digester();
        }

        try {
            codec.decode(out, in, digest);
        }
        catch (FileNotFoundException e) {
            // A FileNotFoundException from the codec is reported with the hash of the missing
            // blob.
            throw new IOException("Blob not found for hash " + entry.getContentHash());
        }
        finally {
            // Closed before the hash check so the output is complete, and closed even when
            // decoding fails.
            out.close();
        }

        // A mismatch throws IOException, which makes the handlers delete the file or abort the
        // staged cache entry.
        if (verifyFileIntegrity) {
            Hash expectedHash = entry.getContentHash();
            Hash actualHash = Hash.hashForMessageDigest(digest);
            if (!expectedHash.equals(actualHash)) {
                throw new IOException("Requested hash" + expectedHash
                        + ", but received " + actualHash);
            }
        }
    }

    /**
     * Adds request headers to the request
     * @param method An HTTP method
     */
    private void addHeaders(HttpRequestBase method) {
        // addHeader appends, so a custom header with a name already set on the request, such as
        // Accept, adds a second value instead of replacing it.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            method.addHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * This is number of retries after an upload does not go through.
     * For example, setting this to zero, means no retries.
     * @return attempts made to stage
     */
    public int getUploadRetryLimit() {
        return uploadRetryLimit;
    }

    /**
     * Sets the number of times retry will be done on upload is failure.
     * Set to zero for no retries.
     * @param uploadRetryLimit
     */
    public void setUploadRetryLimit(int uploadRetryLimit) {
        // Negative values become 0, meaning a single attempt.
        this.uploadRetryLimit = Math.max(0, uploadRetryLimit);
    }

    /**
     * Milliseconds to wait for a retry.
     * Example: 1000 milliseconds for 1 second.
     * @return wait time in milliseconds before trying an upload again.
     */
    public long getUploadRetryWait() {
        return uploadRetryWait;
    }

    /**
     * Sets how long to wait before trying staging again.
     * @param uploadRetryWait milliseconds to wait to try uploading file again.
     */
    public void setUploadRetryWait(long uploadRetryWait) {
        // Negative waits become 0, which skips the sleep.
        this.uploadRetryWait = Math.max(0, uploadRetryWait);
    }
}
