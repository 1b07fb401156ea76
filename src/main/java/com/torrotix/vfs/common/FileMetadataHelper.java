package com.torrotix.vfs.common;

import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Applies the metadata of path entries to downloaded files: modification time,
 * permissions (or only the execute bits) and symlinks.
 */
public class FileMetadataHelper {

    private static final Logger log = Logger.getLogger(FileMetadataHelper.class);

    /**
     * Indexed by bit position in the mode: bit 0 (octal 01) is others execute and bit 8 (octal
     * 0400) is owner read. For example, mode 0755 gives owner read, write and execute, and group
     * and others read and execute.
     */
    private static final PosixFilePermission[] MODE_BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
    };

    private final boolean setPermissions;
    private final boolean setFileExecuteBitsOnly;

    /**
     * @param setPermissions Whether to set the entry permissions on files
     * @param setFileExecuteBitsOnly Whether to set only the owner execute bit of
     *      regular files whose entry permissions have it (when not setting all permissions)
     */
    public FileMetadataHelper(boolean setPermissions, boolean setFileExecuteBitsOnly) {
        this.setPermissions = setPermissions;
        this.setFileExecuteBitsOnly = setFileExecuteBitsOnly;
    }

    /**
     * Set the modification time of the file from the entry.
     * @param entry The entry
     * @param file The file of the entry
     */
    public void applyEntryMetadata(ClientPathEntry entry, File file) {
        // Symlinks are skipped because File.setLastModified follows the link and would change the
        // target's time instead.
        if (entry.getLastModified() != null && !Files.isSymbolicLink(file.toPath())) {
            if (!file.setLastModified(entry.getLastModified())) {
                log.warn("Unable to set the modification time of '" + file + "'");
            }
        }
    }

    /**
     * Set the permissions (or execute bits only) of the file from the entry, as
     * this helper is configured to.
     * @param entry The entry
     * @param file The file of the entry
     */
    public void applyEntryPermissions(ClientPathEntry entry, File file) {
        UnixPermissions permissions = entry.getPermissionView(UnixPermissions.class);
        if (permissions == null || Files.isSymbolicLink(file.toPath())
                || (!setPermissions && !setFileExecuteBitsOnly)) {
            return;
        }
        // The mode's digits are read as octal, so 755 becomes 0755, which is 493. A digit 8 or 9
        // throws NumberFormatException.
        int mode = Integer.parseInt(String.valueOf(permissions.getOctalMode()), 8);
        try {
            if (setPermissions) {
                Set<PosixFilePermission> posix = new HashSet<PosixFilePermission>();
                // Only the low nine bits are read, so setuid, setgid and sticky bits (07000) are
                // never applied.
                for (int bit = 0; bit < MODE_BITS.length; bit++) {
                    if ((mode & (1 << bit)) != 0) {
                        posix.add(MODE_BITS[bit]);
                    }
                }
                // This replaces the whole set, so any bit that is absent from the mode is cleared
                // on the file.
                Files.setPosixFilePermissions(file.toPath(), posix);
            }
            else if (file.isFile() && (mode & 0100) != 0) {
                file.setExecutable(true, true);
            }
        }
        catch (UnsupportedOperationException e) {
            log.debug("File system of '" + file + "' has no POSIX permissions");
        }
        catch (IOException e) {
            log.warn("Unable to set the permissions of '" + file + "': " + e);
        }
    }

    /**
     * Create a symbolic link, replacing a file at its place.
     * @param link The link to create
     * @param linkPath The path the link points to
     * @throws IOException if the link cannot be created
     */
    public void createSymlink(File link, String linkPath) throws IOException {
        Path path = link.toPath();
        // createSymbolicLink fails if anything already exists at the path. A symlink at the path
        // is itself deleted, not its target. A non-empty directory makes this throw.
        Files.deleteIfExists(path);
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // The target is used exactly as given; a relative target resolves against the link's own
        // directory.
        Files.createSymbolicLink(path, Paths.get(linkPath));
    }
}
