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

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An entry describes an individual file system object at its path in a manifest.
 *
 */
public class PathEntry implements ServerObject {
    /** Logger instance. */
    private static final Logger log = Logger.getLogger(Repository.class);

    /** Search Field path */
    public static final String SEARCH_FIELD_PATH = "path";
    /** Search Field name */
    public static final String SEARCH_FIELD_NAME = "name";
    /** Search Field hash */
    public static final String SEARCH_FIELD_HASH = "hash";
    /** Search Field type */
    public static final String SEARCH_FIELD_TYPE = "type";

    /**
     * Matches the "mode:user:group" string written by getStringPermissions. Each field may be
     * empty but may not contain a colon. A user or group name with a colon therefore fails to
     * match when the metadata is read back.
     */
    private static final Pattern unixPermsPattern = Pattern.compile("([^:]*):([^:]*):([^:]*)");
    
    /**
     * Creates a path entry for a directory.
     * optionally with lastModified and Unix permissions.
     * @param path the directory path and name relative to the repository root
     * @param lastModified the timestamp when the directory was modified.
     * @param permissionViews an optional collection of permission views to include.
     * @return the new entry instance
     */
    public static PathEntry createDirectory(String path, Long lastModified, Set<?> permissionViews) {
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(path).type(FileType.DIRECTORY).length(0).lastModified(lastModified)
                    .permissionViews(permissionViews).build();
        }
        catch (IOException e) {
            // Never happens since this only occurs when a FileStore is given,
            // which it never is here
        }
        return result;
    }
    
    /**
     * Creates a path entry for a file.
     * optionally with lastModified and Unix permissions.
     * @param path the file path and name relative to the repository root
     * @param hash the hash of the file contents
     * @param length the file length in bytes
     * @param lastModified the timestamp when the file was modified.
     * @param permissionViews an optional collection of permission views to include.
     * @return the new entry instance
     */
    public static PathEntry createFile(String path, Hash hash, long length, Long lastModified, 
            Set<?> permissionViews) {
        return createFile(path, hash, length, lastModified, permissionViews, null);
    }

    /**
     * Creates a path entry for a file,
     * optionally with lastModified and Unix permissions.
     * @param path the file path and name relative to the repository root
     * @param hash the hash of the file contents
     * @param length the file length in bytes
     * @param lastModified the timestamp when the file was modified.
     * @param permissionViews an optional collection of permission views to include.
     * @param additionalHashes optional additional hashes of the file contents
     * @return the new entry instance
     */
    public static PathEntry createFile(String path, Hash hash, long length, Long lastModified, 
            Set<?> permissionViews, List<Hash> additionalHashes) {
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(path).type(FileType.REGULAR)
                    .contentHash(hash).length(length).lastModified(lastModified)
                    .permissionViews(permissionViews).additionalHashes(additionalHashes)
                    .build();
        }
        catch (IOException e) {
            // Never happens since this only occurs when a FileStore is given,
            // which it never is here
        }
        return result;
    }

    /**
     * Creates a path entry for a symbolic link.
     * optionally with lastModified and Unix permissions.
     * @param path the link location relative to the repository root
     * @param linkPath the target of the link
     * @param lastModified the timestamp when the symlink was modified.
     * @param permissionViews an optional collection of permission views to include.
     * @return the new entry instance
     */
    public static PathEntry createSymlink(String path, String linkPath, Long lastModified, Set<?> permissionViews) {
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(path).type(FileType.SYMLINK).length(0l).lastModified(lastModified)
                    .linkPath(linkPath).permissionViews(permissionViews).build();
        }
        catch (IOException e) {
            // Never happens since this only occurs when a FileStore is given,
            // which it never is here
        }
        return result;
    }

    /**
     * Create an array of path entries from all file system objects in a base file.
     * @param baseFile file system object representing the root of the import
     * @param includes glob-style file name patterns relative to the base file to include in the
     *                  result; if provided, patterns not included will be excluded
     * @param excludes glob-style file name patterns relative to the base file to exclude from the
     *                  result
     * @param directories the option for whether directories should be included
     * @param permissions the option for whether Unix permissions should be included
     * @param symlinks the option for whether or how symbolic links should be handled
     * @param hashAlgorithm algorithm for generating primary content hash
     * @return a list of PathEntry instances
     * @throws IOException when there is a problem scanning the file system
     * @throws NoSuchAlgorithmException if the hashing algorithm is not known by the JVM
     */
    public static PathEntry[] createPathEntriesFromFileSystem(File baseFile, String[] includes,
            String[] excludes, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks, 
            String hashAlgorithm) throws IOException, NoSuchAlgorithmException {
        return createPathEntriesFromFileSystemWithPrefix(baseFile, includes, excludes, null, 
                directories, permissions, symlinks, hashAlgorithm);
    }

    /**
     * Create an array of path entries from all file system objects in a base file.
     * @param baseFile file system object representing the root of the import
     * @param includes glob-style file name patterns relative to the base file to include in the
     *                  result; if provided, patterns not included will be excluded
     * @param excludes glob-style file name patterns relative to the base file to exclude from the
     *                  result
     * @param pathPrefix an optional base path to apply to all entries, i.e., if given, all results
     *                  will be prefixed with this path
     * @param directories the option for whether directories should be included
     * @param permissions the option for whether Unix permissions should be included
     * @param symlinks the option for whether or how symbolic links should be handled
     * @param hashAlgorithms algorithms for generating primary and secondary content hashes
     * @return a list of PathEntry instances
     * @throws IOException when there is a problem scanning the file system
     * @throws NoSuchAlgorithmException if at least one hashing algorithm is not known by the JVM
     */
    public static PathEntry[] createPathEntriesFromFileSystemWithPrefix(File baseFile,
            String[] includes, String[] excludes, String pathPrefix,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks, String...hashAlgorithms)
    throws IOException, NoSuchAlgorithmException {
        FileListerBuilder builder = new FileListerBuilder(baseFile);
        if (includes != null) {
            builder.include(includes);
        }
        if (excludes != null) {
            builder.exclude(excludes);
        }
        // The prefix is normalized to forward slashes with no leading or trailing slash. For
        // example, "\a\b\" becomes "a/b". A prefix made only of slashes ends up empty and is then
        // treated as no prefix by the checks below.
        if (!StringUtil.isEmpty(pathPrefix)) {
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
        List<PathEntry> pathEntryList = new ArrayList<PathEntry>();

        // Only the full prefix gets a directory entry, without a timestamp or permissions. For
        // "a/b" an entry "a/b" is added but none for "a". The prefix entry comes first in the
        // result.
        if (!StringUtil.isEmpty(pathPrefix)) {
            pathEntryList.add(createDirectory(pathPrefix, null, null));
        }

        for (TypedFile typedFile : entryList) {
            String path = typedFile.path();
            
            // Size and timestamp are read from the unprefixed path under baseFile. The prefix only
            // changes the path stored in the entry.
            File file = new File(baseFile, path);
            long length = file.length();
            // File.lastModified gives 0 when the time cannot be read. The boxed value here is
            // therefore never null, unlike the prefix directory's.
            long lastModified = file.lastModified();
            String linkPath = typedFile.linkPath();
            Set<?> permissionViews = typedFile.permissionViews();
            
            if (!StringUtil.isEmpty(pathPrefix)) {
                path = pathPrefix + "/" + path;
            }
            
            if (FileType.REGULAR.equals(typedFile.type())) {
                // The first returned hash becomes the primary content hash and the rest become
                // additional hashes. remove(0) throws if the list is empty.
                List<Hash> hashes = Hash.hashesForFile(file, hashAlgorithms);
                Hash hash = hashes.remove(0);

                pathEntryList.add(createFile(path, hash, length, lastModified, permissionViews,
                        hashes));
            }
            else if (FileType.DIRECTORY.equals(typedFile.type())) {
                pathEntryList.add(createDirectory(path, lastModified, permissionViews));
            }
            else if (FileType.SYMLINK.equals(typedFile.type())) {
                pathEntryList.add(createSymlink(path, linkPath, lastModified, permissionViews));
            }
        }
        
        return pathEntryList.toArray(new PathEntry[pathEntryList.size()]);
    }
    

    /**
     * Creates an entry from a client data structure.
     * @param sharedPathEntry the client data structure
     * @return a new entry instance representing the data
     */
    public static PathEntry fromSharedPathEntry(ClientPathEntry sharedPathEntry) {
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().path(sharedPathEntry.getPath())
                    .type(sharedPathEntry.getType()).charset(sharedPathEntry.getCharset())
                    .contentHash(sharedPathEntry.getContentHash())
                    .length(sharedPathEntry.getLength())
                    .lastModified(sharedPathEntry.getLastModified())
                    .linkPath(sharedPathEntry.getLinkPath())
                    .permissionViews(sharedPathEntry.getPermissionViews())
                    .additionalHashes(sharedPathEntry.getAdditionalHashes())
                    .build();
        }
        catch (IOException e) {
            // Never happens since this only occurs when a FileStore is given,
            // which it never is here
        }
        return result;
    }
    
    /**
     * Convenience method for converting an array of entries from client data structures to local
     * instances.
     * @param sharedPathEntries an array of sharedPathEntries
     * @return an array of PathEntries representing the passed in data
     */
    public static PathEntry[] fromSharedPathEntries(ClientPathEntry[] sharedPathEntries) {
        // A null array throws NullPointerException. The result keeps the input order, one entry
        // per element.
        PathEntry[] pathEntries = new PathEntry[sharedPathEntries.length];

        for (int i = 0; i < sharedPathEntries.length; i++) {
            pathEntries[i] = PathEntry.fromSharedPathEntry(sharedPathEntries[i]);
        }

        return pathEntries;
    }

    /**
     * Convert a JSON object to a path entry.
     * This method exists to centralize JSON conversion for this class.
     *
     * @param changeSet the parent
     * @param json the JSON data
     * @param fileStore local storage
     * @return the path entry
     * @throws JSONException if there is any problem converting from JSON data
     * @throws IOException if there is any problem getting the metadata
     */
    static PathEntry fromJSON(ChangeSet changeSet, JSONObject json,
            FileStore fileStore) throws JSONException, IOException {
        // fromJSON reads only the manifest record written by toJSON. Type, length, permissions and
        // additional hashes are restored from the metadata blob when the builder loads it from
        // fileStore. The "additionalHashes" key in this JSON is not read here.
        String path = json.getString("path");
        
        Hash contentHash = null;
        if (json.has("contentHash")) {
            contentHash = Hash.hashForString(json.getString("contentHash"));
        }

        int version = json.getInt("version");

        Charset charset = null;
        if (json.has("charset")) {
            // An unknown charset name throws an unchecked Charset exception, not JSONException.
            charset = Charset.forName(json.getString("charset"));
        }
        
        // The metadataHash, metadataOffset and metadataLength keys are required here. A missing
        // key throws JSONException.
        Hash metadataHash = Hash.hashForString(json.getString("metadataHash"));
        long metadataOffset = json.getLong("metadataOffset");
        int metadataLength = json.getInt("metadataLength");
        MetadataRef metadataRef = new MetadataRef(metadataHash, metadataOffset, metadataLength);

        return new PathEntryBuilder().changeSet(changeSet).path(path).charset(charset)
                .contentHash(contentHash).version(version).metadataRef(metadataRef)
                .fileStore(fileStore).build();
    }
    
    /**
     * A copy method for PathEntry, which is used for copying PathEntries from
     * one ChangeSet to use in another.
     */
    static PathEntry createDuplicate(PathEntry entry) {
        // The content fields and path are copied, but the change set, version and metadataRef are
        // not. Those remain whatever the builder leaves them as until createForChangeSetCommit
        // sets them. The permission views and hashes are passed as fresh collections from the
        // getters.
        PathEntry result = null;
        try {
            result = new PathEntryBuilder().type(entry.getType())
                    .contentHash(entry.getContentHash()).length(entry.getLength())
                    .lastModified(entry.getLastModified()).linkPath(entry.getLinkPath())
                    .permissionViews(entry.getPermissionViews())
                    .additionalHashes(entry.getAdditionalHashes()).path(entry.getPath())
                    .charset(entry.getCharset()).build();
        }
        catch (IOException e) {
            // Never happens since this only occurs when a FileStore is given,
            // which it never is here
        }
        return result;
    }

    /**
     * A factory method for creating a (committed) PathEntry instance.
     * @param entry the entry that will be copied as a starting point
     * @param changeSet the change set to which the entry will belong
     * @param version the version that the entry will have in the repository
     * @param metadataRef reference to the stored metadata of the entry
     * @return PathEntry - the result
     */
    static PathEntry createForChangeSetCommit(PathEntry entry, ChangeSet changeSet, int version, 
            MetadataRef metadataRef) {
        // Working on a duplicate leaves the source entry, and the change set it belongs to,
        // unchanged.
        PathEntry newEntry = createDuplicate(entry);
        newEntry.setChangeSet(changeSet);
        newEntry.setVersion(version);

        newEntry.setMetadataRef(metadataRef);

        return newEntry;
    }
    
    private List<Hash> additionalHashes = new ArrayList<Hash>();
    /** The ChangeSet this entry is from */
    private ChangeSet changeSet;
    /** The path of the entry */
    private String path;
    /** The content hash */
    private Hash contentHash;
    private int version;
    /** The type of entity this entry references */
    private FileType type;
    private Charset charset;
    /** The length in bytes of the entry */
    private long length;
    /** The time when this entry was last modified */
    private Long lastModified;
    /** The path the symlink points to */
    private String linkPath;
    /**
     * This is null until the entry is committed or loaded. The metadata getters then return null,
     * -1 and 0.
     */
    private MetadataRef metadataRef;
    /** Platform specific permission attributes keyed by view class; empty if no
     * permissions are tracked. */
    private Map<Class<?>, Object> permissionMap;

    /**
     * Create a new instance, generally called from a PathEntryBuilder.
     *
     * @param changeSet the ChangeSet containing the entry
     * @param path the path
     * @param contentHash primary hash of object content as hex
     * @param version specifies which ChangeSet created or last modified
     *                    the content of this PathEntry
     * @param metadataRef reference to serialized metadata for the entry
     * @param fileStore local storage
     */
    PathEntry(ChangeSet changeSet, String path, Hash contentHash, int version,
            MetadataRef metadataRef, FileStore fileStore) throws IOException {
        this.changeSet = changeSet;
        this.path = path;
        this.contentHash = contentHash;
        this.version = version;
        this.metadataRef = metadataRef;

        // This constructor requires a non-null fileStore and metadataRef. The type, length,
        // lastModified, linkPath, permissions and additional hashes come only from the stored
        // metadata.
        loadMetadata(fileStore);
    }

    /**
     * Used to instantiate PathEntry from builder class, {@code PathEntryBuilder}.
     * @param pathEntryBuilder The Builder object that this class will instantiate from.
     */
    public PathEntry(PathEntryBuilder pathEntryBuilder) throws IOException {
        this.changeSet = pathEntryBuilder.changeSet;
        this.path = pathEntryBuilder.path;
        this.contentHash = pathEntryBuilder.contentHash;
        this.version = pathEntryBuilder.version;
        this.type = pathEntryBuilder.type;
        this.charset = pathEntryBuilder.charset;
        this.length = pathEntryBuilder.length;
        this.lastModified = pathEntryBuilder.lastModified;
        this.linkPath = pathEntryBuilder.linkPath;
        this.metadataRef = pathEntryBuilder.metadataRef;
        // The builder's hashes are copied into this entry's own list, so later changes to the
        // builder's list do not reach the entry.
        this.additionalHashes.addAll(pathEntryBuilder.additionalHashes);
        
        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        // Views are keyed by their exact runtime class. Two views of the same class are rejected
        // with IllegalArgumentException. Two different subclasses count as distinct.
        if (pathEntryBuilder.permissionViews != null) {
            for (Object permissionView : pathEntryBuilder.permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException("Found multiple instances of the same " +
                            "permission view, " + permissionViewClass + ", for a manifest ");
                }
                
                map.put(permissionViewClass, permissionView);
            }
        }
        
        this.permissionMap = Collections.unmodifiableMap(map);
        
        // Metadata is loaded after the builder fields are copied. When a FileStore is given, the
        // stored type, length, lastModified, linkPath and permissions overwrite the builder's
        // values.
        if (pathEntryBuilder.fileStore != null) {
            loadMetadata(pathEntryBuilder.fileStore);
        }
    }

    /**
     * @return Returns the changeSet.
     */
    public ChangeSet getChangeSet() {
        return this.changeSet;
    }

    /**
     * @see com.torrotix.vfs.ServerObject#getPath()
     */
    public String getPath() {
        return this.path;
    }

    public String getName() {
        String path = this.getPath();
        // The name is the part after the last "/", or the whole path when there is no slash. For
        // example, "a/b/c.txt" gives "c.txt". A path ending in "/" gives "".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Gets the hash of the content.
     * @return a Hash value representing the checksum
     */
    public Hash getContentHash() {
        return contentHash;
    }

    /**
     * @return Returns the additionalHashes.
     */
    public List<Hash> getAdditionalHashes() {
        // Callers get a copy and cannot change the entry's hashes through it.
        return new ArrayList<Hash>(this.additionalHashes);
    }

    /**
     * @return Returns a list of all hashes for the object, the primary contentHash first
     */
    public List<Hash> getAllHashes() {
        List<Hash> hashes = new ArrayList<Hash>();

        // The primary hash may be null, for example for directories and symlinks built above, and
        // only the additional hashes are returned then.
        if (this.contentHash != null) {
            hashes.add(contentHash);
        }

        hashes.addAll(additionalHashes);

        return hashes;
    }

    /**
     * Returns the version.
     * @return the version tag of this object
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * @return Returns the metadataHash.
     */
    public Hash getMetadataHash() {
        return this.metadataRef != null ? this.metadataRef.getMetadataHash() : null;
    }

    /**
     * @return Returns the metadataOffset.
     */
    public long getMetadataOffset() {
        return this.metadataRef != null ? this.metadataRef.getMetadataOffset() : -1;
    }

    /**
     * @return Returns the metadataLength.
     */
    public int getMetadataLength() {
        return this.metadataRef != null ? this.metadataRef.getMetadataLength() : 0;
    }

    /**
     * @return Returns the type.
     */
    public FileType getType() {
        return type;
    }

    /**
     * @return Returns the charset.
     */
    public Charset getCharset() {
        return this.charset;
    }

    /**
     * @return Returns the size.
     */
    public long getLength() {
        return length;
    }

    /**
     * @return Returns the lastModified.
     */
    public Long getLastModified() {
        return lastModified;
    }

    /**
     * @return Returns the linkPath.
     */
    public String getLinkPath() {
        return linkPath;
    }
    
    /**
     * Gets the requested permission view.
     * @param <T> the permission view interface
     * @param viewClass the permission view class
     * @return the permission view
     */
    @SuppressWarnings("unchecked")
    public <T> T getPermissionView(Class<T> viewClass) {
        // Lookup is by exact class. Asking for a supertype or an interface of the stored view's
        // runtime class returns null.
        return (T) permissionMap.get(viewClass);
    }
    
    /**
     * @return an unmodifiable view of the permission views
     */
    public Set<?> getPermissionViews() {
        // The set is built from the map values, so its iteration order is not defined.
        return Collections.unmodifiableSet(new HashSet<Object>(permissionMap.values()));
    }

    /**
     * @return a byte array of JSON formatted data representing the object metadata
     * @throws IOException if there is a problem converting the metadata
     */
    public byte[] getEntryMetadata() throws IOException {
       JSONObject json = new JSONObject();

       try {
           json.put("type", this.getType().name());
           json.put("length", this.getLength());
           if (this.getLastModified() != null) {
               json.put("modified", this.getLastModified());
           }
           if (FileType.SYMLINK.equals(this.getType())) {
               json.put("linkPath", this.getLinkPath());
           }
           
           // Only UnixPermissions views are written. Any other view is logged and dropped, so it
           // is absent after the entry is reloaded from storage.
           for (Object permissionView : this.getPermissionViews()) {
               if (permissionView instanceof UnixPermissions) {
                   UnixPermissions unixPermissions = (UnixPermissions) permissionView;
                   json.put("unixPermissions", this.getStringPermissions(unixPermissions));
               }
               else {
                   log.error("Unrecognized manifest entry permission on entry " + 
                           this.getPath() + ", permission class " + permissionView.getClass());
               }
           }
           
           List<Hash> additionalHashes = this.getAdditionalHashes();

           if (additionalHashes != null && !additionalHashes.isEmpty()) {
               JSONArray jsonHashes = new JSONArray();

               for (Hash hash : additionalHashes) {
                   jsonHashes.put(hash.toString());
               }

               json.put("additionalHashes", jsonHashes);
           }
       }
       catch (JSONException e) {
           throw new IOException(
                   "Unable to convert entry metadata to JSON format for storage: " +
                   e.getMessage());
       }

       // The metadata is encoded as UTF-8 and loadMetadata decodes it as UTF-8. metadataLength
       // therefore counts bytes, not characters.
       return json.toString().getBytes("UTF-8");
    }

    /**
     * Get a document representation for storage and search.
     *
     * @return the document
     */
    public Document getDocument() {
        Document doc = new Document();

        // A change set must be set, as for committed entries. Otherwise these calls throw
        // NullPointerException.
        doc.add(new Field("repoId", this.getChangeSet().getRepositoryId().toString(),
                Field.Store.YES, Field.Index.NOT_ANALYZED));
        doc.add(new Field("changeSet", this.getChangeSet().getHash().getValue(),
                Field.Store.YES, Field.Index.NOT_ANALYZED));

        // The path is analyzed so that it can be searched by its parts. The name, hash and type
        // are indexed unanalyzed for exact match and are not stored, so they cannot be read back
        // from the document.
        doc.add(new Field(PathEntry.SEARCH_FIELD_PATH, this.getPath(),
                Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field(PathEntry.SEARCH_FIELD_NAME, this.getName(),
                Field.Store.NO, Field.Index.NOT_ANALYZED));

        if (this.getContentHash() != null) {
            doc.add(new Field(PathEntry.SEARCH_FIELD_HASH, this.getContentHash().getValue(),
                    Field.Store.NO, Field.Index.NOT_ANALYZED));
        }

        doc.add(new Field(PathEntry.SEARCH_FIELD_TYPE, this.getType().name(),
                Field.Store.NO, Field.Index.NOT_ANALYZED));

        return doc;
    }
    
    

    /**
     * Converts this object to a client object for use in responses.
     *
     * @return a client data structure representing this object
     */
    public ClientPathEntry toClientObject() {
        // The client object carries no change set or metadata reference.
        return new InternalPathEntryData(this.getPath(), this.getType(), this.getCharset(),
                this.getContentHash(), this.getLength(), this.getLastModified(), this.getLinkPath(),
                this.getPermissionViews(), this.getAdditionalHashes(), this.getVersion());
    }

    /**
     * Converts this object to a JSON object.
     *
     * @return the converted object as JSON data
     * @throws JSONException if there is any problem converting to JSON data
     */
    JSONObject toJSON() throws JSONException {
        // The manifest record holds identity and references only. The descriptive fields are
        // serialized separately by getEntryMetadata and are reached through metadataHash,
        // metadataOffset and metadataLength.
        JSONObject json = new JSONObject();

        json.put("path", this.getPath());
        if (this.getContentHash() != null) {
            json.put("contentHash", this.getContentHash().toString());
        }

        if (this.charset != null) {
            json.put("charset", this.charset.name());
        }

        json.put("version", this.getVersion());

        // the offset and length are always set if there is a hash
        if (this.getMetadataHash() != null) {
            // metadataHash, metadataOffset and metadataLength all come from the same metadataRef,
            // so the three keys are written together or not at all.
            json.put("metadataHash", this.getMetadataHash().toString());
            json.put("metadataOffset", this.getMetadataOffset());
            json.put("metadataLength", this.getMetadataLength());
        }

        List<Hash> additionalHashes = this.getAdditionalHashes();

        if (additionalHashes != null && !additionalHashes.isEmpty()) {
            JSONArray jsonHashes = new JSONArray();

            for (Hash hash : additionalHashes) {
                jsonHashes.put(hash.toString());
            }

            json.put("additionalHashes", jsonHashes);
        }

        return json;
    }
    
    /**
     * @param changeSet Sets the changeSet.
     */
    private void setChangeSet(ChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    /**
     * @param version Sets the version.
     */
    private void setVersion(int version) {
        this.version = version;
    }

    /**
     * @param metadataRef Contains the {@code MetadataHash}, {@code MetadataOffset}, and {@code MetadataLength}
     * fields.
     */
    private void setMetadataRef(MetadataRef metadataRef) {
        this.metadataRef = metadataRef;
    }
    
    /**
     * @param permissions the permissions from which to create the String
     * @return String - the octal mode, user and group of the Unix permissions, separated by colons.
     */
    private String getStringPermissions(UnixPermissions permissions) {
        // The octal mode, user and group are joined with ":" in this order, which unixPermsPattern
        // relies on when reading back.
        return permissions.getOctalMode() + ":" + permissions.getUser() + ":"
                + permissions.getGroup();
    }

    private void loadMetadata(FileStore fileStore) throws IOException {
        // metadataRef must be non-null here. The offset and length select the entry's byte range
        // within the stored blob named by the hash.
        byte[] metadataBytes = fileStore.getFileBytes(this.metadataRef.getMetadataHash(),
                this.metadataRef.getMetadataOffset(), this.metadataRef.getMetadataLength());

        try {
            JSONObject json = new JSONObject(new String(metadataBytes, "UTF-8"));

            // An unknown type name makes valueOf throw IllegalArgumentException. That exception is
            // not caught below, so it is not turned into an IOException.
            this.type = FileType.valueOf(json.getString("type"));
            this.length = json.getLong("length");
            // These fields are reset before reading so that values set by the builder do not
            // survive when the stored metadata omits the key.
            this.lastModified = null;
            if (json.has("modified")) {
                this.lastModified = json.getLong("modified");
            }
            this.linkPath = null;
            // Symlink metadata must contain "linkPath", or getString throws JSONException. For
            // other types, linkPath stays null.
            if (FileType.SYMLINK.equals(this.type)) {
                this.linkPath = json.getString("linkPath");
            }

            Set<UnixPermissions> permissionViews = null;
            
            if (json.has("unixPermissions")) {
                // If the stored string does not match the pattern, this set stays empty and the
                // entry loads with no permissions, without any error.
                permissionViews = new HashSet<UnixPermissions>();
                Matcher matcher = unixPermsPattern.matcher(json.getString("unixPermissions"));
                
                if (matcher.matches()) {
                    String mode = matcher.group(1);
                    String user = matcher.group(2);
                    String group = matcher.group(3);
                    // A bad octal mode throws ModeParseException here, which is rethrown below as
                    // IOException.
                    permissionViews.add(UnixPermissions.createFromOctal(mode, user, group));
                }
            }
            
            Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
            
            if (permissionViews != null) {
                for (Object permissionView : permissionViews) {
                    Class<?> permissionViewClass = permissionView.getClass();
                    // The stored metadata yields at most one UnixPermissions view. This check
                    // keeps the same one-view-per-class rule as the builder constructor.
                    if (map.containsKey(permissionViewClass)) {
                        throw new IllegalArgumentException("Found multiple instances of the " +
                                "same permission view, " + permissionViewClass +
                                ", for a manifest ");
                    }
                    
                    map.put(permissionViewClass, permissionView);
                }
            }
            
            this.permissionMap = Collections.unmodifiableMap(map);

            if (json.has("additionalHashes")) {
                JSONArray jsonHashes = json.getJSONArray("additionalHashes");

                for (int i = 0; i < jsonHashes.length(); i++) {
                    // Hashes are appended to the list and do not replace it. Any additional hashes
                    // already taken from the builder are kept ahead of the stored ones.
                    this.additionalHashes.add(Hash.hashForString(jsonHashes.getString(i)));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException(
                    "Unable to convert entry metadata from JSON: " + e.getMessage());
        }
        catch (ModeParseException e) {
            throw new IOException(
                    "Unable to read entry permissions from storage: " + e.getMessage());
        }
    }
}
