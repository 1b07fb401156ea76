package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.vfs.store.StagingDirectory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A path entry, comprising path and content information.
 */
public class ClientPathEntry implements ClientObject, Comparable<ClientPathEntry> {
    
    /**
     * Matches the mode:user:group form written by getStringPermissions, as in 644:root:root. A
     * part may be empty but may not hold a colon.
     */
    private static final Pattern unixPermsPattern = Pattern.compile("([^:]*):([^:]*):([^:]*)");
    
    private String path;
    private Hash contentHash;
    private FileType type;
    private long length;
    private Long lastModified;
    private String linkPath;
    /**
     * At most one view per exact runtime class; unmodifiable after construction.
     */
    private Map<Class<?>,Object> permissionMap;
    private Charset charset;
    
    /**
     * @param path the path of the ClientPathEntry being created
     * @param lastModified the date that the directory ClientPathEntry being created was last modified
     * @param permissionViews the permission views of the ClientPathEntry being created
     * @return an ClientPathEntry object
     */
    public static ClientPathEntry createDirectory(
            String path, Long lastModified, Set<?> permissionViews) {
        // Directories carry no content hash and length 0. Every factory here sets version 1.
        return new ClientPathEntry(path, FileType.DIRECTORY, null, 0, lastModified, null, permissionViews, null, 1);
    }
    
    /**
     * @param path the path of the ClientPathEntry being created
     * @param contentHash the content hash of the ClientPathEntry being created
     * @param length the length of the ClientPathEntry being created
     * @param lastModified the date that the file ClientPathEntry being created was last modified
     * @param permissionViews the permission views of the ClientPathEntry being created
     * @return an ClientPathEntry object
     */
    public static ClientPathEntry createFile(String path, Hash contentHash, long length,
            Long lastModified, Set<?> permissionViews) {
        return createFile(path, contentHash, length, lastModified, permissionViews, null);
    }
    /**
     * @param path the path of the ClientPathEntry being created
     * @param hash the content hash of the ClientPathEntry being created
     * @param length the length of the ClientPathEntry being created
     * @param lastModified the date that the file ClientPathEntry being created was last modified
     * @param permissionViews the permission views of the ClientPathEntry being created
     * @param additionalHashes zero or more additional hash/algorithms to be stored with primary hash
     * @return an ClientPathEntry object
     */
    public static ClientPathEntry createFile(String path, Hash hash, long length,
            Long lastModified, Set<?> permissionViews, List<Hash> additionalHashes) {
        return new ClientPathEntry(path, FileType.REGULAR, hash, length, lastModified,
                null, permissionViews, additionalHashes, 1);
    }
    
    /**
     * @param path the path of the ClientPathEntry being created
     * @param linkPath the target path of the symlink being created
     * @param lastModified the date that the ClientPathEntry being created was last modified
     * @param permissionViews the permission views of the ClientPathEntry being created
     * @return an ClientPathEntry object
     */
    public static ClientPathEntry createSymlink(
            String path, String linkPath, Long lastModified, Set<?> permissionViews) {
        // Symlinks carry only the target path, with no hash and length 0.
        return new ClientPathEntry(path, FileType.SYMLINK, null, 0, lastModified, linkPath, permissionViews, null, 1);
    }
    
