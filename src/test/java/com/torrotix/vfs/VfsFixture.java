package com.torrotix.vfs;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.search.SearchService;
import com.torrotix.vfs.store.CopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.DirectoryBasedFileStorageAlgorithm;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.FileStoreTransaction;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.util.FileDeletionReferenceListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.lucene.store.FSDirectory;

/**
 * A VFS in a folder, joined as the server's InitServlet joins it, with the layout of
 * VFSHelper (files, repositories, references, index).
 */
public class VfsFixture {

    public final File base;
    public final FileStore fileStore;
    public final IndexService indexService;
    public final HashReferenceTracker tracker;
    public final RepositoryFactory factory;
    public final SearchService searchService;

    public VfsFixture(File base) throws Exception {
        this.base = base;
        // Content files, repositories, reference records and the Lucene index each get their own
        // folder under base.
        fileStore = new FileStore(new DirectoryBasedFileStorageAlgorithm(), new File(base, "files"),
                new CopyingStagingDirectoryFactory());
        indexService = new IndexService(FSDirectory.open(new File(base, "index")));
        tracker = new HashReferenceTracker(new File(base, "references"));
        // Content files are deleted once nothing refers to them, asynchronously, which the
        // deletion tests wait for.
        tracker.addReferenceListener(new FileDeletionReferenceListener(fileStore));
        factory = new RepositoryFactory(new File(base, "repositories"), fileStore, indexService, tracker);
        searchService = new SearchService(factory, indexService);
    }

    /**
     * Writes the files (path, content, path, content ...) to a work folder, stages them with
     * their hashes in a file store transaction and commits them as the whole content of a new
     * change set, as a client's upload and the commit of its stage do. All files get the same
     * modification time, so that only a change of content makes a new version.
     */
    public static Hash commit(Repository repository, FileStore fileStore, String user, String... pathsAndContents)
    throws Exception {
        // A work folder outside base that is deleted again once its files are staged.
        File work = Files.createTempDirectory("vfs-work").toFile();
        // Arguments come in pairs, and an odd count fails on the missing content.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            File file = new File(work, pathsAndContents[i]);
            IO.writeTextFile(file, pathsAndContents[i + 1], StandardCharsets.UTF_8);
            // A fixed time, so equal content gives an equal entry across commits.
            file.setLastModified(1300000000000L);
        }
        // No directory entries and no permissions, only files hashed with SHA-256.
        ClientPathEntry[] clientEntries = ClientPathEntry.createPathEntriesFromFileSystem(work, null, null,
                FileListerBuilder.Directories.NONE, FileListerBuilder.Permissions.NONE,
                FileListerBuilder.Symlinks.AS_LINK, "SHA-256");
        FileStoreTransaction txn = fileStore.beginTransaction();
        for (ClientPathEntry entry : clientEntries) {
            // Staged by path and content hash; the copying staging directory allows the work
            // folder to be deleted before the commit.
            txn.getStagingDirectory().stageFile(entry.getPath(), entry.getContentHash(),
                    new File(work, entry.getPath()));
        }
        IO.delete(work);
        PathEntry[] entries = PathEntry.fromSharedPathEntries(clientEntries);
        return repository.commitChangeSet(user, "commit by " + user, entries, txn);
    }

    public Hash commit(Repository repository, String user, String... pathsAndContents) throws Exception {
        return commit(repository, fileStore, user, pathsAndContents);
    }

    /**
     * The same algorithm the committed entries are hashed with, so these hashes compare equal to
     * theirs.
     */
    public static Hash hashOf(String content) throws Exception {
        return Hash.hashForStringContent(content, "SHA-256");
    }

    /** Waits for the reference listeners, which run on their own thread. */
    public static void awaitFile(File file, boolean exists) throws InterruptedException {
        // At most 100 waits of 50 ms, about 5 s; on timeout it returns quietly and leaves the
        // failure to the caller's assertion.
        for (int i = 0; i < 100 && file.exists() != exists; i++) {
            Thread.sleep(50);
        }
    }
}
