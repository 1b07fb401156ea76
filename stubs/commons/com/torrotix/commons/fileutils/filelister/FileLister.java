// Stand-in for the maker's helper com.torrotix.commons.fileutils.filelister.FileLister (not served
// by any registry), written from its callers; pattern matching is handed on to Ant's SelectorUtils,
// walking, links and permissions to java.nio.file.
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.UnixPermissions;

import org.apache.tools.ant.types.selectors.SelectorUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the files under a directory, made by {@link FileListerBuilder}.
 */
public class FileLister {

    private final File base;
    private final List<String> includes;
    private final List<String> excludes;
    private final FileListerBuilder.Directories directories;
    private final FileListerBuilder.Permissions permissions;
    private final FileListerBuilder.Symlinks symlinks;

    FileLister(File base, List<String> includes, List<String> excludes,
            FileListerBuilder.Directories directories, FileListerBuilder.Permissions permissions,
            FileListerBuilder.Symlinks symlinks) {
        this.base = base;
        this.includes = normalize(includes);
        this.excludes = normalize(excludes);
        this.directories = directories;
        this.permissions = permissions;
        this.symlinks = symlinks;
    }

    /**
     * @return the selected files under the directory (not the directory itself), sorted by path;
     * empty if the directory does not exist.
     */
    public List<TypedFile> list() throws IOException {
        final List<TypedFile> result = new ArrayList<TypedFile>();
        final Path root = base.toPath();
        if (!Files.isDirectory(root)) {
            return result;
        }
        Set<FileVisitOption> options = symlinks == FileListerBuilder.Symlinks.FOLLOW
                ? EnumSet.of(FileVisitOption.FOLLOW_LINKS) : EnumSet.noneOf(FileVisitOption.class);
        Files.walkFileTree(root, options, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!dir.equals(root) && directories == FileListerBuilder.Directories.INCLUDE_ALL) {
                    add(result, root, dir, FileType.DIRECTORY);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                add(result, root, file, attrs.isSymbolicLink() ? FileType.SYMLINK : FileType.REGULAR);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
                // a dangling link while following links is listed as the link
                if (!Files.isSymbolicLink(file)) {
                    throw e;
                }
                add(result, root, file, FileType.SYMLINK);
                return FileVisitResult.CONTINUE;
            }
        });
        Collections.sort(result, new Comparator<TypedFile>() {
            public int compare(TypedFile a, TypedFile b) {
                return a.path().compareTo(b.path());
            }
        });
        return result;
    }

    /**
     * @return the permission views of the file as configured (empty for
     * {@link FileListerBuilder.Permissions#NONE} or a file system without POSIX permissions).
     */
    public Set<Object> getPermissions(File file) throws IOException {
        Set<Object> views = new HashSet<Object>();
        if (permissions == FileListerBuilder.Permissions.UNIX) {
            PosixFileAttributeView view = Files.getFileAttributeView(file.toPath(),
                    PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (view != null) {
                PosixFileAttributes attrs = view.readAttributes();
                views.add(new UnixPermissions(toMode(attrs.permissions()), attrs.owner().getName(),
                        attrs.group().getName()));
            }
        }
        return views;
    }

    private void add(List<TypedFile> result, Path root, Path file, FileType type) throws IOException {
        String path = root.relativize(file).toString().replace(File.separatorChar, '/');
        if (!isSelected(path)) {
            return;
        }
        String linkPath = type == FileType.SYMLINK ? Files.readSymbolicLink(file).toString() : null;
        result.add(new TypedFile(path, type, linkPath, getPermissions(file.toFile())));
    }

    private boolean isSelected(String path) {
        return (includes.isEmpty() || matchesAny(includes, path)) && !matchesAny(excludes, path);
    }

    private static boolean matchesAny(List<String> patterns, String path) {
        String nativePath = path.replace('/', File.separatorChar);
        for (String pattern : patterns) {
            if (SelectorUtils.matchPath(pattern, nativePath)) {
                return true;
            }
        }
        return false;
    }

    /** Patterns as Ant reads them: native separators, and a trailing '/' means everything below. */
    private static List<String> normalize(List<String> patterns) {
        List<String> result = new ArrayList<String>();
        for (String pattern : patterns) {
            String p = pattern.trim().replace('\\', '/');
            if (p.endsWith("/")) {
                p += "**";
            }
            result.add(p.replace('/', File.separatorChar));
        }
        return result;
    }

    private static int toMode(Set<PosixFilePermission> perms) {
        int mode = 0;
        for (PosixFilePermission perm : perms) {
            // OWNER_READ is the first constant and stands for the highest bit (0400)
            mode |= 0400 >> perm.ordinal();
        }
        return mode;
    }
}