    /**
     * @param baseFile the base file to be checked
     * @param includePatterns patterns to define which files to include in the list, <code>null</code> all files
     * @param excludePatterns patterns to define which files to exclude in the list, <code>null</code> for none
     * @param directories policy for listing the files
     * @param permissions policy for getting permissions views
     * @param symlinks policy for treatment of symlinks
     * @param hashAlgorithm the algorithm with which to hash the manifest content (example "SHA-512")
     * @return an array of ClientPathEntry objects
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystem(File baseFile,
            String[] includePatterns, String[] excludePatterns,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks, String hashAlgorithm)
    throws IOException, NoSuchAlgorithmException {
        return createPathEntriesFromFileSystemWithPrefix(baseFile, includePatterns,
                excludePatterns, null, directories, permissions, symlinks, hashAlgorithm);
    }
    
    
    /**
     * @param baseFile the base file to be checked
     * @param includePatterns patterns to define which files to include in the list, <code>null</code> for all files
     * @param excludePatterns patterns to define which files to exclude in the list, <code>null</code> for none
     * @param pathPrefix the prefix that will be added to the path of all path entries created
     * @param directories policy for listing the files
     * @param permissions policy for getting permissions views
     * @param symlinks policy for treatment of symlinks
     * @param hashAlgorithms the algorithms with which to hash the manifest content (example "SHA-512")
     * WARNING!  only the hash for the first algorithm will be used as the primary hash.
     * @return an array of ClientPathEntry objects
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystemWithPrefix(File baseFile,
            String[] includePatterns, String[] excludePatterns,
            String pathPrefix, FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks, String... hashAlgorithms)
    throws IOException, NoSuchAlgorithmException {
        FileListerBuilder builder = new FileListerBuilder(baseFile);
        if (includePatterns != null) {
            builder.include(includePatterns);
        }
        if (excludePatterns != null) {
            builder.exclude(excludePatterns);
        }
        // Turns backslashes into slashes and trims slashes at both ends, so \a\b\ becomes a/b. A
        // prefix of only slashes becomes empty and is then skipped below.
        if (!StringUtil.isEmpty(pathPrefix)) {
            // sanitize the pathPrefix
            pathPrefix = pathPrefix.replace('\\', '/');
            while (pathPrefix.endsWith("/")) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            while (pathPrefix.startsWith("/")) {
                pathPrefix = pathPrefix.substring(1);
            }
        }
        builder.permissions(permissions);
        builder.symlinks(symlinks);
        builder.directories(directories);
        FileLister lister = builder.build();
        List<TypedFile> entryList = lister.list();
        
        List<ClientPathEntry> pathEntryList = new ArrayList<ClientPathEntry>();
        
        if (!StringUtil.isEmpty(pathPrefix)) {
            // The prefix entry comes first, with no date or permissions. Only the prefix itself is
            // added: a/b gets an entry, a does not.
            pathEntryList.add(createDirectory(pathPrefix, null, null));
        }
        
        for (TypedFile typedFile : entryList) {
            String path = typedFile.path();
            // Length and date are read from the file on disk, relative to baseFile, not from the
            // lister.
            File file = new File(baseFile, path);
            long length = file.length();
            long lastModified = file.lastModified();
            String linkPath = typedFile.linkPath();
            Set<?> permissionViews = typedFile.permissionViews();

            if (!StringUtil.isEmpty(pathPrefix)) {
                path = pathPrefix + "/" + path;
            }
            
            // Types other than regular file, directory and symlink are dropped without notice.
            if (FileType.REGULAR.equals(typedFile.type())) {
                List<Hash> hashes = Hash.hashesForFile(file, hashAlgorithms);
                // The first algorithm's hash becomes the primary hash; the rest stay in the list
                // as additional hashes.
                Hash hash = hashes.remove(0);   // don't need a copy - item 0 is gone!
                pathEntryList.add(createFile(path, hash, length, lastModified, permissionViews, hashes));
            }
            else if (FileType.DIRECTORY.equals(typedFile.type())) {
                pathEntryList.add(createDirectory(path, lastModified, permissionViews));
            }
            else if (FileType.SYMLINK.equals(typedFile.type())) {
                pathEntryList.add(createSymlink(path, linkPath, lastModified, permissionViews));
            }
        }
        return pathEntryList.toArray(new ClientPathEntry[pathEntryList.size()]);
    }
    
    
    /**
     * @param stagingDirectory the flat stage
     * @param directories directory -- from filelister
     * @param permissions permissions -- from filelister
     * @return a list of ClientPathEntry objects
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static List<ClientPathEntry> createPathEntriesFromFlatFileSystem(
            StagingDirectory stagingDirectory,
            FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions)
        throws IOException, NoSuchAlgorithmException {
        
        FileListerBuilder builder = new FileListerBuilder(stagingDirectory.getBase());
        
        builder.permissions(permissions);
        builder.directories(directories);
        
        FileLister lister = builder.build();
        
        List<ClientPathEntry> pathEntryList = new ArrayList<ClientPathEntry>();
        
        // Only staged paths become entries. The lister is used just to read permissions.
        for (String path : stagingDirectory.getStagedPaths()) {
            File file = stagingDirectory.getStagedFile(path);
            long length = file.length();
            long lastModified = file.lastModified();
            Set<?> permissionViews = lister.getPermissions(file);
                    
            // The hash comes from the staging directory; the file is not hashed again.
            Hash hash = stagingDirectory.getHash(path);
            
            pathEntryList.add(createFile(path, hash, length, lastModified, permissionViews, null));
        }
        
        return pathEntryList;
    }
    
    
    /**
     * @param json JSON object representing an ClientPathEntry
     * @return a ClientPathEntry object
     * @throws JSONException 
     */
    public static ClientPathEntry fromJSON(JSONObject json)
    throws JSONException {
        ClientPathEntry entry = null;
        
        try {
            String path = json.getString("path");
            
            Hash contentHash = null;
            if (json.has("contentHash")) {
                contentHash = Hash.hashForString(json.getString("contentHash"));
            }
            
            // Required: a missing version throws JSONException, like path, type and length.
            int version = json.getInt("version");
            
            // An unknown type name throws IllegalArgumentException, not JSONException.
            FileType type = FileType.valueOf(json.getString("type"));
            
            long length = json.getLong("length");
            
            Long lastModified = null;
            if (json.has("modified")) {
                lastModified = json.getLong("modified");
            }
            
            String linkPath = null;
            // Link path is required for symlinks and ignored for every other type.
            if (FileType.SYMLINK.equals(type)) {
                linkPath = json.getString("linkPath");
            }
            
            Set<Object> permissionViews = null;
            if (json.has("unixPermissions")) {
                permissionViews = new HashSet<Object>();
                Matcher matcher = unixPermsPattern.matcher(json.getString("unixPermissions"));
                // A value not in mode:user:group form gives an empty view set, not an error.
                if (matcher.matches()) {
                    String mode = matcher.group(1);
                    String user = matcher.group(2);
                    String group = matcher.group(3);
                    permissionViews.add(UnixPermissions.createFromOctal(mode, user, group));
                }
            }
            List<Hash> additionalHashes = null;
            if (json.has("additionalHashes")) {
                additionalHashes = new ArrayList<Hash>();
                JSONArray jsonHashes = json.getJSONArray("additionalHashes");
                for (int i = 0; i < jsonHashes.length(); i++) {
                    additionalHashes.add(Hash.hashForString(jsonHashes.getString(i)));
                }
            }
            
            entry = new ClientPathEntry(path, type, contentHash, length, lastModified,
                    linkPath, permissionViews, additionalHashes, version);
        }
        catch (ModeParseException e) {
            throw new JSONException("Unable to parse permissions from JSON: " + e.getMessage());
        }
        
        return entry;
    }
    
