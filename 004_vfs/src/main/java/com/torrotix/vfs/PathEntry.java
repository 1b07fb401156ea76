package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.FileStore;

import java.io.File;
import java.io.IOException;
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

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * <p>A file, directory or symlink entry belonging to a {@link ChangeSet}.</p>
 */
public class PathEntry implements ServerObject {    
    /** Logger */
    private static final Logger log = Logger.getLogger(Repository.class);
    
    /** Search Field path */
    public static final String SEARCH_FIELD_PATH = "path";

    /** Search Field name */
    public static final String SEARCH_FIELD_NAME = "name";

    /** Search Field hash */
    public static final String SEARCH_FIELD_HASH = "hash";
    
    /** Search Field type */
    public static final String SEARCH_FIELD_TYPE = "type";
    
    /** A Regex for parsing Unix permissions (mode:user:group) in metadata JSON */
    private static final Pattern unixPermsPattern = Pattern.compile("([^:]*):([^:]*):([^:]*)");
    
    
    
    /** The path of the entry */
    private String path;
    
    /** The content hash */
    private Hash contentHash;
    
    /** The type of entity this entry references */
    private FileType type;
    
    /** The length in bytes of the entry */
    private long length;
    
    /** The time when this entry was last modified */
    private Long lastModified;
    
    /** The path the symlink points to */
    private String linkPath;
    
    /** Platform specific permission attributes keyed by view class; empty if no
     * permissions are tracked. */
    private Map<Class<?>, Object> permissionMap;
    
    
    
    /**
     * Creates a directory entry.
     * 
     * @param path the full path to the directory (i.e. /foo/bar/)
     * @param timeStamp the time stamp associated with this change
     * @param permissionViews the metadata types to associate with the 
     * directory entry, or null if no caller-specified metadata are to be 
     * attached to the entry
     * 
     * @return {@link PathEntry} a directory entry
     */
    public static PathEntry createDirectory(String path, Long timeStamp,  
            Set<?> permissionViews) {
        return new PathEntry(path, FileType.DIRECTORY, null, 0, timeStamp,
            null, permissionViews, null);
    }
    
    
    /**
     * Creates a file entry.
     * 
     * @param path the full path to the file (i.e. /foo/bar/baz.txt)
     * @param hash the content hash associated with this change
     * @param timeStamp the time stamp associated with this change
     * @param fileSize the size in bytes of the file
     * @param permissionViews the metadata types to associate with the 
     * file entry, or null if no caller-specified metadata are to be 
     * attached to the entry
     * 
     * @return {@link PathEntry} a file entry
     */
    public static PathEntry createFile(String path, Hash hash, long fileSize, Long timeStamp, 
            Set<?> permissionViews) {
        return createFile(path, hash, fileSize, timeStamp, permissionViews, null);
    }


    /**
     * Creates a file entry.
     * 
     * @param path the full path to the file (i.e. /foo/bar/baz.txt)
     * @param hash the content hash associated with this change
     * @param timeStamp the time stamp associated with this change
     * @param fileSize the size in bytes of the file
     * @param permissionViews the metadata types to associate with the 
     * file entry, or null if no caller-specified metadata are to be 
     * attached to the entry
     * @param additionalHashes the additional hash(es) calculated with a different
     * algorithm
     * 
     * @return {@link PathEntry} a file entry
     */
    public static PathEntry createFile(String path, Hash hash, long fileSize, Long timeStamp, 
            Set<?> permissionViews, List<Hash> additionalHashes) {
        return new PathEntry(path, FileType.REGULAR, hash, fileSize, timeStamp,
            null, permissionViews, additionalHashes);
    }


