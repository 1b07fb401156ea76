// Stand-in for the maker's helper com.torrotix.commons.fileutils.filelister.TypedFile (not served
// by any registry), written from its callers.
package com.torrotix.commons.fileutils.filelister;

import java.util.Collections;
import java.util.Set;

/**
 * A file found by a {@link FileLister}.
 */
public class TypedFile {

    private final String path;
    private final FileType type;
    private final String linkPath;
    private final Set<Object> permissionViews;

    public TypedFile(String path, FileType type, String linkPath, Set<Object> permissionViews) {
        this.path = path;
        this.type = type;
        this.linkPath = linkPath;
        this.permissionViews = Collections.unmodifiableSet(permissionViews);
    }

    /**
     * @return the path relative to the listed directory, separated by '/'.
     */
    public String path() {
        return path;
    }

    /**
     * @return the kind of file.
     */
    public FileType type() {
        return type;
    }

    /**
     * @return the target of a symbolic link as stored in the link, <code>null</code> for other files.
     */
    public String linkPath() {
        return linkPath;
    }

    /**
     * @return the permission views of the file (empty when permissions are not listed).
     */
    public Set<Object> permissionViews() {
        return permissionViews;
    }

    @Override
    public String toString() {
        return type + " " + path;
    }
}
