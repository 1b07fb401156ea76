package com.torrotix.ubuild.codestation.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Directories;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Permissions;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Symlinks;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.https.OpenSSLProtocolSocketFactory;
import com.torrotix.ubuild.codestation.client.util.CodestationProperties;
import com.torrotix.ubuild.codestation.xml.Dependencies;
import com.torrotix.ubuild.codestation.xml.Dependency;
import com.torrotix.ubuild.codestation.xml.DependencyDelivery;
import com.torrotix.vfs.client.Client;
import com.torrotix.vfs.client.cache.Cache;
import com.torrotix.vfs.common.ClientChangeSet;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientRepository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Entry point for CodeStation. Lookups go over HTTP through httpClient, while artifact transfers
 * go through vfsClient. The upload settings (directories, permissions, symlinks, failIfNotFound)
 * are mutable fields shared by every later upload on this instance.
 */
public class CodestationClient {
    /** The Codestation url */
    private final String url;
    
    /** The credentials to login to the Codestation server with */
    private final AuthenticationCredentials credentials;
    
    /** The client to communicate with the repository server */
    private final Client vfsClient;
    
    /** The client to connect to the CodeStation server with */
    private final HttpClient httpClient;

    /** Include directories */
    private Directories directories = Directories.INCLUDE_ALL;

    /** Include Permissions */
    private Permissions permissions = Permissions.NONE;

    /** Symlink behavior */
    private Symlinks symlinks = Symlinks.AS_LINK;
    
    /**
     * Primary digest for uploads. addAdditionalDigestAlgorithm refuses to add it again as an
     * extra.
     */
    private String hashAlgorithm = "SHA-256";
    private List<String> additionalDigestAlgorithms = new ArrayList<String>();

    /** Basic CodeStation properties */
    private CodestationProperties codestationProperties;
    
    /** Fail if a pattern specified for delivery is not found */
    private boolean failIfNotFound = false;
    
    /**
     * Constructor
     * @param url the CodeStation url
     * @param authCredentials the credentials to login to the CodeStation server with
     * @param httpClient the client to connect to the CodeStation server with
     */
    public CodestationClient(String url, AuthenticationCredentials authCredentials, HttpClient httpClient) {
        // The normalized base url is used for lookups and the vfs client. The properties below
        // receive the raw url argument instead.
        this.url = new UrlMaker().makeCodestationBaseUrl(url);
        
        this.httpClient = httpClient;
        
        // Build the CodeStation properties from the given url and credentials.
        codestationProperties = new CodestationProperties();
        Properties properties = new Properties();
        properties.put("codestation.server", url);
        if (authCredentials != null) {
            // A username takes precedence: when it is present, any auth token in authCredentials
            // is not passed on.
            if (authCredentials.getUsername() != null) {
                properties.put("codestation.user", authCredentials.getUsername());
                properties.put("codestation.password", authCredentials.getPassword());
            }
            else if (authCredentials.getAuthToken() != null) {
                properties.put("codestation.authToken", authCredentials.getAuthToken());
            }
        }
        codestationProperties.configure(properties);
        
        // Credentials are read back from the configured properties rather than taken from
        // authCredentials directly, so they reflect whatever configure() produced.
        credentials = codestationProperties.getCredentials();
        
        String proxyHost = System.getProperty("http.proxyHost");
        if (!StringUtil.isEmpty(proxyHost)) {
            // Falls back to port 80 when http.proxyPort is unset or not an integer.
            Integer proxyPort = Integer.getInteger("http.proxyPort", 80);
            // This mutates the caller's HttpClient, so the proxy also applies to any other use of
            // that instance.
            httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
            vfsClient = new Client(this.url, proxyHost, proxyPort);
        }
        else {
            vfsClient = new Client(this.url);
        }

        // Register the OpenSSL socket factory for https connections.
        ProtocolSocketFactory socketFactory = new OpenSSLProtocolSocketFactory();
        Protocol https = new Protocol("https", socketFactory, 443);
        // Registration is static and JVM-wide. It replaces the https handler for every
        // commons-httpclient user, and each new CodestationClient registers it again.
        Protocol.registerProtocol("https", https);

        if(credentials != null) {
            // The token header and basic auth are independent. If the credentials carry both, both
            // are sent.
            if (!StringUtil.isEmpty(credentials.getAuthToken())) {
                vfsClient.setRequestHeader("Authorization-Token", credentials.getAuthToken());
            }

            final String username = credentials.getUsername();
            final String password = credentials.getPassword();
            // Basic auth is set only when both username and password are non-empty.
            if(!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
                vfsClient.setBasicAuthCredentials(username, password);
            }
        }
    }
    
