package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Aggregate table item.
 * 
 * Equality ({@link #equals(Object)}) on an item includes the name of the data
 * file and offset within the data file. So, the equality is specific to an
 * {@link ItemTable}.
 * 
 * Ordering is based on data file name then offset, so the ordering is also only
 * valid for a single {@link ItemTable}. That is, natural ordering requires
 * item equality (within tables).
 * 
 * @see AggregateItemMeta
 */
public class AggregateItem implements Comparable<AggregateItem>, Serializable {
    /** Serialization marker. */
    private static final long serialVersionUID = 1L;
    
    static {
        // Java serialization records the fully qualified class name, so moving or renaming this
        // class would stop existing serialized items from loading. The expected name is built from
        // pieces so a text replace of the package name does not change it too. The Error fails
        // class loading at once.
        StringBuilder b = new StringBuilder();
        b.append("com.");
        b.append("torrotix.");
        b.append("codestation2.");
        b.append("common.");
        b.append("aggregate.");
        b.append("AggregateItem");
        String expected = b.toString();
        
        String name = AggregateItem.class.getName();
        if (!name.equals(expected)) {
            throw new Error("Serialized class name changed: name="
                    + name + ", expected=" + expected);
        }
    }
    

    //*************************************************************************
    // Fields
    //*************************************************************************

    /** Type. */
    private final int type;
    /** Path (absolute). */
    private final String path;
    /** Data filename. */
    private volatile String dataFileName;
    /** Item offset in data file. */
    private final long offset;
    /** Item length. */
    private final long length;
    /** Last modified. */
    private long lastModified;
    /** Hash or checksum. */
    private String hash;
    /** Unix mode. */
    private Integer unixMode;
    /** Unix user. */
    private String unixUser;
    /** Unix group. */
    private String unixGroup;
    /** Charset. */
    private String charset;
    /** z/OS deploy type. */
    private String zosDeployType;
    /** z/OS deploy action. */
    private String zosDeployAction;
    /** z/OS container type. */
    private String zosContainerType;
    /** User attributes. */
    private String userAttributes;  // backs the setter API
    
    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    
    /**
     * Create a new table item.
     * @param meta Meta.
     * @param dataFileName Data file name.
     * @param offset Data offset.
     * @param length Item length.
     */
    AggregateItem(AggregateItemMeta meta,
                  String dataFileName, long offset, long length) {
        // Assertions run only with -ea. Without them, an invalid path is stored as given.
        assert Aggregate.isPathValid(meta.getPath());
        
        // The flags are kept, so isMetaOnly works on the item.
        this.type = meta.getTypeWithFlags();
        this.path = meta.getPath();
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
        
        // Copies the metadata fields. Later setter calls on meta do not reach this item.
        updateFromMeta(meta);
    }
    
    /**
     * Create a new table item.
     * @param type Type.
     * @param path Path (absolute).
     * @param dataFileName Data file name.
     * @param offset Data offset.
     * @param length Item length.
     */
    AggregateItem(int type, String path,
                  String dataFileName, long offset, long length) {
        // This constructor leaves the metadata at defaults: lastModified 0, all other fields null.
        assert Aggregate.isPathValid(path);

        this.type = type;
        this.path = path;
        this.dataFileName = dataFileName;
        this.offset = offset;
        this.length = length;
    }
    
    
    //*************************************************************************
    // Accessors
    //*************************************************************************
    
    /**
     * Get type.
     * @return Type without flags.
     */
    public int getType() {
        // Masks off the high-bit flag, e.g. 0x80000005 gives 5.
        return this.type & 0x7fffffff;
    }
    
    /**
     * Get type.
     * @return Type, including flags.
     */
    public int getTypeWithFlags() {
        return this.type;
    }
    
    /**
     * Get path.
     * @return Returns the path.
     */
    public String getPath() {
        return this.path;
    }
    
    /**
     * Get offset.
     * @return Returns the offset.
     */
    public long getOffset() {
        return this.offset;
    }
    
    /**
     * Get length.
     * @return Returns the length.
     */
    public long getLength() {
        return this.length;
    }
    
    /**
     * Get meta status.
     * @return True if the item is meta only.
     */
    public boolean isMetaOnly() {
        // The high bit is the meta-only flag, so a flagged type is negative as an int.
        return (this.type & 0x80000000) != 0;
    }
    
    /**
     * Get hash or checksum (alg-encoded).
     * @return Hash. Null if not defined.
     */
    public String getHash() {
        return hash;
    }

    /**
     * Sets hash or checksum (alg-encoded).
     * @param hash Hash.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }
    
    /**
     * Get last modified time as ms since Jan. 1, 1970 GMT.
     * @return Last modified.
     */
    public long getLastModified() {
        return lastModified;
    }
    
    /**
     * Sets last modified time.
     * @param lastModified Last modified in ms since Jan. 1, 1970 GMT.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    
    /**
     * Get Unix mode (e.g., rwxr-xr-x = 755).
     * @return Unix mode. Null if not defined.
     */
    public Integer getUnixMode() {
        return unixMode;
    }
    
    /**
     * Sets Unix mode (e.g., rwxr-xr-x = 755).
     * @param unixMode Unix mode.
     */
    public void setUnixMode(Integer unixMode) {
        this.unixMode = unixMode;
    }
    
    /**
     * Get Unix user.
     * @return Unix user.
     */
    public String getUnixUser() {
        return unixUser;
    }

    /**
     * Sets unix user.
     * @param unixUser Unix user.
     */
    public void setUnixUser(String unixUser) {
        this.unixUser = unixUser;
    }

    /**
     * Get Unix group.
     * @return Unix group.
     */
    public String getUnixGroup() {
        return unixGroup;
    }
    
    /**
     * Sets unix group.
     * @param unixGroup Unix group.
     */
    public void setUnixGroup(String unixGroup) {
        this.unixGroup = unixGroup;
    }

    /**
     * Gets charset.
     * @return Charset. Null if not defined or binary.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Sets charset.
     * @param charset Charset.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    /**
     * Gets z/OS deploy type (e.g., "binary").
     * @return z/OS deploy type. Null if not defined.
     */
    public String getZosDeployType() {
        return zosDeployType;
    }

    /**
     * Sets z/OS deploy type (e.g., "binary").
     * @param zosDeployType z/OS deploy type.
     */
    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }

    /**
     * Gets z/OS deploy action (e.g., "add_replace").
     * @return z/OS deploy action. Null if not defined.
     */
    public String getZosDeployAction() {
        return zosDeployAction;
    }

    /**
     * Sets z/OS deploy action (e.g., "add_replace").
     * @param zosDeployAction z/OS deploy action.
     */
    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    /**
     * Gets z/OS container type (e.g., "library").
     * @return z/OS container type (e.g., "library"). Null if not defined.
     */
    public String getZosContainerType() {
        return zosContainerType;
    }

    /**
     * Sets z/OS container type (e.g., "library")
     * @param zosContainerType z/OS container type.
     */
    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
    }

    /**
     * Gets optional user attributes.
     * Always returns a new object upon each invocation; changes to this object
     * do not propagate to the meta data.
     * @return User attributes. Null if no user attribute defined.
     */
    public JSONObject getUserAttributes() {
        // Parsed anew on each call, so the caller gets its own object.
        String ua = getUserAttributes0();
        if (ua == null) {
            return null;
        }
        try {
            return new JSONObject(ua);
        }
        catch (JSONException e) {
            // The stored string is expected to be JSON written by setUserAttributes. Parse errors
            // become unchecked.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Sets user attributes.
     * The object's contents are converted to JSON format and copied into this
     * meta. Thus, changes to this object will not propagate to the meta.
     * @param userAttributes User attributes.
     */
    public void setUserAttributes(JSONObject userAttributes) {
        if (userAttributes == null) {
            setUserAttributes0(null);
            return;
        }
        
        // Stored as the compact JSON text, not as the object.
        setUserAttributes0(userAttributes.toString());
    }
    
    /**
     * Create a meta-only item.
     * The meta is a copy of this object.
     * @return Meta-only item.
     */
    public AggregateItemMeta getMeta() {
        // The meta carries type with flags and path, but no data file name, offset or length.
        AggregateItemMeta meta = new AggregateItemMeta(type, path);
        meta.setLastModified(lastModified);
        meta.setHash(hash);
        meta.setUnixMode(unixMode);
        meta.setUnixUser(unixUser);
        meta.setUnixGroup(unixGroup);
        meta.setCharset(charset);
        meta.setZosDeployType(zosDeployType);
        meta.setZosDeployAction(zosDeployAction);
        meta.setZosContainerType(zosContainerType);
        // The string is shared, but Java strings are immutable, so item and meta stay independent.
        meta.setUserAttributes0(userAttributes);
        return meta;
    }
    
    
    //*************************************************************************
    // Methods
    //*************************************************************************

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AggregateItem) {
            AggregateItem r = (AggregateItem) obj;
            // Metadata fields (hash, lastModified, attributes) are not compared. dataFileName must
            // be non-null here and in hashCode and compareTo.
            return (this.type == r.type)
                && this.path.equals(r.path)
                && this.dataFileName.equals(r.dataFileName)
                && this.offset == r.offset
                && this.length == r.length
                ;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int hash = 13;
        // Uses the same fields as equals, so equal items hash alike.
        hash = 31 * hash + type;
        hash = 31 * hash + path.hashCode();
        hash = 31 * hash + dataFileName.hashCode();
        // Folds the long into an int by XOR of its high and low halves.
        hash = 31 * hash + (int) (offset ^ (offset >>> 32));
        hash = 31 * hash + (int) (length ^ (length >>> 32));
        return hash;
    }
    
    @Override
    public String toString() {
        return String.format("FileItem{type=%s, path=%s, dataFileName=%s, offset=%d, length=%d}",
                Aggregate.typeToString(type), path, dataFileName, offset, length);
    }
    
    /**
     * Generates a detail information string for this file item.
     * @return Verbose item details.
     */
    public String toLongString() {
        String hash = "<undefined>";
        if (this.hash != null) {
            hash = this.hash;
        }
        String lastModified = "<undefined>";
        // A lastModified of 0 is shown as undefined.
        if (this.lastModified != 0) {
            lastModified = String.valueOf(this.lastModified);
        }
        String unixMode = "<undefined>";
        if (this.unixMode != null) {
            // Printed in octal, e.g. a mode of 493 prints as "0755".
            unixMode = String.format("%04o", this.unixMode);
        }
        String unixUser = "<undefined>";
        if (this.unixUser != null) {
            unixUser = this.unixUser;
        }
        String unixGroup = "<undefined>";
        if (this.unixGroup != null) {
            unixGroup = this.unixGroup;
        }
        String charset = "<undefined>";
        if (this.charset != null) {
            charset = this.charset;
        }
        String zosDeployType = "<undefined>";
        if (this.zosDeployType != null) {
            zosDeployType = this.zosDeployType;
        }
        String zosDeployAction = "<undefined>";
        if (this.zosDeployAction != null) {
            zosDeployAction = this.zosDeployAction;
        }
        String zosContainerType = "<undefined>";
        if (this.zosContainerType != null) {
            zosContainerType = this.zosContainerType;
        }
        String userAttributes = "<undefined>";
        if (this.userAttributes != null) {
            userAttributes = this.userAttributes;
        }
        
        return String.format("FileItem{%n"
                + "  type=%s%n"
                + "  path=%s%n"
                + "  dataFileName=%s%n"
                + "  offset=%d%n"
                + "  length=%d%n"
                + "  lastModified=%s%n"
                + "  hash=%s%n"
                + "  unixMode=%s%n"
                + "  unixUser=%s%n"
                + "  unixGroup=%s%n"
                + "  charset=%s%n"
                + "  zosDeployType=%s%n"
                + "  zosDeployAction=%s%n"
                + "  zosContainerType=%s%n"
                + "  userAttributes=%s%n"
                + "}",
                Aggregate.typeToString(type), path, dataFileName, offset, length,
                lastModified, hash, unixMode, unixUser, unixGroup, charset,
                zosDeployType, zosDeployAction, zosContainerType, userAttributes);
    }

    /**
     * Compare items for ordering.
     * 
     * Compares data filenames.
     * If equal, then the AggregateItem which references the segment with the
     * smallest offset will compare lower.
     * 
     * If the data file names are equal and their offsets are equal,
     * then this method returns 0 (equal).
     */
    @Override
    public int compareTo(AggregateItem o) {
        // compare data file names
        int cmp = dataFileName.compareTo(o.dataFileName);
        // Sorting by this groups items by data file, in offset order. Items with the same file and
        // offset compare 0 even if path or type differ, so a sorted set keeps only one of them.
        if (cmp < 0) {
            return -1;
        }
        else if (cmp > 0) {
            return 1;
        }
        
        // names are equal. compare offsets
        if (offset < o.offset) {
            return -1;
        }
        else if (offset > o.offset) {
            return 1;
        }
        
        // all equal
        return 0;
    }
    
    /**
     * Gets a file whose path is based on this item's path.
     * @param base Base directory.
     * @return File. Not null.
     */
    public File toFile(File base) {
        String rel = path;
        
        // strip leading slashes and convert to platform separators
        rel = rel.replaceFirst("^/+", "");
        rel = rel.replace('/', File.separatorChar);
        
        return new File(base, rel);
    }

    /**
     * Get data file name.
     * @return Data file name.
     */
    public String getDataFileName() {
        return dataFileName;
    }
    
    /**
     * Sets data file name.
     * @param dataFileName Data file name.
     */
    void setDataFileName(String dataFileName) {
        // This changes equals, hashCode and compareTo, so it must not be called while the item is
        // in a hash or sorted collection.
        this.dataFileName = dataFileName;
    }
    
    
    //*************************************************************************
    // Internal Methods
    //*************************************************************************
    
    /**
     * Internal.
     * Gets the user attributes string.
     * @return User attributes string in compact JSON.
     */
    String getUserAttributes0() {
        return userAttributes;
    }
    
    /**
     * Internal.
     * Sets the user attributes string.
     * @param userAttributes User attributes in compact JSON.
     */
    void setUserAttributes0(String userAttributes) {
        this.userAttributes = userAttributes;
    }
    
    /**
     * Internal.
     * Updates this item's meta fields from an AggregateItemMeta.
     * @param meta Meta.
     */
    void updateFromMeta(AggregateItemMeta meta) {
        // Every field is overwritten, including with null, so fields unset on meta are cleared
        // here.
        this.lastModified = meta.getLastModified();
        this.hash = meta.getHash();
        this.unixMode = meta.getUnixMode();
        this.unixUser = meta.getUnixUser();
        this.unixGroup = meta.getUnixGroup();
        this.charset= meta.getCharset();
        this.zosDeployType = meta.getZosDeployType();
        this.zosDeployAction = meta.getZosDeployAction();
        this.zosContainerType = meta.getZosContainerType();
        this.userAttributes = meta.getUserAttributes0();
    }
    
    /**
     * Java serialization.
     * Writes fields.
     * @throws IOException If the write fails.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default serialized form: field names and types are the stored format, so renaming or
        // retyping a field breaks reading existing data.
        out.defaultWriteObject();
    }
    
    /**
     * Java serialization.
     * Reads fields.
     * @throws IOException If the read fails.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Java serialization.
     * Transforms to new form.
     * @return Object to use instead of this.
     */
    private Object readResolve() throws ObjectStreamException {
        // already new?
        if (Aggregate.isPathValid(path)) {
            // A valid path means the item is already in current form and is kept as read.
            return this;
        }
        
        // convert user attributes
        String ua = null;
        try {
            if (this.userAttributes != null) {
                // Parsing and printing again yields compact JSON. A value that does not parse is
                // dropped and the item gets no attributes.
                ua = new JSONObject(this.userAttributes).toString();
            }
        }
        catch (JSONException e) {
            // ignore corrupt
        }
        
        // sanitize path
        String p = Aggregate.unsafeSanitize(this.path);
        
        // recreate with new fields
        AggregateItem r = new AggregateItem(type, p,
                dataFileName, offset, length);
        // Fields are copied directly, because the metadata constructor path would need an
        // AggregateItemMeta.
        r.lastModified = this.lastModified;
        r.hash = this.hash;
        r.unixMode = this.unixMode;
        r.unixUser = this.unixUser;
        r.unixGroup = this.unixGroup;
        r.charset = this.charset;
        r.zosDeployType = this.zosDeployType;
        r.zosDeployAction = this.zosDeployAction;
        r.zosContainerType = this.zosContainerType;
        // The converted string, not the one read from the stream.
        r.userAttributes = ua;
        return r;
    }
}