    /**
     * Create a symlink entry.
     * 
     * @param path
     * @param linkPath
     * @param timeStamp
     * @param permissionViews the metadata types to associate with the 
     * symlink entry, or null if no caller-specified metadata are to be 
     * attached to the entry
     * @return {@link PathEntry}
     */
    public static PathEntry createSymlink(String path, String linkPath, Long timeStamp, 
            Set<?> permissionViews) {
        return new PathEntry(path, FileType.SYMLINK, null, 0, timeStamp, linkPath,
            permissionViews, null);
    }

    
    /**
     * @param localDir the directory from which to traverse for files
     * to create path entries for.
     * @param includes Ant-style file patterns to include.  May be null.
     * @param excludes Ant-style file patterns to exclude.  May be null.
     * @param directories if directories should be included.
     * @param permissions Strategy for calculating detected file permissions.
     * @param symlinks Strategy for handling symbolic links
     * @return the relevant PathEntries
     * @throws IOException for all io errors
     * @throws NoSuchAlgorithmException for hash computation
     */
    public static PathEntry[] createPathEntriesFromFileSystem(File localDir, 
            String[] includes, String[] excludes, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks,
            String hashAlgorithm) 
        throws IOException, NoSuchAlgorithmException {

        return createPathEntriesFromFileSystemWithPrefix(localDir, includes, excludes, null, 
            directories, permissions, symlinks, hashAlgorithm);
    }


    /**
     * @param localDir the directory from which to traverse for files
     * to create path entries for.
     * @param includes Ant-style file patterns to include.  May be null.
     * @param excludes Ant-style file patterns to exclude.  May be null.
     * @param pathPrefix a prefix to prepend to each stored path.  May be null.
     * @param directories if directories should be included.
     * @param permissions Strategy for calculating detected file permissions.
     * @param symlinks Strategy for handling symbolic links
     * @return the relevant PathEntries
     * @throws IOException for all io errors
     * @throws NoSuchAlgorithmException for hash computation
     */
    public static PathEntry[] createPathEntriesFromFileSystemWithPrefix(File localDir, 
            String[] includes, String[] excludes, String pathPrefix,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks, String... hashAlgorithms) 
        throws IOException, NoSuchAlgorithmException {
        
        FileListerBuilder builder = new FileListerBuilder(localDir);
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        
        // sanitize the prefix so we don't end up with double slashes in path.
        if (!StringUtil.isEmpty(pathPrefix)) {
            // all slashes should be forward (no windows slashes)
            pathPrefix = pathPrefix.replace('\\', '/');
            // strip trailing slashes
            while (pathPrefix.endsWith("/")) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            // ensure path does not start with '/'
            while (pathPrefix.startsWith("/")) {
                pathPrefix = pathPrefix.substring(1);
            }
        }

        builder.permissions(permissions);
        builder.symlinks(symlinks);
        builder.directories(directories);
        
        FileLister fileLister = builder.build();
        List<TypedFile> pathList = fileLister.list();

        List<PathEntry> pathEntryList = new ArrayList<PathEntry>(); 
        
        long length;
        long modified;

        // if there is a path prefix, add a path entry for the prefix directory
        // such that even empty directories get checked in.
        if (!StringUtil.isEmpty(pathPrefix)) {
            pathEntryList.add(createDirectory(pathPrefix, null, null));
        }

        for (TypedFile entry : pathList) {
            String path = entry.path();
            File localFile = new File(localDir, path);
            length = localFile.length();
            modified = localFile.lastModified();
            String linkPath = entry.linkPath();
            Set<?> permissionViews = entry.permissionViews();

            if (!StringUtil.isEmpty(pathPrefix)) {
                path = pathPrefix + "/" + path;
            }

            if (FileType.REGULAR.equals(entry.type())) {
                List<Hash> hashes = Hash.hashesForFile(localFile, hashAlgorithms);
                Hash hash = hashes.remove(0);
                
                pathEntryList.add(createFile(path, hash, length, modified,
                    permissionViews, hashes));
            }
            else if (FileType.DIRECTORY.equals(entry.type())) {
                pathEntryList.add(createDirectory(path, modified, permissionViews));
            }
            else if (FileType.SYMLINK.equals(entry.type())) {
                pathEntryList.add(createSymlink(path, linkPath, modified, permissionViews));
            }
        }

        return pathEntryList.toArray(new PathEntry[pathEntryList.size()]);
    }
    
    
    public static PathEntry fromSharedPathEntry(ClientPathEntry sharedPathEntry) {
        PathEntry pathEntry = new PathEntry(sharedPathEntry.getPath(), sharedPathEntry.getType(), 
                sharedPathEntry.getContentHash(), sharedPathEntry.getLength(), sharedPathEntry
                .getLastModified(), sharedPathEntry.getLinkPath(), sharedPathEntry.getPermissionViews(),
                sharedPathEntry.getAdditionalHashes());
        return pathEntry;
    }

    
    public static PathEntry[] fromSharedPathEntries(ClientPathEntry[] sharedPathEntries) {
        PathEntry[] pathEntries = new PathEntry[sharedPathEntries.length];
        for (int i = 0; i < sharedPathEntries.length; i++  ) {
            pathEntries[i] = fromSharedPathEntry(sharedPathEntries[i]);
        }
        return pathEntries;
    }
    
    
    /**
     * Instantiate the PathEntry from existing storage object.
     * @param changeSet the ChangeSet this entry is part of
     * @param json
     * @param fileStore
     * @throws IOException 
     * @throws JSONException 
     */
    static PathEntry fromJSON(ChangeSet changeSet, JSONObject json, FileStore fileStore) 
            throws JSONException, IOException {
        String path = json.getString("path");
        Hash contentHash = null;
        if (json.has("contentHash")) {
            contentHash = Hash.hashForString(json.getString("contentHash"));
        }
        int version = json.getInt("version");
        Hash metadataHash = Hash.hashForString(json.getString("metadataHash"));
        long metadataOffset = json.getLong("metadataOffset");
        int metadataLength = json.getInt("metadataLength");
        MetadataRef metadataRef = new MetadataRef(metadataHash, metadataOffset, metadataLength);
        
        PathEntry entry = new PathEntry(changeSet, path, contentHash, version, 
            metadataRef, fileStore);
        return entry;
    }
    
    
    /**
     * When {@link ChangeSet} entries are modified, this creates an exact copy
     * to allow an updated changeSetId.
     * @param entry
     * @return {@link PathEntry}
     */
    static PathEntry createDuplicate(PathEntry entry) {
        PathEntry dupe = new PathEntry(entry.getPath(), entry.getType(),
                entry.getContentHash(), entry.getLength(), entry.getLastModified(), 
                entry.getLinkPath(), entry.getPermissionViews(),
                entry.getAdditionalHashes());
        return dupe;
    }
    
    
    static PathEntry createForChangeSetCommit(PathEntry entry, ChangeSet changeSet, int version, 
            MetadataRef metadataRef) {
        PathEntry newEntry = createDuplicate(entry);
        newEntry.setChangeSet(changeSet);
        newEntry.setVersion(version);
        newEntry.setMetadataRef(metadataRef);
        return newEntry;
    }
    
    
    