    public void addAdditionalDigestAlgorithm(String digestAlgorithm) {
        // The comparison ignores case, so "sha-256" is dropped too. Other names are not
        // de-duplicated.
        if(!"SHA-256".equalsIgnoreCase(digestAlgorithm)) {
            additionalDigestAlgorithms.add(digestAlgorithm);
        }
    }
    
    public List<String> getAdditionalDigestAlgorithms() {
        // Returns a copy, so callers cannot change the list passed to uploads.
        return new ArrayList<String>(additionalDigestAlgorithms);
    }

    /**
     * Get the build process lookup delegate
     * @return the build process lookup delegate
     */
    public BuildProcessLookup getBuildProcessLookup() {
        return new BuildProcessLookup(url, credentials, httpClient);
    }

    /**
     * Get the build life lookup delegate
     * @return the build life lookup delegate
     */
    public BuildLifeLookup getBuildLifeLookup() {
        return new BuildLifeLookup(url, credentials, httpClient);
    }

    /**
     * Downloads the dependencies for a given build life.
     * @param buildLife The build life to download the dependencies for.
     * @param destination The directory to download the dependencies to.
     * @return The list of files downloaded.
     * @throws ArtifactDownloadException Any download error that may occur.
     */
    public List<File> downloadDependencies(BuildLife buildLife, File destination) throws ArtifactDownloadException {
        /* Create the dependencies object */
        DependenciesLookup lookup = new DependenciesLookup(url,
                credentials, httpClient);
        // Any lookup failure, checked or unchecked, surfaces as ArtifactDownloadException.
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(buildLife);
        }
        catch (Exception e) {
            throw new ArtifactDownloadException("Error downloading the build life's dependencies.", e);
        }

