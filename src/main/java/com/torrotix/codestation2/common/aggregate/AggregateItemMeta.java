package com.torrotix.codestation2.common.aggregate;

import java.io.Serializable;

/**
 * Aggregate item metadata: an item without its place in a data file.
 * This is what an aggregate stream carries in its meta sections, and what
 * {@link AggregateWriter} takes to write an item with given metadata.
 * 
 * @see AggregateItem#getMeta()
 */
public class AggregateItemMeta implements Serializable {
    /** Serialization marker. */
    private static final long serialVersionUID = 1L;


    //*************************************************************************
    // Fields
    //*************************************************************************

    /** Type, including flags. */
    private final int type;
    /** Path (absolute). */
    private final String path;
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
    /** User attributes in compact JSON. */
    private String userAttributes;


    //*************************************************************************
    // Constructor
    //*************************************************************************

    /**
     * Create new item metadata.
     * @param typeWithFlags Type, optionally with the meta-only flag (high bit).
     * @param path Path (absolute).
     */
    public AggregateItemMeta(int typeWithFlags, String path) {
        // The path is not checked here. AggregateItem asserts isPathValid on it when an item is
        // built from this meta. Set the high bit of the type, e.g. 0x80000000 | type, to mark the
        // item meta-only.
        this.type = typeWithFlags;
        this.path = path;
    }


    //*************************************************************************
    // Accessors
    //*************************************************************************

    /**
     * Get type.
     * @return Type, including flags.
     */
    public int getTypeWithFlags() {
        // No flag-free getter exists here. AggregateItem.getType masks the high bit off.
        return type;
    }

    /**
     * Get path.
     * @return Path.
     */
    public String getPath() {
        return path;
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
        // AggregateItem.toLongString shows a value of 0 as undefined.
        this.lastModified = lastModified;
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
     * Get Unix mode (e.g., rwxr-xr-x = 755).
     * @return Unix mode. Null if not defined.
     */
    public Integer getUnixMode() {
        return unixMode;
    }

    /**
     * Sets Unix mode.
     * @param unixMode Unix mode.
     */
    public void setUnixMode(Integer unixMode) {
        // The value's octal digits are the permission bits, e.g. 493 for 0755, as toLongString
        // prints it.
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
     * Sets Unix user.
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
     * Sets Unix group.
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
     * Gets z/OS deploy type.
     * @return z/OS deploy type. Null if not defined.
     */
    public String getZosDeployType() {
        return zosDeployType;
    }

    /**
     * Sets z/OS deploy type.
     * @param zosDeployType z/OS deploy type.
     */
    public void setZosDeployType(String zosDeployType) {
        this.zosDeployType = zosDeployType;
    }

    /**
     * Gets z/OS deploy action.
     * @return z/OS deploy action. Null if not defined.
     */
    public String getZosDeployAction() {
        return zosDeployAction;
    }

    /**
     * Sets z/OS deploy action.
     * @param zosDeployAction z/OS deploy action.
     */
    public void setZosDeployAction(String zosDeployAction) {
        this.zosDeployAction = zosDeployAction;
    }

    /**
     * Gets z/OS container type.
     * @return z/OS container type. Null if not defined.
     */
    public String getZosContainerType() {
        return zosContainerType;
    }

    /**
     * Sets z/OS container type.
     * @param zosContainerType z/OS container type.
     */
    public void setZosContainerType(String zosContainerType) {
        this.zosContainerType = zosContainerType;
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
        // The raw string is returned without parsing. AggregateItem copies it as is.
        return userAttributes;
    }

    /**
     * Internal.
     * Sets the user attributes string.
     * @param userAttributes User attributes in compact JSON.
     */
    void setUserAttributes0(String userAttributes) {
        // The string is not checked for JSON here. If it is not JSON,
        // AggregateItem.getUserAttributes throws a RuntimeException.
        this.userAttributes = userAttributes;
    }
}
