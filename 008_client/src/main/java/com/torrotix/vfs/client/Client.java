package com.torrotix.vfs.client;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.https.OpenSSLProtocolSocketFactory;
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
import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Client class for working with vfs services.
 * <p>This client uses commons-httpclient to work with the VFS services</p>
 */
public class Client {
	
	private static Logger log = Logger.getLogger(Client.class);
	
	private final String baseUrl;
    final HttpClient client;
    
    private boolean setPermissions;
    private boolean setFileExecuteBitsOnly;
    private boolean verifyFileIntegrity;
    private boolean useCompression;
    private Cache cache;
    
    private FileMetadataHelper metadataHelper = new FileMetadataHelper(setPermissions, setFileExecuteBitsOnly);
    
    private Map<String, String> requestHeaders = new HashMap<String, String>();
    private String basicAuthUser;
    private String basicAuthPassword;
    
    private List<String> additionalDigestAlgorithms = new ArrayList<String>();

    /**
     * Constructor
     * @param baseUrl Base URL of service/implementation to work with
     */
    public Client(String baseUrl) {
        this(baseUrl, null, null);
    }
    
    /**
     * Constructor
     * @param baseUrl Base URL of service/implementation to work with
     */
    public Client(String baseUrl, String proxyHost, Integer proxyPort) {
        this.baseUrl = baseUrl;
        
        client = new HttpClient();
        
        if (!StringUtil.isEmpty(proxyHost) && proxyPort != null) {
            client.getHostConfiguration().setProxy(proxyHost, proxyPort);
        }
        
        ProtocolSocketFactory socketFactory = new OpenSSLProtocolSocketFactory();
        Protocol https = new Protocol("https", socketFactory, 443);
        Protocol.registerProtocol("https", https);
    }

    public void setRequestHeader(String key, String value) {
        requestHeaders.put(key, value);
    }
    
    public void setBasicAuthCredentials(String user, String password) {
        this.basicAuthUser = user;
        this.basicAuthPassword = password;
    }
	/**
	 * Whether to set permissions on the file downloads.
	 * @return a boolean whether to set permissions on the file downloads.
	 */
	public boolean isSetPermissions() {
		return setPermissions;
	}

	/**
	 * Set whether to set permissions on the file downloads.
	 * @param setPermissions the value to set
	 */
	public void setSetPermissions(boolean setPermissions) {
		this.setPermissions = setPermissions;
		this.metadataHelper = new FileMetadataHelper(setPermissions, this.setFileExecuteBitsOnly);
	}

	/**
	 * When setting permissions on files, whether to only set the execute bit.
	 * @return a boolean value whether to only set the execute bit when changing permissions on the files
	 */
	public boolean isSetFileExecuteBitsOnly() {
		return setFileExecuteBitsOnly;
	}

	/**
	 * When setting permissions on files, whether to only set the execute bit.
	 * @param setFileExecuteBitsOnly the value to set
	 */
	public void setSetFileExecuteBitsOnly(boolean setFileExecuteBitsOnly) {
		this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
		this.metadataHelper = new FileMetadataHelper(this.setPermissions, setFileExecuteBitsOnly);
	}
	
	/**
	 * Set an additional digest algorithm to use with this Client
	 * @param digestAlgorithm the name of the digest algorithm to use
	 */
	public void addAdditionalDigestAlgorithm(String digestAlgorithm) {
        if (!"SHA-256".equalsIgnoreCase(digestAlgorithm)) {
            additionalDigestAlgorithms.add(digestAlgorithm);
        }
	}
	
	/**
	 * Returns a copy of the additional digest algorithms currently being used.
	 * 
	 * @return a non-null List<String> of all additional digest algorithms
	 */
	public List<String> getAdditionalDigestAlgorithms() {
	    return new ArrayList<String>(additionalDigestAlgorithms);
	}
	
	/**
	 * Whether the client performs file integrity checks when downloading files.  Defaults to false.
	 * @return a boolean value whether it performs integrity checks on downloaded files
	 */
	public boolean isVerifyFileIntegrity() {
		return verifyFileIntegrity;
	}

