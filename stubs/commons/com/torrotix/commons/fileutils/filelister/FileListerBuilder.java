// Stand-in for the maker's helper com.torrotix.commons.fileutils.filelister.FileListerBuilder (not
// served by any registry), written from its callers.
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a {@link FileLister} of the files under a directory.
 */
public class FileListerBuilder {

    /** Which directories are listed. */
    public enum Directories {
        /** every directory that the include and exclude patterns select */
        INCLUDE_ALL,
        /** no directories, only the files in them */
        NONE
    }

    /** Which permissions are read for each listed file. */
    public enum Permissions {
        /** none */
        NONE,
        /** POSIX mode, owner and group, as {@link com.torrotix.commons.util.unix.UnixPermissions} */
        UNIX
    }

    /** How symbolic links are listed. */
    public enum Symlinks {
        /** as a link with its target path, not followed */
        AS_LINK,
        /** as the file or directory it points to */
        FOLLOW
    }

    private final File base;
    private final List<String> includes = new ArrayList<String>();
    private final List<String> excludes = new ArrayList<String>();
    private Directories directories = Directories.INCLUDE_ALL;
    private Permissions permissions = Permissions.NONE;
    private Symlinks symlinks = Symlinks.AS_LINK;

    /**
     * @param base the directory to list.
     */
    public FileListerBuilder(File base) {
        this.base = base;
    }

    /**
     * Add Ant-style patterns (e.g. <code>**&#47;*.jar</code>) of the paths to list; with none, all are listed.
     */
    public FileListerBuilder include(String... patterns) {
        includes.addAll(Arrays.asList(patterns));
        return this;
    }

    /**
     * Add Ant-style patterns of the paths not to list.
     */
    public FileListerBuilder exclude(String... patterns) {
        excludes.addAll(Arrays.asList(patterns));
        return this;
    }

    public FileListerBuilder permissions(Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    public FileListerBuilder directories(Directories directories) {
        this.directories = directories;
        return this;
    }

    public FileLister build() {
        return new FileLister(base, includes, excludes, directories, permissions, symlinks);
    }
}
