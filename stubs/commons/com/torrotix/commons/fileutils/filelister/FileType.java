// Stand-in for the maker's helper com.torrotix.commons.fileutils.filelister.FileType (not served
// by any registry), written from its callers.
package com.torrotix.commons.fileutils.filelister;

/**
 * The kind of a listed file.
 */
public enum FileType {
    REGULAR, DIRECTORY, SYMLINK
}