    /**
     * Field initialisers run before the constructor body, so additionalHashes is never null.
     */
    private List<Hash> additionalHashes = new ArrayList<Hash>();
    private int version;
    protected ClientPathEntry(String path, FileType type, Hash contentHash, long length, Long lastModified,
            String linkPath, Set<?> permissionViews, List<Hash> additionalHashes, int version) {
        this.path = path;
        this.contentHash = contentHash;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.linkPath = linkPath;
        this.version = version;

        // Copied, so later changes to the caller's list do not reach this entry.
        if (additionalHashes != null) {
            this.additionalHashes.addAll(additionalHashes);
        }
        
        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        if (permissionViews != null) {
            for (Object permissionView : permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                // Rejected because the map keeps one view per class and a second would silently
                // replace the first.
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException("Found multiple instances of the same permission "
                            + "view, " + permissionViewClass + ", for a manifest ");
                }
                map.put(permissionViewClass, permissionView);
            }
        }
        permissionMap = Collections.unmodifiableMap(map);
    }
    
    public String getPath() {
        return path;
    }
    
    public String getName() {
        String path = getPath();
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public Hash getContentHash() {
        return contentHash;
    }
    
    public List<Hash> getAdditionalHashes() {
        // A copy, so callers cannot change this entry's hashes.
        return new ArrayList<Hash>(additionalHashes);
    }
    
    /**
     * The primary hash comes first, then the additional ones. A null primary hash is left out.
     */
    public List<Hash> getAllHashes() {
        List<Hash> hashes = new ArrayList<Hash>();
        if (contentHash != null) {
            hashes.add(contentHash);
        }
        hashes.addAll(additionalHashes);
        return hashes;
    }

    public int getVersion() {
        return version;
	}

	public FileType getType() {
        return type;
    }

    public long getLength() {
        return length;
    }
    
    public Long getLastModified() {
        return lastModified;
    }
    
    public String getLinkPath() {
        return linkPath;
    }
    
    /**
     * @return the character set of the content, <code>null</code> if not known
     */
    public Charset getCharset() {
        return charset;
    }
    
    /**
     * @param charset the character set of the content, <code>null</code> if not known
     */
    public void setCharset(Charset charset) {
        this.charset = charset;
    }
    
    /**
     * Each value is stored under its own class, so the cast matches the key looked up.
     */
    @SuppressWarnings("unchecked")
    public <T> T getPermissionView(Class<T> viewClass) {
        // Looks up the exact class only: a view stored under a subclass is not found by its
        // superclass.
        return (T) permissionMap.get(viewClass);
    }
    
    public Set<?> getPermissionViews() {
        return Collections.unmodifiableSet(new HashSet<Object>(permissionMap.values()));
    }
    
    public JSONObject toJSON()
    throws JSONException {
        JSONObject json = new JSONObject();
        
        json.put("path", getPath());
        if (getContentHash() != null) {
            json.put("contentHash", getContentHash().toString());
        }
        json.put("version", getVersion());
        json.put("type", getType().name());
        json.put("length", getLength());
        if (getLastModified() != null) {
            json.put("modified", (long) getLastModified());
        }
        if (FileType.SYMLINK.equals(getType())) {
            json.put("linkPath", getLinkPath());
        }
        
        // Only UnixPermissions can be written; any other view makes toJSON throw. With one view
        // per class, at most one unixPermissions key is set.
        for (Object permissionView : getPermissionViews()) {
            if (permissionView instanceof UnixPermissions) {
                UnixPermissions unixPermissions = (UnixPermissions) permissionView;
                json.put("unixPermissions", getStringPermissions(unixPermissions));
            }
            else {
                throw new JSONException("Unrecognized entry permission on entry " + getPath()
                        + ", permission class " + permissionView.getClass());
            }
        }
        List<Hash> additionalHashes = getAdditionalHashes();
        // The key is omitted when the list is empty. fromJSON gives an empty list whether the key
        // is missing or empty.
        if ((additionalHashes != null) && !additionalHashes.isEmpty()) {
            JSONArray jsonHashes = new JSONArray();
            for (Hash hash : additionalHashes) {
                jsonHashes.put(hash.toString());
            }
            json.put("additionalHashes",  jsonHashes);
        }
        
        return json;
    }
    
    private String getStringPermissions(UnixPermissions permissions) {
        // Must match unixPermsPattern for fromJSON to read it back. A user or group holding a
        // colon would read back as no permissions.
        return permissions.getOctalMode() + ":" + permissions.getUser() + ":" + permissions.getGroup();
    }
    
    public int compareTo(ClientPathEntry pathEntry) {
        // Orders by path alone, by String.compareTo, so entries with equal paths compare as 0.
        return getPath().compareTo(pathEntry.getPath());
    }

}