    /** Hashes of the content calculated with additional algorithms. */
    private List<Hash> additionalHashes = new ArrayList<Hash>();

    /** The ChangeSet this entry is from */
    private ChangeSet changeSet;
    
    private int version;
    
    private MetadataRef metadataRef;
    
    
    // for loading from existing data
    PathEntry(ChangeSet changeSet, String path, Hash contentHash, int version, 
            MetadataRef metadataRef, FileStore fileStore) 
    throws IOException {
        this.changeSet = changeSet;
        this.path = path;
        this.contentHash = contentHash;
        this.version = version;
        this.metadataRef = metadataRef;
        loadMetadata(fileStore);
    }
    
    
    private PathEntry(String path, FileType type, Hash contentHash, long length, Long lastModified, 
            String linkPath, Set<?> permissionViews, List<Hash> additionalHashes) {
        this.path = path;
        this.contentHash = contentHash;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.linkPath = linkPath;
        
        if (additionalHashes != null) {
            this.additionalHashes.addAll(additionalHashes);
        }

        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        if (permissionViews != null) {
            for (Object permissionView : permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException(
                        "Found multiple instances of the same permission view, " +
                        permissionViewClass + ", for a manifest ");
                }
                
                map.put(permissionViewClass, permissionView);
            }
        }
        