        // Download
        return downloadDependencies(dependencies, destination);
    }
    

    /**
     * Downloads the dependencies for a given build life.
     * @param buildLife The build life to download the dependencies for.
     * @param dependenciesXml overrides remote dependencies
     * @param destination The directory to download the dependencies to.
     * @return The list of files downloaded.
     * @throws ArtifactDownloadException Any download error that may occur.
     */
    public List<File> downloadDependencies(BuildLife buildLife, File dependenciesXml, File destination) throws ArtifactDownloadException {
        /* Create the dependencies object */
        DependenciesLookup lookup = new DependenciesLookup(url,
                credentials, httpClient);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(buildLife, dependenciesXml);
        }
        catch (Exception e) {
            throw new ArtifactDownloadException("Error downloading the build life's dependencies.", e);
        }

        // Download
        return downloadDependencies(dependencies, destination);
    }
    
    /**
     * Downloads the dependencies for a given build process.
     * @param buildProcess The build process to download the dependencies for.
     * @param dependenciesXml overrides remote dependencies
     * @param destination The directory to download the dependencies to.
     * @return The list of files downloaded.
     * @throws ArtifactDownloadException Any download error that may occur.
     */
    public List<File> downloadDependencies(BuildProcess buildProcess, File dependenciesXml, File destination) throws ArtifactDownloadException {
        /* Create the dependencies object */
        DependenciesLookup lookup = new DependenciesLookup(url,
                credentials, httpClient);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(buildProcess, dependenciesXml);
        }
        catch (Exception e) {
            throw new ArtifactDownloadException("Error downloading the build life's dependencies.", e);
        }

        // Download
        return downloadDependencies(dependencies, destination);
    }
    
    /**
     * Downloads the dependencies for a given build process.
     * @param config The build process to download the dependencies for.
     * @param destination The directory to download the dependencies to.
     * @return The list of files downloaded.
     * @throws ArtifactDownloadException Any download error that may occur.
     */
    public List<File> downloadDependencies(BuildProcess config, File destination) throws ArtifactDownloadException {
        /* Create the dependencies object */
        DependenciesLookup lookup = new DependenciesLookup(url,
                credentials, httpClient);
        Dependencies dependencies = null;
        try {
            dependencies = lookup.findDependencies(config);
        }
        catch (Exception e) {
            // This message differs from the other overloads, which report a build life failure
            // even for a build process.
            throw new ArtifactDownloadException("Error determining dependencies.", e);
        }

        // Download
        return downloadDependencies(dependencies, destination);
    }

    /**
     * Downloads the given artifacts.
     * @param buildLife The build life to download the artifacts from.
     * @param artifactSet The artifact set name to download.
     * @param destinations The files to download to.
     * @return The list of files downloaded.
     * @throws ArtifactDownloadException Any download error that may occur.
     */
    public List<File> downloadArtifacts(BuildLife buildLife, String artifactSet, File... destinations) throws ArtifactDownloadException {
        // Artifacts are read from the repository identified by the build life, not by its build
        // process.
        String repoId = buildLife.getRepositoryId();
        
        ArtifactDownloader downloader = new ArtifactDownloader(vfsClient);
        return downloader.downloadArtifacts(repoId, artifactSet, null, null, destinations);
    }

    /**
     * Upload the artifacts of every artifact delivery configuration of the build life's build process.
     * @param buildLife The build life to upload the artifacts for.
     * @param baseDirectory The absolute path to the directory to upload from.
     * @throws ArtifactUploadException Any upload error that may occur.
     * @throws ArtifactSetNotFoundException if no configuration for the given artifact set name was found.
     */
    public void uploadAllArtifacts(BuildLife buildLife, File baseDirectory) throws ArtifactUploadException, ArtifactSetNotFoundException {
        BuildProcess process;
        try {
            // The build process is fetched remotely on every call; it is not cached.
            process = buildLife.lookupBuildProcess(url, credentials, httpClient);
        }
        catch (Exception e) {
            throw new ArtifactUploadException("Error loading the build configuration for the build life.", e);
        }
        
        // Patterns are uploaded in order. The first failure aborts the rest, and sets already
        // uploaded stay on the server.
        for (ArtifactDeliverPattern artifactDeliver : process.getArtifactDeliverPatterns()) {
            uploadArtifacts(buildLife, artifactDeliver, baseDirectory);
        }
    }

    /**
     * Upload all artifacts for the given artifact set.
     * @param buildLife The build life to upload the artifacts for.
     * @param artifactSet The artifact set name to upload.
     * @param baseDirectory The absolute path to the directory to upload from.
     * @throws ArtifactUploadException Any upload error that may occur.
     * @throws ArtifactSetNotFoundException if no configuration for the given artifact set name was found.
     */
    public void uploadArtifactSet(BuildLife buildLife, String artifactSet, File baseDirectory) throws ArtifactUploadException, ArtifactSetNotFoundException {
        BuildProcess process;
        try {
            process = buildLife.lookupBuildProcess(url, credentials, httpClient);
        }
        catch (Exception e) {
            throw new ArtifactUploadException("Error loading the build configuration for the build life.", e);
        }
        
        boolean artifactSetFound = false;
        for (ArtifactDeliverPattern artifactDeliver : process.getArtifactDeliverPatterns()) {
            // A null or empty artifactSet matches every pattern. It can then only fail when the
            // process has no delivery patterns.
            if (StringUtil.isEmpty(artifactSet) || artifactSet.equals(artifactDeliver.getArtifactSet())) {
                artifactSetFound = true;
                uploadArtifacts(buildLife, artifactDeliver, baseDirectory);
            }
        }
        
        if (!artifactSetFound) {
            // The exception is thrown only after every matching pattern has been uploaded.
            throw new ArtifactSetNotFoundException("No artifact delivery configuration for artifact set '" + artifactSet + "' was found.");
        }
    }
    
    /**
     * Downloads the dependencies.
     * @param dependencies The dependencies to download.
     * @param destination The directory to download the dependencies to.
     * @return The list of files downloaded.
     * @throws ArtifactDownloadException Any download error that may occur.
     */
    private List<File> downloadDependencies(Dependencies dependencies, File destination) throws ArtifactDownloadException {
        /* Start downloading */
        List<File> downloadedFiles = new ArrayList<File>();
        // Each delivery directory is resolved under destination, so one artifact set listed with
        // two directories is downloaded twice. The first failure aborts the remaining downloads,
        // and the files already written are not reported.
        for (Dependency dependency : dependencies.getDependency()) {
            BuildLife depBuildLife = BuildLife.fromDependency(dependency);
            for (DependencyDelivery delivery : dependency.getDelivery()) {
                String artifactSet = delivery.getArtifactSet();
                for (String dirString : delivery.getDirectory()) {
                    // dirString is relative to destination. For example, "lib" with destination
                    // /work gives /work/lib.
                    File downloadDir = new File(destination, dirString);
                    downloadedFiles.addAll(downloadArtifacts(depBuildLife, artifactSet, downloadDir));
                }
            }
        }
        
        return downloadedFiles;
    }
    
    /**
     * Upload the artifacts of an ArtifactDeliverPattern configuration to Codestation
     * @param buildLife The build life to upload the artifacts for.
     * @param artifactDeliver The ArtifactDeliverPattern to use to upload artifacts for.
     * @param baseDirectory The absolute path to the directory to upload artifacts from.
     * @throws ArtifactUploadException Any upload error that may occur.
     */
    private void uploadArtifacts(BuildLife buildLife, ArtifactDeliverPattern artifactDeliver,
            File baseDirectory) throws ArtifactUploadException {
        String repoId = buildLife.getRepositoryId();
        
        // A new uploader is created per pattern, so failIfNotFound is read at upload time, not at
        // construction.
        ArtifactUploader uploader = new ArtifactUploader(vfsClient);
        uploader.setFailIfNotFound(failIfNotFound);
        
        // Determine full directory to upload from
        File artifactDeliverDirectory = new File(baseDirectory, artifactDeliver.getBaseDirectory());
        
        // Upload
        uploader.uploadArtifacts(
                repoId, artifactDeliver.getArtifactSet(),
                artifactDeliverDirectory,
                artifactDeliver.getIncludes(), artifactDeliver.getExcludes(),
                directories,
                permissions,
                symlinks,
                hashAlgorithm,
                getAdditionalDigestAlgorithms());
    }

    /**
     * Replaces any earlier cache on the shared vfs client.
     */
    public void setCacheDir(File cacheDir) throws IOException {
        vfsClient.setCache(new Cache(cacheDir));
    }
    
    public void setSymlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
    }

    public void setDirectories(Directories directories) {
        this.directories = directories;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public void setFailIfNotFound(boolean failIfNotFound) {
        this.failIfNotFound = failIfNotFound;
    }

    public void uploadArtifactSet(BuildLife buildLife, String artifactSet,
            File baseDirectory, Symlinks symlinks, Directories directories, Permissions permissions)
            throws ArtifactUploadException, ArtifactSetNotFoundException {
    
        // These settings persist on this client and apply to every later upload, not just this
        // call.
        setSymlinks(symlinks);
        setDirectories(directories);
        setPermissions(permissions);

        uploadArtifactSet(buildLife, artifactSet, baseDirectory);
    }
    
    public void uploadAllArtifacts(BuildLife buildLife, File baseDirectory,
            Symlinks symlinks, Directories directories, Permissions permissions)
            throws ArtifactUploadException, ArtifactSetNotFoundException {

        // These settings persist on this client and apply to every later upload, not just this
        // call.
        setSymlinks(symlinks);
        setDirectories(directories);
        setPermissions(permissions);

        uploadAllArtifacts(buildLife, baseDirectory);
    }
    // ----------------------
    // COPY
    
    public void copyAllArtifacts(BuildLife buildLife, String targetUrl, String repositoryId, String username, String password, Map<String, String> requestHeaders, String label)
            throws ArtifactUploadException {

        try {
            // Only the "latest" change set is copied. The target credentials and headers are
            // independent of this client's own authentication.
            vfsClient.copyChangeSet(buildLife.getRepositoryId(), "latest", targetUrl, repositoryId, username, password, requestHeaders, label);
        }
        catch (Exception e) {
            throw new ArtifactUploadException("Error copying artifacts sets to " + targetUrl, e);
        }
    }

    // ----------------------
    // MISC USER INTERFACE
    
    public void setExecuteBitsOnly(boolean setExecuteBitsOnly) {
        // Delegates to the shared vfs client, so it affects all later transfers.
        vfsClient.setSetFileExecuteBitsOnly(setExecuteBitsOnly);
    }

    public void setSetPermissions(boolean setPermissions) {
        vfsClient.setSetPermissions(setPermissions);
    }

    /**
     * Lists the artifact set names in the build life's latest change set. Each name is the first
     * path segment of an entry.
     */
    public List<String> getPublishedArtifactSets(String buildLifeId) throws Exception {
        BuildLife buildLife = getBuildLifeLookup().findBuildLife(buildLifeId);
        List<String> setList = new ArrayList<String>();
        
        String repositoryId = buildLife.getRepositoryId();
        ClientRepository repository = vfsClient.getRepository(repositoryId);
        
        if (repository != null) {
            // determine set list
            Set<String> artifactSetSet = new HashSet<String>();
            
            // Only the latest change set is consulted, so sets present only in older change sets
            // are not listed.
            String changeSetId = repository.getLatestChangeSet();
            ClientChangeSet changeSet = vfsClient.getChangeSet(repositoryId, changeSetId);
            
            if (changeSet != null) {
                for (ClientPathEntry entry : changeSet.getEntries()) {
                    // Entries with no "/" or a leading "/" (index 0) are skipped. For example,
                    // "dist/app/a.jar" yields "dist".
                    int sepIndex = entry.getPath().indexOf("/");
                    if (sepIndex > 0) {
                        String artifactSet = entry.getPath().substring(0, sepIndex);
                        artifactSetSet.add(artifactSet);
                    }
                }
            }
            
            // add all
            setList.addAll(artifactSetSet);
            
            // sort
            Collections.sort(setList);
        }
        
        // Empty when the repository or its latest change set is null; otherwise sorted
        // alphabetically.
        return setList;
    }
}