	/**
	 * Sets whether the client performs file integrity checks when downloading files.
	 * @param verifyFileIntegrity a value to set
	 */
	public void setVerifyFileIntegrity(boolean verifyFileIntegrity) {
		this.verifyFileIntegrity = verifyFileIntegrity;
	}

	/**
	 * Whether compression is enabled. 
	 * @return a boolean whether compression is enabled
	 */
	public boolean isUseCompression() {
        return useCompression;
    }
	
	/**
	 * Sets whether to use compression
	 * @param useCompress a value to set
	 */
    public void setUseCompression(boolean useCompress) {
        this.useCompression = useCompress;
    }

    /**
     * Gets the cache for recent downloads
     * @return the cache
     */
	public Cache getCache() {
		return cache;
	}

    /**
     * Sets a cache for caching recent downloads
	 * @param cache the cache to set
	 */
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	public String copyChangeSet(String sourceRepoId, String sourceChangeSetId, String targetUrl,
            String targetRepoId, String username, String password,
            Map<String, String> requestHeaders, String label)
            throws Exception {
        // Perform request
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo").path(sourceRepoId).path(sourceChangeSetId).path("copyToServer")
                .build().toString();
        String changeSetId = null;
        PostMethod method = new PostMethod(url);
        try {
            method.setFollowRedirects(false);
            addHeaders(method);

            JSONObject json = new JSONObject();
            json.put("url", targetUrl);
            json.put("repo", targetRepoId);
            json.put("label", label);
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

            StringRequestEntity entity = new StringRequestEntity(json.toString(), "application/json", IO.utf8().name());
            method.setRequestEntity(entity);

            // Execute
            int code = client.executeMethod(method);

            // Process result
            switch (code) {
                case 201: {
                    URL changeSetUrl = new URL(method.getResponseHeader("Location").getValue());
                    log.debug("ChangeSet copied to: " + changeSetUrl);
                    changeSetId = getLastPathOfURL(changeSetUrl);
                    break;
                }
                case 500:
                    throw new Exception("Server error creating repository: " + method.getResponseBodyAsString());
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
	 * Get a file
	 * @param hashStr the hash of the file to retrieve
	 * @param file the file to download the result to
	 * @throws Exception if failure occurs
	 */
	public void downloadFile(String hashStr, File file) throws Exception {
		String url = UriBuilder.fromPath(baseUrl)
		        .path("file")
		        .path(hashStr)
		        .build()
		        .toString();
		
		GetMethod m = new GetMethod(url);
		try {
		    m.setFollowRedirects(false);
		    addHeaders(m);
		    
	        // execute
	        log.debug("Downloading " + hashStr + " to " + file);
	        int code = client.executeMethod(m);
	        
	        // process results
	        switch (code) {
	            case 200:
	                // copy response to file
	                InputStream in = m.getResponseBodyAsStream();
	                
	                // create the parent directory
	                file.getParentFile().mkdirs();
	                
	                if (verifyFileIntegrity) {
	                    MessageDigest md = MessageDigest.getInstance("SHA-256");
	                    IO.copyAndDigest(in, file, md);
	                    
	                    String downloadedHash = Hash.hashForMessageDigest(md).toString();
	                    
	                    if (!hashStr.equals(downloadedHash)) {
	                        try {
	                            IO.delete(file);
	                        }
	                        catch (IOException e) {
	                            // just report the failure to delete the file, 
	                            // still throw the exception for the hash validation failure
	                            log.error("Error deleting downloaded file '" + file.getAbsolutePath() + "' whose hash did not validate.");
	                        }
	                        
	                        throw new Exception("Requested hash " + hashStr + " does not match computed download hash " + downloadedHash);
	                    }
	                    log.debug("Verified " + hashStr);
	                }
	                else {
	                    IO.copy(in, file);
	                }
	                break;
	            case 404:
	                throw new Exception("File not found for hash: " + hashStr);
	            case 500:
	                throw new Exception("Server error retrieving change set: " 
	                    + m.getResponseBodyAsString());
	            default:
	                throw new Exception("Unexpected response from server: " + code);
	        }
		}
		finally {
		    m.releaseConnection();
		}
	}
	
	/**
	 * Downloads a file from the VFS server, based on a ClientPathEntry.
	 * This utility assumes that the ClientPathEntry is of type FileType.REGULAR and 
	 * the contentHash on the ClientPathEntry is not null.
	 * @param entry the ClientPathEntry to download.  The method assumes the ClientPathEntry is FileType.REGULAR and the contentHash is not null.
	 * @param file the file to download the entry to
	 * @throws Exception if the entry is not a regular file/file type, or if the entry's contentHash is null
	 */
	 public void downloadPathEntry(ClientPathEntry entry, File file) throws Exception {
        if (!entry.getType().equals(FileType.REGULAR)) {
            throw new Exception("Only regular file entries may be downloaded.");
        } else if (entry.getContentHash() == null) {
            throw new Exception("Only entries with content hash values may be downloaded.");
        }
        
        downloadFile(entry.getContentHash().toString(), file);
	}

	/**
	 * Create a new repository
	 * @return the ID of the new repository
	 * @throws Exception if failure occurs
	 */
	public String createRepository() throws Exception {
		String url = UriBuilder.fromPath(baseUrl)
		        .path("repo")
		        .build()
		        .toString();
		
		String repoId = null;
		PostMethod method = new PostMethod(url);
		try {
		    method.setFollowRedirects(false);
		    addHeaders(method);
		    
	        // execute
	        int code = client.executeMethod(method);
	        
	        // process results
	        switch (code) {
	            case 201:
	                URL repoUrl = new URL(method.getResponseHeader("Location").getValue());
	                log.debug("Repository created: " + repoUrl);
	                repoId = getLastPathOfURL(repoUrl);
	                break;
	            case 500:
	                throw new Exception("Server error creating repository: " 
	                    + method.getResponseBodyAsString());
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
	 * Get a repository
	 * @param repoId the ID of the repository
	 * @return the retrieved ClientRepository
	 * @throws Exception if failure occurs
	 */
	public ClientRepository getRepository(String repoId) throws Exception {
		String url = UriBuilder.fromPath(baseUrl)
		        .path("repo")
		        .path(repoId)
		        .build()
		        .toString();
		
		ClientRepository repository = null;
		GetMethod method = new GetMethod(url);
		try {
		    method.setFollowRedirects(false);
		    addHeaders(method);
		    
	        // execute
	        int code = client.executeMethod(method);
	        
	        // process results
	        switch (code) {
	            case 200:
	                String body = method.getResponseBodyAsString();
	                JSONObject json = new JSONObject(body);
	                repository = ClientRepository.fromJSON(json);
	                break;
	            case 404:
	                throw new Exception("Repository not found: " + url);
	            case 500:
	                throw new Exception("Server error retrieving repository: "
	                    + method.getResponseBodyAsString());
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
	 * Get the latest change set for a repository
	 * @param repoId the ID of the repository
	 * @return the retrieved ClientChangeSet
	 * @throws Exception if failure occurs
	 */
	public ClientChangeSet getLatestChangeSet(String repoId) throws Exception {
	    return getChangeSet(repoId, "HEAD");
	}

	/**
	 * Get any change set for a repository
	 * @param repoId the ID of the repository
	 * @param changeSetId the ID of the change set to retrieve
	 * @return the retrieved ClientChangeSet
	 * @throws Exception if failure occurs
	 */
	public ClientChangeSet getChangeSet(String repoId, String changeSetId) 
	throws Exception 
	{
		String url = UriBuilder.fromPath(baseUrl)
		        .path("repo")
		        .path(repoId)
		        .path(changeSetId)
		        .build()
		        .toString();
		
		ClientChangeSet changeSet = null;
		GetMethod method = new GetMethod(url);
		try {
		    method.setFollowRedirects(false);
		    addHeaders(method);
		    
	        // execute
	        int code = client.executeMethod(method);
	        
	        // process results
	        switch (code) {
	            case 200:
	                String body = method.getResponseBodyAsString();
	                JSONObject json = new JSONObject(body);
	                changeSet = ClientChangeSet.fromJSON(json);
	                break;
	            case 404:
	                throw new Exception("Repository or change set not found: " + url);
	            case 500:
	                throw new Exception("Server error retrieving change set: "
	                    + method.getResponseBodyAsString());
	            default:
	                throw new Exception("Unexpected response from server: " + code);
	        }
		}
		finally {
		    method.releaseConnection();
		}
		
		return changeSet;
	}
	
	public void labelChangeSet(String repoId, String changeSetId, String label,
	        String user, String comment) throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("repo")
                .path(repoId)
                .path(changeSetId)
                .path("label")
                .path(label)
                .build()
                .toString();

        PostMethod method = new PostMethod(url);
        try {
            method.setFollowRedirects(false);
            method.addParameter("user", user);
            method.addParameter("comment", comment);
            addHeaders(method);

            // execute
            int code = client.executeMethod(method);

            // process results
            switch (code) {
                case 200:
                    break;
                case 404:
                    throw new Exception("Change set not found to label: " + changeSetId);
                case 500:
                    throw new Exception("Server error retrieving change set: "
                            + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }
	
	/**
	 * Gets a ClientChangeSet by label from a repository.
	 * 
	 * @param repoId the repository to get the change set from
	 * @param label the label of the change set to get from the repository
	 * @return the ClientChangeSet in the given repository and labeled with the given label
	 * @throws Exception if failure occurs
	 */
	public ClientChangeSet getChangeSetByLabel(String repoId, String label) throws Exception {
	    
	    String url = UriBuilder.fromPath(baseUrl)
	            .path("repo")
	            .path(repoId)
	            .path("byLabel")
                .path(label)
	            .build()
	            .toString();
	    
	    ClientChangeSet changeSet = null;
	    
        GetMethod method = new GetMethod(url);
        try {
            method.setFollowRedirects(false);
            addHeaders(method);
            
            // execute
            int code = client.executeMethod(method);
            
            // process results
            switch (code) {
                case 200:
                    String body = method.getResponseBodyAsString();
                    JSONObject json = new JSONObject(body);
                    changeSet = ClientChangeSet.fromJSON(json);
                    break;
                case 404:
                    throw new Exception("Repository or change set not found by label: repo - " + repoId + ", label - " + label);
                case 500:
                    throw new Exception("Server error retrieving change set: "
                                    + method.getResponseBodyAsString());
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
	* Download files from the change set by label of a repository.
	* @param repoId the ID of the repository
	* @param label the label of the change set to download from
	* @param directory the directory to download to
	* @param includes patterns of file paths to include
	* @param excludes patterns of file paths to exclude
	* @throws Exception if failure occurs
	*/
	public void downloadChangeSetFilesByLabel(String repoId, String label, 
	        File directory, String[] includes, String[] excludes) 
	throws Exception {
	    ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
	    ClientPathEntry[] entries = changeSet.getEntries();
	    downloadFilesInternal(entries, directory, includes, excludes);
	}

    /**
    * Download files from the change set by label of a repository.
    * @param repoId the ID of the repository
    * @param label the label of the change set to download from
    * @param directory the directory to download to
    * @throws Exception if failure occurs
    */
    public void downloadChangeSetFilesByLabel(String repoId, String label, File directory) 
    throws Exception 
    {
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        for (ClientPathEntry entry : changeSet.getEntries()) {
            File file = resolveEntryFile(directory, entry.getPath());
            analyzeFileType(entry, file, entryFilePairs, entry.getPath());
        }
        transferFiles(directory, entryFilePairs);
    }
	
	/**
	 * Download files from the latest change set of a repository.
	 * @param repoId the ID of the repository
	 * @param directory the directory to download to
	 * @return a list of the downloaded files
	 * @throws Exception if failure occurs
	 */
	public List<File> downloadLatestChangeSetFiles(String repoId, File directory) 
	throws Exception 
	{
	    return downloadChangeSetFiles(repoId, "HEAD", directory);
	}
	
    /**
     * Download files from the latest change set of a repository.
     * @param repoId the ID of the repository
     * @param directory the directory to download to
     * @return a list of the downloaded files
     * @throws Exception if failure occurs
     */
    public List<File> downloadLatestChangeSetFiles(String repoId, File directory, 
            String[] includes, String[] excludes) 
    throws Exception 
    {
        return downloadChangeSetFiles(repoId, "HEAD", directory, includes, excludes);
    }

	/**
	 * Download files from the latest change set of a repository.  Also, remove a portion of the directory path as files are downloaded.
	 * @param repoId the ID of the repository
	 * @param directory the directory to download to
     * @param includes will be used in filter expressions for selecting which file paths to include during download or copying to cache
	 * @param excludes will be used in filter expressions for selecting which file paths to exclude during download or copying to cache
     * @param pathToRemove the portion of the directory path that should not be copied when a file is written to disk 
     * @return a list of the downloaded files
     * @throws Exception if failure occurs
	 */
	public List<File> downloadLatestChangeSetFilesRemovingPrefix(String repoId, 
	        File directory, String[] includes, String[] excludes, String pathToRemove) 
	throws Exception 
	{
	    return downloadChangeSetFilesRemovingPrefix(repoId, "HEAD", directory, includes, excludes, pathToRemove);
	}
	
    /**
     * Download files from a change set of a repository.
     * @param repoId the ID of the repository
     * @param changeSetId the ID of the change set to retrieve
     * @param directory the directory to download to
     * @return a list of the downloaded files
     * @throws Exception if failure occurs
     */
    public List<File> downloadChangeSetFiles(String repoId, String changeSetId, 
            File directory, String[] includes, String[] excludes) 
    throws Exception 
    {
        return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, 
                includes, excludes, null);
    }

	/**
	 * Download files from a change set of a repository.
	 * @param repoId the ID of the repository
	 * @param changeSetId the ID of the change set to retrieve
	 * @param directory the directory to download to
	 * @return a list of the downloaded files
	 * @throws Exception if failure occurs
	 */
	public List<File> downloadChangeSetFiles(String repoId, String changeSetId, File directory)
	throws Exception 
	{
	    return downloadChangeSetFilesRemovingPrefix(repoId, changeSetId, directory, 
	            null, null, null);
	}
    
    /**
	 * Download files from a change set of a repository.  
	 * Also, remove a portion of the directory path as files are downloaded.
	 * @param repoId the ID of the repository
	 * @param changeSetId the ID of the change set to retrieve
	 * @param directory the directory to download to
     * @param includes will be used in filter expressions for selecting which file paths to include during download or copying to cache
     * @param excludes will be used in filter expressions for selecting which file paths to exclude during download or copying to cache
     * @param pathToRemove the portion of the directory path that should not be copied when a file is written to disk.
     *                     For example, if downloading a change set where the file name 
     *                     is "depot/test/trunk/baloo/distribution.zip", and it is downloaded to 
     *                     directory "C:/builds", then the file would normally be written to
     *                     "C:/builds/depot/test/trunk/baloo/distribution.zip".  However, if
     *                     a pathToRemove is specified, say "depot/test/", the file would be written
     *                     to "C:/builds/trunk/baloo/distribution.zip"
	 * @return a list of the downloaded files
	 * @throws Exception if failure occurs
	 */
	public List<File> downloadChangeSetFilesRemovingPrefix(String repoId, 
	        String changeSetId, File directory, String[] includes, String[] excludes,
	        String pathToRemove)
	throws Exception 
	{
	    List<File> downloadedFiles = new ArrayList<File>();
	    
	    ClientChangeSet changeSet = getChangeSet(repoId, changeSetId);
		ClientPathEntry[] entries = changeSet.getEntries();
		
		// sort the entries
		Arrays.sort(entries);
		
		List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
		
		includes = processIncludesWithPathToRemove(pathToRemove, includes);
		excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
		
		PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
		
		for (ClientPathEntry entry : entries) {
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
	
	public List<File> downloadChangeSetFilesByLabelRemovingPathPrefix(String repoId, 
            String label, File directory, String[] includes, String[] excludes,
            String pathToRemove)
    throws Exception 
    {
        List<File> downloadedFiles = new ArrayList<File>();
        
        ClientChangeSet changeSet = getChangeSetByLabel(repoId, label);
        ClientPathEntry[] entries = changeSet.getEntries();
        
        // sort the entries
        Arrays.sort(entries);
        
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        
        for (ClientPathEntry entry : entries) {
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
     * Create a new staging directory
     * @return the ID of the new staging directory
     * @throws Exception if failure occurs
     */
    public String createStagingDirectory()
    throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage")
                .build()
                .toString();
        
        String stageId = null;
        PostMethod method = new PostMethod(url);
        try {
            method.setFollowRedirects(false);
            addHeaders(method);
            
            // execute
            int code = client.executeMethod(method);
            
            // process results
            switch (code) {
                case 201:
                    URL stageUrl = new URL(method.getResponseHeader("Location").getValue());
                    log.debug("Staging directory created: " + stageUrl);
                    stageId = getLastPathOfURL(stageUrl);
                    break;
                case 500:
                    throw new Exception("Server error creating staging directory: " 
                        + method.getResponseBodyAsString());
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
     * Add a file to a staging directory.
     * @param stageId the ID of the staging directory to add to
     * @param path the path for the file within the staging directory
     * @param file the file to add to the staging directory
     * @throws IOException if file is not found for reading
     */
    public void addFileToStagingDirectory(String stageId, String path, File file)
    throws Exception {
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

    /**
     * Delete a staging directory
     * @param stageId the ID of the staging directory
     * @throws Exception if failure occurs
     */
    public void deleteStagingDirectory(String stageId)
    throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage")
                .path(stageId)
                .build()
                .toString();
        
        DeleteMethod method = new DeleteMethod(url);
        try {
            method.setFollowRedirects(false);
            addHeaders(method);
            
            // execute
            int code = client.executeMethod(method);
            
            // process results
            switch (code) {
                case 200:
                    log.debug("Staging directory deleted: " + url);
                    break;
                case 404:
                    log.warn("Staging directory not found to delete: " + stageId);
                    break;
                case 500:
                    throw new Exception("Server error deleting staging directory: " 
                        + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Commits a staging directory to the repository as a new change set.
     * @param stageId the ID of the staging directory to commit to the repository
     * @param changeSet the change set that describes this commit
     * @return the ID of the new change set.
     * @throws Exception if failure occurs
     */
    public String commitStagingDirectory(String stageId, ClientChangeSet changeSet)
    throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage")
                .path(stageId)
                .build()
                .toString();
        
        String hash = null;
        
        PutMethod method = new PutMethod(url);
        try {
            method.setFollowRedirects(false);
            
            String json = changeSet.toJSON().toString();
            StringRequestEntity inputEntity = new StringRequestEntity(json, "application/json", "UTF-8");
            method.setRequestEntity(inputEntity);
            
            addHeaders(method);
            
            // execute
            int code = client.executeMethod(method);
            
            // process result
            switch (code) {
                case 201:
                    URL changeSetUrl = new URL(method.getResponseHeader("Location").getValue());
                    log.debug("Created repository change set: " + changeSetUrl);
                    hash = getLastPathOfURL(changeSetUrl);
                    break;
                case 404:
                    throw new Exception("Staging directory not found to add path to: " + stageId);
                case 500:
                    throw new Exception("Server error adding path to staging directory: " 
                        + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
        
        return hash;
    }
    
    private void addFileToStagingDirectory(String stageId, String path, InputStream input, long length) 
    throws Exception {
        String url = UriBuilder.fromPath(baseUrl)
                .path("stage")
                .path(stageId)
                .path(path)
                .build()
                .toString();
        
        PutMethod method = new PutMethod(url);
        try {
            method.setFollowRedirects(false);
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HashingInputStreamRequestEntity inputEntity = new HashingInputStreamRequestEntity(
                    input, length, digest);
            method.setRequestEntity(inputEntity);
            addHeaders(method);
            
            // execute
            int code = client.executeMethod(method);
            
            // process result
            switch (code) {
                case 201:
                    String stagedPathUrl = method.getResponseHeader("Location").getValue();
                    log.debug("Added path to staging directory: " + stagedPathUrl);
                    break;
                case 404:
                    throw new Exception("Staging directory not found to add path to: " + stageId);
                case 500:
                    throw new Exception("Server error adding path to staging directory: " 
                        + method.getResponseBodyAsString());
                default:
                    throw new Exception("Unexpected response from server: " + code);
            }
        }
        finally {
            method.releaseConnection();
        }
    }
    
    private String getLastPathOfURL(URL url) {
        return url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
    }

    private File resolveEntryFile(File directory, String path) throws IOException {
        File file = new File(directory, path);
        String base = (directory != null ? directory : new File("")).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry path '" + path + "' resolves outside of '" + base + "'");
        }
        return file;
    }
	
    public void downloadChangeSetDelta(ClientChangeSetDelta changeSetDelta, File directory, String[] includes, String[] excludes) throws Exception {
    	downloadChangeSetDeltaRemovingPathPrefix(changeSetDelta, directory, includes, excludes, null);
    }
    
    public void downloadChangeSetDeltaRemovingPathPrefix(ClientChangeSetDelta changeSetDelta, File directory, String[] includes, String[] excludes, String pathPrefix) throws Exception {
        ClientPathEntry[] entries = changeSetDelta.getEntries();
        downloadFilesInternalRemovingPathPrefix(entries, directory, includes, excludes, pathPrefix);
    }
    
    private void downloadFilesInternal(ClientPathEntry[] entries, File directory, String[] includes, String[] excludes) throws Exception {
        downloadFilesInternalRemovingPathPrefix(entries, directory, includes, excludes, null);
    }
    
    private void downloadFilesInternalRemovingPathPrefix(ClientPathEntry[] entries, File directory, String[] includes, String[] excludes, String pathToRemove) throws Exception {
        // sort the entries
        Arrays.sort(entries);
       
        includes = processIncludesWithPathToRemove(pathToRemove, includes);
        excludes = processFiltersWithPathToRemove(pathToRemove, excludes);
        
        PatternPathFilter pathFilter = new PatternPathFilter(includes, excludes);
        List<EntryFilePair> entryFilePairs = new ArrayList<EntryFilePair>();
        
        for (ClientPathEntry entry : entries) {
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

    private void analyzeFileType(ClientPathEntry entry, File file, List<EntryFilePair> entryFilePairs, String path) {
        if (FileType.REGULAR.equals(entry.getType())) {
            entryFilePairs.add(new EntryFilePair(entry, file));
        }
        else if (FileType.DIRECTORY.equals(entry.getType())) {
            // create a directory
            log.info("Creating directory '" + path + "'");
            file.mkdirs();
            metadataHelper.applyEntryMetadata(entry, file);
            metadataHelper.applyEntryPermissions(entry, file);
        }
        else if (FileType.SYMLINK.equals(entry.getType())) {
            // create a symlink
            log.info("Creating symlink '" + path + "' to '" + entry.getLinkPath() + "'");
            try {
                metadataHelper.createSymlink(file, entry.getLinkPath());
            }
            catch (IOException e) {
                throw new RuntimeException("Error occurred creating the symlink at '" + file + "'", e);
            }
            
            metadataHelper.applyEntryMetadata(entry, file);
            metadataHelper.applyEntryPermissions(entry, file);
        }
        else {
            // ignore all other file types
            log.warn("Not downloading unrecognized file type of '" 
                    + entry.getType() + "' at '" + entry.getPath() + "'");
        }
    }
	private String[] processIncludesWithPathToRemove(String pathToRemove,
			String[] includes) {
		if (includes == null || includes.length == 0) {
			includes = new String[] {"**/*"};
		}

		return processFiltersWithPathToRemove(pathToRemove, includes);
	}

	private String[] processFiltersWithPathToRemove(String pathToRemove,
			String[] filters) {
				
		if (!StringUtil.isEmpty(pathToRemove)) {
			pathToRemove = pathToRemove.replace('\\', '/');
			
			if (!pathToRemove.endsWith("/")) {
				pathToRemove += "/";
			}
			
			while (pathToRemove.startsWith("/")) {
				pathToRemove = pathToRemove.substring(1);
			}
			
			if (filters != null && filters.length > 0) {
				for (int includesIndex = 0; includesIndex < filters.length; includesIndex++) {
					filters[includesIndex] = pathToRemove + filters[includesIndex];
				}
			}
		}
		
		return filters;
	}
	
    private void transferFiles(File target, Collection<EntryFilePair> hashFilePairs)
    throws Exception {
        if (cache != null) {
            Collection<EntryFilePair> uncached = getUncachedFiles(hashFilePairs);
            downloadFiles(uncached, new CacheDownloadHandler());
            copyCachedFiles(target, hashFilePairs);
        }
        else {
            downloadFiles(hashFilePairs, new DirectDownloadHandler());
        }
    }

    private Collection<EntryFilePair> getUncachedFiles(Collection<EntryFilePair> hashFilePairs)
    {
        List<EntryFilePair> uncached = new ArrayList<EntryFilePair>();
        for (EntryFilePair pair : hashFilePairs) {
            byte[] hash = pair.getEntry().getContentHash().getBytes();
            if (!cache.isCached(hash)) {
                uncached.add(pair);
            }
        }
        return uncached;
    }
	
    private void copyCachedFiles(File target, Collection<EntryFilePair> hashFilePairs)
    throws Exception {
        for (EntryFilePair pair : hashFilePairs) {
            File file = pair.getFile();
            log.info("Copying file '" + file + "'");

            byte[] hash = pair.getEntry().getContentHash().getBytes();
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
                catch (IOException e) {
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
	
	private void downloadFiles(Collection<EntryFilePair> hashFilePairs, DownloadHandler handler) 
	throws Exception
	{
		String url = UriBuilder.fromPath(baseUrl)
		        .path("files")
		        .build()
		        .toString();
		
		JSONArray hashes = new JSONArray();
		for (EntryFilePair pair : hashFilePairs) {
			hashes.put(pair.getEntry().getContentHash());
		}
		String json = hashes.toString();
	    
		PostMethod method = new PostMethod(url);
		method.addRequestHeader("Accept", "application/x-torrotix.vfs.v1");
		if (useCompression) {
		    method.addRequestHeader("Accept-Encoding", "gzip");
		}
		addHeaders(method);
		
	    StringRequestEntity entity = new StringRequestEntity(json, "application/json", IO.utf8().name());
	    method.setRequestEntity(entity);
	    
	    // execute
	    int code = client.executeMethod(method);
	    
	    try {
	        boolean gzip = false;
	        Header contentEncoding = method.getResponseHeader("Content-Encoding");
	        if (contentEncoding != null) {
	            String value = contentEncoding.getValue();
	            gzip = (value != null && value.indexOf("gzip") != -1);
	        }
	        
	        // process results
	        switch (code) {
	            case 200:
	                boolean successful = false;
	                InputStream in = method.getResponseBodyAsStream();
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
	                break;
	            case 404:
	                throw new Exception("Service not found at " + url);
	            case 500:
	                throw new Exception("Server error retrieving change set: " 
	                    + method.getResponseBodyAsString());
	            default:
	                throw new Exception("Unexpected response from server: " + code
	                        +": "+method.getResponseBodyAsString());
	        }
	    }
	    finally {
	        method.releaseConnection();
	    }
	}

	private void applyMetadata(ClientPathEntry entry, File file) {
	    metadataHelper.applyEntryMetadata(entry, file);
	    metadataHelper.applyEntryPermissions(entry, file);
	}
	
	interface DownloadHandler {
		public void download(InputStream in, EntryFilePair pair) throws IOException;
	}
	
	class CacheDownloadHandler implements DownloadHandler {
		public void download(InputStream in, EntryFilePair pair) throws IOException {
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
	
	class DirectDownloadHandler implements DownloadHandler {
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
            catch (IOException e) {
                file.delete();
                throw e;
            }
            applyMetadata(entry, file);
		}
	}
	
    private void copyFileFromDownload(InputStream in, OutputStream out, ClientPathEntry entry) 
    throws IOException {
        FileTransferCodec codec = new FileTransferCodec();
        MessageDigest digest = null;
        if (verifyFileIntegrity) {
            digest = IO.sha256Digester();
        }
        
        try {
            codec.decode(out, in, digest);
        }
        catch (FileNotFoundException e) {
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
    
    private void addHeaders(HttpMethod method) {
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            method.addRequestHeader(header.getKey(), header.getValue());
        }
        
        if (!StringUtil.isEmpty(basicAuthUser) && !StringUtil.isEmpty(basicAuthPassword)) {
            HttpState httpState = client.getState();
            httpState.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(basicAuthUser, basicAuthPassword));
        }
    }
}