        permissionMap = Collections.unmodifiableMap(map);
    }

    
    /**
     * @return the {@link ChangeSet} to which this entry belongs.
     */
    public ChangeSet getChangeSet() {
        return changeSet;
    }
    
    
    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }
    
    
    public String getName() {
        String path = getPath();
        return path.substring(path.lastIndexOf("/") + 1);
    }


    /**
     * @return the hash of the content for the file
     */
    public Hash getContentHash() {
        return contentHash;
    }
    
    
    public List<Hash> getAdditionalHashes() {
        return new ArrayList<Hash>(additionalHashes);
    }
    
    
    public List<Hash> getAllHashes() {
        List<Hash> hashes = new ArrayList<Hash>();
        if (contentHash != null) {
            hashes.add(contentHash);
        }
        hashes.addAll(additionalHashes);
        return hashes;
    }
    
    
    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }


    public Hash getMetadataHash() {
        return (metadataRef != null ? metadataRef.getMetadataHash() : null);
    }


    public long getMetadataOffset() {
        return (metadataRef != null ? metadataRef.getMetadataOffset() : -1);
    }


    public int getMetadataLength() {
        return (metadataRef != null ? metadataRef.getMetadataLength() : 0);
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
     * 
     * @return - the permission view of the given class for this particular
     * <code>PathEntry</code>, or null if there is none.
     */
    public <T> T getPermissionView(Class<T> viewClass) {
        return (T) permissionMap.get(viewClass);
    }
    
    
    public Set<?> getPermissionViews() {
        return Collections.unmodifiableSet(new HashSet<Object>(permissionMap.values()));
    }
    
    
    public byte[] getEntryMetadata() throws IOException {
        JSONObject json = new JSONObject();
        
        try {
            json.put("type", getType().name());
            json.put("length", getLength());
            
            if (getLastModified() != null) {
                json.put("modified", getLastModified());
            }
            
            if (FileType.SYMLINK.equals(getType())) {
                json.put("linkPath", getLinkPath());
            }
            
            
            for (Object permissionView : getPermissionViews()) {
                if (permissionView instanceof UnixPermissions) {
                    UnixPermissions unixPermissions = (UnixPermissions) permissionView;
                    json.put("unixPermissions", getStringPermissions(unixPermissions));
                }
                else {
                    log.error("Unrecognized manifest entry permission on entry " +
                        this.getPath() + ", permission class " + permissionView.getClass());
                }
            }
            
            List<Hash> additionalHashes = getAdditionalHashes();
            if (additionalHashes != null && (!additionalHashes.isEmpty())) {
                JSONArray jsonHashes = new JSONArray();
                for (Hash hash : additionalHashes) {
                    jsonHashes.put(hash.toString());
                }
                json.put("additionalHashes", jsonHashes);
            }
        }
        catch (JSONException e) {
            throw new IOException("Unable to convert entry metadata to " +
                "JSON format for storage: " + e.getMessage());
        }
        
        return json.toString().getBytes("UTF-8");
    }
    
    
    /**
     * @return {@link Document} - lucene document
     */
    public Document getDocument() {
        Document doc = new Document();
        doc.add(new Field("repoId", getChangeSet().getRepositoryId().toString(), Field.Store.YES,
                Field.Index.NOT_ANALYZED));
        doc.add(new Field("changeSet", getChangeSet().getHash().getValue(), Field.Store.YES, 
                Field.Index.NOT_ANALYZED));
        doc.add(
                new Field(
                        PathEntry.SEARCH_FIELD_PATH, 
                        getPath(), 
                        Field.Store.YES, 
                        Field.Index.ANALYZED));
        doc.add(
                new Field(
                        PathEntry.SEARCH_FIELD_NAME, 
                        getName(), 
                        Field.Store.NO, 
                        Field.Index.ANALYZED));
        if (getContentHash() != null) {
            doc.add(
                    new Field(
                            PathEntry.SEARCH_FIELD_HASH, 
                            getContentHash().getValue(), 
                            Field.Store.NO, 
                            Field.Index.NOT_ANALYZED));
        }
        
        doc.add(
                new Field(
                        PathEntry.SEARCH_FIELD_TYPE, 
                        getType().name(), 
                        Field.Store.NO, 
                        Field.Index.NOT_ANALYZED));
        
        return doc;
    }
    
    
    
    /**
     * Converts this {@link PathEntry} to a {@link ClientPathEntry}
     * that can be shared between client & server
     * @return {@link ClientPathEntry}
     */
    public ClientPathEntry toClientObject() {
        ClientPathEntry sharedPathEntry = new InternalPathEntryData(getPath(), getType(), 
                getContentHash(), getLength(), getLastModified(), getLinkPath(),
                getPermissionViews(), getAdditionalHashes(), getVersion());
        return sharedPathEntry;
    }
    
    
    /**
     * Output for JSON property file storage
     * @return
     * @throws JSONException
     */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", getPath());
        if (getContentHash() != null) {
            json.put("contentHash", getContentHash().toString());
        }
        json.put("version", getVersion());
        if (getMetadataHash() != null) {
            json.put("metadataHash", getMetadataHash().toString());
            json.put("metadataOffset", getMetadataOffset());
            json.put("metadataLength", getMetadataLength());
        }
        List<Hash> additionalHashes = getAdditionalHashes();
        if (additionalHashes != null && (!additionalHashes.isEmpty())) {
            JSONArray jsonHashes = new JSONArray();
            for (Hash hash : additionalHashes) {
                jsonHashes.put(hash.toString());
            }
            json.put("additionalHashes", jsonHashes);
        }
        return json;
    }
    
    
    private void setChangeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }
    
    
    private void setVersion(int version) {
        this.version = version;
    }


    private void setMetadataRef(MetadataRef metadataRef) {
        this.metadataRef = metadataRef;
    }


    /**
     * Get permissions as a string in the format of:
     * mode:user:group
     * @param permissions
     * @return
     */
    private String getStringPermissions(UnixPermissions permissions) {
        return (permissions.getOctalMode() + ":" + 
                permissions.getUser() + ":" + permissions.getGroup());
    }


    private void loadMetadata(FileStore fileStore) throws IOException {
        byte[] metadataBytes = fileStore.getFileBytes(metadataRef.getMetadataHash(), 
            metadataRef.getMetadataOffset(), metadataRef.getMetadataLength());
        
        try {
            JSONObject json = new JSONObject(new String(metadataBytes, "UTF-8"));
            
            type = FileType.valueOf(json.getString("type"));
            length = json.getLong("length");
            
            lastModified = null;
            if (json.has("modified")) {
                lastModified = json.getLong("modified");
            }
            
            linkPath = null;
            if (FileType.SYMLINK.equals(type)) {
                linkPath = json.getString("linkPath");
            }

            Set<UnixPermissions> permissionViews = null;
            if (json.has("unixPermissions")) {
                permissionViews = new HashSet<UnixPermissions>();
                Matcher matcher = unixPermsPattern.matcher(
                    json.getString("unixPermissions"));
                
                if (matcher.matches()) {
                    String mode = matcher.group(1);
                    String user = matcher.group(2);
                    String group = matcher.group(3);
                    permissionViews.add(UnixPermissions.createFromOctal(mode, user, group));
                }
            }
            
            Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
            if (permissionViews != null) {
                for (UnixPermissions permissionView : permissionViews) {
                    Class<?> permissionViewClass = permissionView.getClass();
                    
                    if (map.containsKey(permissionViewClass)) {
                        throw new IllegalArgumentException(
                            "Found multiple instances of the same permission view, " +
                            permissionViewClass + ", for a manifest ");
                    }
                    
                    map.put(permissionViewClass, permissionView);
                }
            }
            permissionMap = Collections.unmodifiableMap(map);
            
            if (json.has("additionalHashes")) {
                JSONArray jsonHashes = json.getJSONArray("additionalHashes");
                for (int i = 0; i < jsonHashes.length(); i++) {
                    additionalHashes.add(Hash.hashForString(jsonHashes.getString(i)));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException("Unable to convert entry metadata from JSON: " + e.getMessage());
        }
        catch (ModeParseException e) {
            throw new IOException("Unable to read entry permissions from storage: " + e.getMessage());
        }
    }
}
