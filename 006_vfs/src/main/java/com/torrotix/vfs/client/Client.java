package com.torrotix.vfs.client;

import com.serena.commons.fileutils.http.FileUploadResponse;
import com.serena.commons.fileutils.http.HttpFileUtils;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.httpclient.ApacheHttpClientFactory;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.client.cache.CacheStagingFile;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientChangeSetDelta;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;
import com.torrotix.vfs.common.FileMetadataHelper;
import com.torrotix.vfs.common.FileTransferCodec;
import com.torrotix.vfs.common.Hash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class Client {

    private static Logger log = Logger.getLogger(Client.class);

    private final String baseUrl;

    final CloseableHttpClient httpClient;

    private boolean setPermissions;

    private boolean setFileExecuteBitsOnly;
    private boolean verifyFileIntegrity;
    private boolean useCompression;

    private Cache cache;

    private FileMetadataHelper metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);

    private Map<String, String> requestHeaders = new HashMap<String, String>();

    private List<String> additionalDigestAlgorithms = new ArrayList<String>();


    public Client(String baseUrl) throws Exception {
        this(baseUrl, null, null);
    }

    public Client(String baseUrl, CloseableHttpClient httpClient) throws Exception {
        this.baseUrl = baseUrl;
        this.httpClient = httpClient;
    }

    public Client(String baseUrl, String proxyHost, Integer proxyPort) throws Exception {
        this(baseUrl, proxyHost, proxyPort, null, null, null, null, null, null);
    }

    public Client(String baseUrl, String proxyHost, Integer proxyPort, List<String> enabledProtocols) throws Exception {
        this(baseUrl, proxyHost, proxyPort, null, null, null, null, null, enabledProtocols);
    }

    public Client(String baseUrl, String proxyHost, Integer proxyPort, String basicAuthUser, String basicAuthPassword,
            String keyStoreFilePath, String keyStorePasswordEncrypted, String keyPasswordEncrypted,
            List<String> enabledProtocols)
            throws Exception {
        this.baseUrl = baseUrl;

        final ApacheHttpClientFactory factory = new ApacheHttpClientFactory(proxyHost, proxyPort);
        factory.setKeyStoreFilePath(keyStoreFilePath);
        factory.setKeyStorePassword(keyStorePasswordEncrypted);
        factory.setKeyPassword(keyPasswordEncrypted);
        factory.setAuthUsername(basicAuthUser);
        factory.setAuthPassword(basicAuthPassword);
        factory.setSupportedSSLProtocols(enabledProtocols);
        // Do not automatically follow redirects
        factory.setFollowRedirects(false);

        this.httpClient = factory.createHttpClient();
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public boolean isSetPermissions() {
        return setPermissions;
    }

    public void setSetPermissions(boolean setPermissions) {
        this.setPermissions = setPermissions;
        metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    }

    public boolean isSetFileExecuteBitsOnly() {
        return setFileExecuteBitsOnly;
    }

    public void setSetFileExecuteBitsOnly(boolean setFileExecuteBitsOnly) {
        this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
        metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    }

    /**
     * Adds an additional digest algorithm, unless it is SHA-256.
     * @param digestAlgorithm Digest algorithm to add
     */
    public void addAdditionalDigestAlgorithm(String digestAlgorithm) {
        if(!"SHA-256".equalsIgnoreCase(digestAlgorithm)) {
            additionalDigestAlgorithms.add(digestAlgorithm);
        }
    }

    public List<String> getAdditionalDigestAlgorithms() {
        return new ArrayList<String>(additionalDigestAlgorithms);
    }

    public boolean isVerifyFileIntegrity() {
        return verifyFileIntegrity;
    }

    public void setVerifyFileIntegrity(boolean verifyFileIntegrity) {
        this.verifyFileIntegrity = verifyFileIntegrity;
    }

    public boolean isUseCompression() {
        return useCompression;
    }

    public void setUseCompression(boolean useCompress) {
        this.useCompression = useCompress;
    }

    public Cache getCache() {
        return cache;
    }

    public void setCache(Cache cache) {
        this.cache = cache;
    }

    public void downloadFile(String hash, File file) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("file").path(hash).build()
                .toString();
        HttpGet method = new HttpGet(url);
        addHeaders(method);
        log.debug("Downloading " + hash + " to " + file);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();

        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    InputStream input = response.getEntity().getContent();
                    file.getParentFile().mkdirs();

                    if (verifyFileIntegrity) {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        IO.copyAndDigest(input, file, new MessageDigest[] { digest });

                        String downloadedHash = Hash.hashForMessageDigest(digest).toString();
                        if (!hash.equals(downloadedHash)) {
                            // Delete the file whose hash did not match
                            try {
                                IO.delete(file);
                            } catch (IOException e) {
                                log.error("Error deleting downloaded file '" + file.getAbsolutePath() + "' " +
                                        "whose hash did not validate.");
                            }

                            throw new Exception("Requested hash " + hash + " does not match computed "
                                    + "download hash " + downloadedHash);
                        }
                        log.debug("Verified " + hash);
                    }
                    else {
                        IO.copy(input, file);
                    }

                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("File not found for hash: " + hash);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error retrieving change set: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }
    }

    /**
     * Downloads a file
     * @param entry The ClientPathEntry to download
     * @param file The destination file
     * @throws Exception
     */
    public void downloadPathEntry(ClientPathEntry entry, File file) throws Exception {
        if (!entry.getType().equals(FileType.REGULAR)) {
            throw new Exception("Only regular file entries may be downloaded.");
        }
        if (entry.getContentHash() == null) {
            throw new Exception("Only entries with content hash values may be downloaded.");
        }
        downloadFile(entry.getContentHash().toString(), file);
    }

    public String createRepository() throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("repo").path("create").build()
                .toString();
        String repoId = null;
        HttpPost method = new HttpPost(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    repoId = EntityUtils.toString(response.getEntity());
                    log.debug("Repository created: " + repoId);
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error creating repository: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return repoId;
    }

    public ClientRepository getRepository(String repoId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("repo").path(repoId).build()
                .toString();
        ClientRepository repository = null;
        HttpGet method = new HttpGet(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(body);
                    repository = ClientRepository.fromJSON(json);
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Repository not found: "
                            + repoId);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error retrieving repository: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return repository;
    }

    public ClientChangeSet getLatestChangeSet(String repoId) throws Exception {
        return getChangeSet(repoId, "HEAD");
    }

    public ClientChangeSet getChangeSet(String repoId, String changeSetId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("repo").path(repoId).path(changeSetId)
                .build().toString();
        ClientChangeSet changeSet = null;
        HttpGet method = new HttpGet(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(body);
                    changeSet = ClientChangeSet.fromJSON(json);
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Repository or change set not found: " + url);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error retrieving change set: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return changeSet;
    }

    public void labelChangeSet(String repoId, String changeSetId, String label, String user, String comment) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("repo").path(repoId).path(changeSetId).path("label")
                .path(label).build().toString();
        HttpPost method = new HttpPost(url);
        addHeaders(method);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("user", user));
        nameValuePairs.add(new BasicNameValuePair("comment", comment));
        method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Change set not found to label: " + changeSetId);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error retrieving change set: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }
    }

    public ClientChangeSet getChangeSetByLabel(String repoId, String label) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("repo").path(repoId).path("byLabel").path(label)
                .build().toString();
        ClientChangeSet changeSet = null;
        HttpGet method = new HttpGet(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(body);
                    changeSet = ClientChangeSet.fromJSON(json);
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Repository or change set not found by label: repo - " + repoId +
                            ", label - " + label);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error retrieving change set: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return changeSet;
    }


    public List<File> downloadLatestChangeSetFiles(String repoId, File directory) throws Exception {
        return downloadChangeSetFiles(repoId, "HEAD", directory);
    }


    public List<File> downloadLatestChangeSetFiles(String repoId, File directory, String[] includes, String[] excludes) throws Exception {
        return downloadChangeSetFiles(repoId, "HEAD", directory, includes, excludes);
    }


    public List<File> downloadLatestChangeSetFilesRemovingPrefix(String repoId, File directory, String[] includes, String[] excludes, String pathPrefix) throws Exception {
        return downloadChangeSetFilesRemovingPrefix(repoId, "HEAD", directory, includes, excludes, pathPrefix);
    }

    public List<File> downloadChangeSetFiles(String repoId, String changeSetId, File directory) throws Exception {
        List<File> downloadedFiles = new ArrayList<File>();
        ClientChangeSet changeSet = getChangeSet(repoId, changeSetId);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry : changeSet.getEntries()) {
            File file = new File(directory, entry.getPath());
            downloadedFiles.add(file);
            if (FileType.REGULAR.equals(entry.getType())) {
                entryFilePairs.add(new EntryFilePair(entry, file));
            }
            else if (FileType.DIRECTORY.equals(entry.getType())) {
                log.info("Creating directory '" + file + "'");
                file.mkdirs();
                metadataHelper.applyEntryMetadata(entry, file);
                metadataHelper.applyEntryPermissions(entry, file);
            }
            else if (FileType.SYMLINK.equals(entry.getType())) {
                log.info("Creating symlink '" + file + "' to '" + entry.getLinkPath() + "'");
                try {
                    metadataHelper.createSymlink(file, entry.getLinkPath());
                }
                catch (IOException e) {
                    throw new RuntimeException(
                            "Error occurred creating the symlink at '" + file + "'", e);
                }
                metadataHelper.applyEntryMetadata(entry, file);
                metadataHelper.applyEntryPermissions(entry, file);
            }
            else {
                log.warn("Not downloading unrecognized file type of '"
                        + entry.getType() + "' at '" + entry.getPath() + "'");
            }
        }

        transferFiles(directory, entryFilePairs);

        return downloadedFiles;
    }

    public List<File> downloadChangeSetFiles(String repoId, String changeSetId, File directory, String[] includes, String[] excludes) throws Exception {
        return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, includes, excludes, null);
    }


    public List<File> downloadChangeSetFilesRemovingPrefix(String repoId, String changeSetId, File directory, String[] includes, String[] excludes, String pathToRemove) throws Exception {
        List<File> downloadedFiles = new ArrayList<File>();
        ClientChangeSet changeSet = getChangeSet(repoId, changeSetId);
        ClientPathEntry[] entries = changeSet.getEntries();
        Arrays.sort(entries);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();

        // prepend the path to remove (if any) with the path to the include
        if (!StringUtil.isEmpty(pathToRemove)) {
            // Treat windows-style separators the same as unix-style
            pathToRemove = pathToRemove.replace('\\', '/');
            if (pathToRemove.endsWith("/") == false) {
                pathToRemove += "/";
            }

            // Strip leading slashes
            while (pathToRemove.startsWith("/")) {
                pathToRemove = pathToRemove.substring(1);
            }

            // modify the includes to have the path prefixed to them
            // so they still match as expected, and when returned
            // the path can be safely removed from the returned path
            if (includes == null || includes.length == 0) {
                // if no includes are specified, set it to a single wildcard
                // matching pattern
                includes = new String[] { pathToRemove + "**/*" };
            }
            else {
                for (int includesIndex = 0; includesIndex < includes.length; includesIndex++) {
                    includes[includesIndex] = pathToRemove + includes[includesIndex];
                }
            }
        }
        else {
            pathToRemove = null;
        }

        PatternPathFilter pathFilter = new PatternPathFilter(includes,excludes);

        for (ClientPathEntry entry : entries) {
            String path = entry.getPath();
            if (pathFilter.includes(path)) {
                if (pathToRemove != null) {
                    path = path.substring(pathToRemove.length());
                }
                File file = new File(directory, path);
                downloadedFiles.add(file);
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
                        throw new RuntimeException(
                                "Error occurred creating the symlink at '" + file + "'", e);
                    }
                    metadataHelper.applyEntryMetadata(entry, file);
                    metadataHelper.applyEntryPermissions(entry, file);
                }
                else {
                    log.warn("Not downloading unrecognized file type of '"
                            + entry.getType() + "' at '" + entry.getPath() + "'");
                }
            }
            else {
                log.info("Excluding '" + path + "'");
            }
        }

        transferFiles(directory, entryFilePairs);

        return downloadedFiles;
    }

    public String createStagingDirectory() throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("stage").path("create").build().toString();
        String stageId = null;
        HttpPost method = new HttpPost(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    stageId = EntityUtils.toString(response.getEntity());
                    log.debug("Staging directory created: " + stageId);
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error creating staging directory: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code + ", url: " + url);
                }
            }
        }
        finally {
            response.close();
            method.completed();
        }

        return stageId;
    }

    public void addFileToStagingDirectory(String stageId, String path, File file) throws Exception {
        if (file.isFile()) {
            FileInputStream input = new FileInputStream(file);
            try {
                addFileToStagingDirectory(stageId, path, input, file.length());
            }
            finally {
                input.close();
            }
        }
    }

    public void deleteStagingDirectory(String stageId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("stage").path(stageId).build().toString();
        HttpDelete method = new HttpDelete(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    log.debug("Staging directory deleted: " + url);
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    log.warn("Staging directory not found to delete: " + stageId);
                    break;
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error deleting staging directory: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }

            EntityUtils.consume(response.getEntity());
        }
        finally {
            response.close();
            method.releaseConnection();
        }
    }

    public String commitStagingDirectory(String stageId, ClientChangeSet changeSet) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("stage").path("commit").path(stageId)
                .build()
                .toString();
        String hash = null;
        HttpPut method = new HttpPut(url);
        addHeaders(method);
        String json = changeSet.toJSON().toString();
        StringEntity entity = new StringEntity(json, IO.utf8().name());
        entity.setContentType("application/json");
        method.setEntity(entity);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    hash = EntityUtils.toString(response.getEntity());
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Staging directory not found to add path to: "
                            + stageId);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error adding path to staging directory: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return hash;
    }

    public String commitUploadedFiles(String transactionId, String repositoryId, String label, boolean update,
                                      boolean saveFileExecuteBits, String changeUser, String changeComment) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("stage").path("upload")
                .build().toString();
        String logInfo = null;
        HttpPost method = new HttpPost(url);
        addHeaders(method);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("transactionId", transactionId);
        jsonObject.put("label", label);
        jsonObject.put("update", update);
        jsonObject.put("saveFileExecuteBits", saveFileExecuteBits);
        jsonObject.put("changeUser", changeUser);
        jsonObject.put("changeComment", changeComment);
        jsonObject.put("repositoryId", repositoryId);

        StringEntity inputEntity = new StringEntity(jsonObject.toString(), IO.utf8().name());
        inputEntity.setContentType("application/json");
        method.setEntity(inputEntity);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    logInfo = EntityUtils.toString(response.getEntity());
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Staging directory, repository or change set not found: staging directory -"
                            + transactionId + "repo - " + repositoryId+ ", label - " + label);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error when uploading files to staging directory: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return logInfo;
    }

    public String getCommitUploadedFilesResult(String transactionId) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("stage").path(transactionId).path("upload")
                .build().toString();
        String logInfo = null;
        HttpGet method = new HttpGet(url);
        addHeaders(method);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_NOT_FOUND: {
                    // No result available yet
                    break;
                }

                case HttpStatus.SC_OK: {
                    logInfo = getStringFromInputStream(response.getEntity().getContent());
                    break;
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error when uploading files to staging directory: "
                            + getStringFromInputStream(response.getEntity().getContent()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }

            EntityUtils.consume(response.getEntity());
        }
        finally {
            response.close();
            method.releaseConnection();
        }

        return logInfo;
    }

    private void addFileToStagingDirectory(String stageId, String path, InputStream input, long length) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("stage").path("addPathToStagingDirectory")
                .path(stageId).path(path).build().toString();
        HttpPut method = new HttpPut(url);
        addHeaders(method);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        HashingInputStreamRequestEntity inputEntity = new HashingInputStreamRequestEntity(
                input, length, digest);

        method.setEntity(inputEntity);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            switch (code) {
                case HttpStatus.SC_OK: {
                    log.debug("Added path to staging directory: " + path);
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Staging directory not found to add path to: "
                            + stageId);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error adding path to staging directory: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code);
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }
    }

    public FileUploadResponse uploadStepAttachment(String url, File file) throws Exception {
        return HttpFileUtils.postFileToServer(httpClient, url, file, "attachment");
    }

    private String getLastPathOfURL(URL url) {
        return url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
    }

    public void downloadChangeSetFilesByLabel(String repoId, String label, File directory) throws Exception {
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry : changeSet.getEntries()) {
            File file = new File(directory, entry.getPath());
            if (FileType.REGULAR.equals(entry.getType())) {
                entryFilePairs.add(new EntryFilePair(entry, file));
            }
            else if (FileType.DIRECTORY.equals(entry.getType())) {
                log.info("Creating directory '" + file + "'");
                file.mkdirs();
                metadataHelper.applyEntryMetadata(entry, file);
                metadataHelper.applyEntryPermissions(entry, file);
            }
            else if (FileType.SYMLINK.equals(entry.getType())) {
                log.info("Creating symlink '" + file + "' to '" + entry.getLinkPath() + "'");
                try {
                    metadataHelper.createSymlink(file, entry.getLinkPath());
                }
                catch (IOException e) {
                    throw new RuntimeException(
                            "Error occurred creating the symlink at '" + file + "'", e);
                }
                metadataHelper.applyEntryMetadata(entry, file);
                metadataHelper.applyEntryPermissions(entry, file);
            }
            else {
                log.warn("Not downloading unrecognized file type of '"
                        + entry.getType() + "' at '" + entry.getPath() + "'");
            }
        }

        transferFiles(directory, entryFilePairs);
    }

    public void downloadChangeSetFilesByLabel(String repoId, String label, File directory, String[] includes, String[] excludes) throws Exception {
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        ClientPathEntry[] entries = changeSet.getEntries();
        downloadFilesInternal(entries, directory, includes, excludes);
    }

    public void downloadChangeSetDelta(ClientChangeSetDelta changeSetDelta, File directory, String[] includes, String[] excludes) throws Exception {
        ClientPathEntry[] entries = changeSetDelta.getEntries();
        downloadFilesInternal(entries, directory, includes, excludes);
    }

    private void downloadFilesInternal(ClientPathEntry[] entries, File directory, String[] includes, String[] excludes) throws Exception {
        Arrays.sort(entries);
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();

        for (ClientPathEntry entry : entries) {
            String path = entry.getPath();
            if (pathFilter.includes(path)) {
                File file = new File(directory, path);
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
                        throw new RuntimeException(
                                "Error occurred creating the symlink at '" + file + "'", e);
                    }
                    metadataHelper.applyEntryMetadata(entry, file);
                    metadataHelper.applyEntryPermissions(entry, file);
                }
                else {
                    log.warn("Not downloading unrecognized file type of '" + entry.getType() + "' at '" + entry.getPath() + "'");
                }
            }
            else {
                log.info("Excluding '" + path + "'");
            }
        }

        transferFiles(directory, entryFilePairs);
    }

    private void transferFiles(File target, Collection<EntryFilePair> hashFilePairs) throws Exception {
        if (cache != null) {
            Collection<EntryFilePair> uncached = getUncachedFiles(hashFilePairs);
            downloadFiles(uncached, new CacheDownloadHandler());
            copyCachedFiles(target, hashFilePairs);
        }
        else {
            downloadFiles(hashFilePairs, new DirectDownloadHandler());
        }
    }

    private Collection<EntryFilePair> getUncachedFiles(Collection<EntryFilePair> hashFilePairs) {
        List<EntryFilePair> uncached = new ArrayList<EntryFilePair>();
        for (EntryFilePair pair : hashFilePairs) {
            byte [] hash = pair.getEntry().getContentHash().getBytes();

            if (!cache.isCached(hash)) {
                uncached.add(pair);
            }
        }
        return uncached;
    }

    private void copyCachedFiles(File target, Collection<EntryFilePair> hashFilePairs) throws Exception {
        for (EntryFilePair pair : hashFilePairs) {
            File file = pair.getFile();
            log.info("Copying file '" + file + "'");

            byte [] hash = pair.getEntry().getContentHash().getBytes();
            InputStream in = cache.get(hash);
            if (in == null) {
                throw new IOException("Cache modified while in use");
            }

            try {
                IO.mkdirs(file.getParentFile());

                file.delete();
                try {
                    IO.copy(in, file);
                }
                catch (final IOException e) {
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

    private void downloadFiles(Collection<EntryFilePair> hashFilePairs, DownloadHandler handler) throws Exception {
        String url = UriBuilder.fromPath(baseUrl).path("files").build().toString();
        JSONArray hashes = new JSONArray();
        for (EntryFilePair pair : hashFilePairs) {
            hashes.put(pair.getEntry().getContentHash());
        }
        String json = hashes.toString();
        HttpPost method = new HttpPost(url);
        addHeaders(method);
        method.addHeader("Accept", "application/x-torrotix.vfs.v1");
        if (useCompression) {
            method.addHeader("Accept-Encoding", "gzip");
        }

        StringEntity entity = new StringEntity(json, IO.utf8().name());
        entity.setContentType("application/json");
        method.setEntity(entity);
        CloseableHttpResponse response = httpClient.execute(method);
        int code = response.getStatusLine().getStatusCode();
        try {
            boolean gzip = false;
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                String value = contentEncoding.getValue();
                gzip = value != null && (value.indexOf("gzip") != -1);
            }

            switch (code) {
                case HttpStatus.SC_OK: {
                    boolean successful = false;
                    InputStream in = response.getEntity().getContent();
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
                            method.abort();
                            throw e;
                        }
                        successful = true;
                    }
                    finally {
                        IO.closeSafely(in, !successful);
                    }
                    EntityUtils.consume(response.getEntity());
                    break;
                }

                case HttpStatus.SC_NOT_FOUND: {
                    throw new Exception("Service not found at " + url);
                }

                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    throw new Exception("Server error retrieving change set: "
                            + EntityUtils.toString(response.getEntity()));
                }

                default: {
                    throw new Exception("Unexpected response from server: " + code + ": "
                            + EntityUtils.toString(response.getEntity()));
                }
            }
        }
        finally {
            response.close();
            method.releaseConnection();
        }
    }

    private void applyMetadata(ClientPathEntry entry, File file) {
        metadataHelper.applyEntryMetadata(entry, file);
        metadataHelper.applyEntryPermissions(entry, file);
    }

    class CacheDownloadHandler implements DownloadHandler {
        @Override
        public void download(InputStream in, EntryFilePair pair) throws IOException {
            ClientPathEntry entry = pair.getEntry();
            log.info("Caching file '" + entry.getPath() + "'");

            byte [] hash = entry.getContentHash().getBytes();

            CacheStagingFile stageFile = cache.stage(hash);
            try {
                copyFileFromDownload(in, stageFile.getStream(), entry);
                stageFile.commit();
            }
            catch (final IOException e) {
                stageFile.abort();
                throw e;
            }
        }
    }

    class DirectDownloadHandler implements DownloadHandler {
        @Override
        public void download(InputStream in, EntryFilePair pair) throws IOException {
            ClientPathEntry entry = pair.getEntry();
            File file = pair.getFile();
            log.info("Downloading file '" + file + "'");
            IO.mkdirs(file.getParentFile());

            file.delete();
            FileOutputStream out = new FileOutputStream(file);
            try {
                copyFileFromDownload(in, out, pair.getEntry());
            }
            catch (final IOException e) {
                file.delete();
                throw e;
            }

            applyMetadata(entry, file);
        }
    }

    private void copyFileFromDownload(InputStream in, OutputStream out, ClientPathEntry entry) throws IOException {
        FileTransferCodec codec = new FileTransferCodec();
        MessageDigest digest = null;
        if (verifyFileIntegrity) {
            digest = IO.sha256Digester();
        }

        try {
            codec.decode(out, in, digest);
        }
        catch (final FileNotFoundException e) {
            throw new IOException("Blob not found for hash " + entry.getContentHash());
        }
        finally {
            out.close();
        }

        if (verifyFileIntegrity) {
            Hash expectedHash = entry.getContentHash();
            Hash actualHash = Hash.hashForMessageDigest(digest);
            if (!expectedHash.equals(actualHash)) {
                throw new IOException("Requested hash" + expectedHash + ", but received " + actualHash);
            }
        }
    }

    private void addHeaders(HttpRequestBase method) {
        for(Map.Entry<String, String> header : requestHeaders.entrySet()) {
            method.addHeader(header.getKey(), header.getValue());
        }
    }

    private static void appendLine(StringBuilder sb, String line){
        sb.append(line);
        sb.append(System.getProperty("line.separator"));
    }

    public static String getStringFromInputStream(InputStream is) throws IOException {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                appendLine(sb, line);
            }

        }
        catch (IOException e) {
            return e.getMessage();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    interface DownloadHandler {
        void download(InputStream in, EntryFilePair pair) throws IOException;
    }
}
