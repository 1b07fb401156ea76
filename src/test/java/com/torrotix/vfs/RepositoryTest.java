/*
 * Exercises Repository on a fresh folder per test through VfsFixture, which joins a file store,
 * index, reference tracker and RepositoryFactory in subfolders of the temporary root. The tests
 * cover commits, lookups by hash, latest and label, path locks, diffs, deletion of file references
 * and change sets, clustered deletion and entry charsets. Each commit returns the change set's
 * Hash, and later steps look things up by it. Several tests build a second RepositoryFactory over
 * the same repositories folder to check what the first one wrote to disk.
 */
package com.torrotix.vfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.locking.LockConflictException;
import com.torrotix.vfs.locking.RepositoryLock;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryTest {

    /**
     * JUnit creates a new root before each test and removes it afterwards, so repositories, files,
     * references and the index never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private VfsFixture vfs;
    private Repository repo;

    @Before
    public void setUp() throws Exception {
        // The fixture puts files, index, references and repositories under the temporary root;
        // createRepository then gives each test a new, empty repository.
        vfs = new VfsFixture(temp.getRoot());
        repo = vfs.factory.createRepository();
    }

    @Test
    public void commitsStagedFilesAndReadsThemBackByHashLatestAndLabel() throws Exception {
        // Arguments after the user come in pairs of path and content, so this change set holds two
        // files.
        Hash first = vfs.commit(repo, "alice", "docs/readme.txt", "hello", "bin/tool", "#!/bin/sh");
        // The fixture commits its files as the whole content of the change set, so this one holds
        // only docs/readme.txt.
        Hash second = vfs.commit(repo, "alice", "docs/readme.txt", "hello again");
        // Labels the first change set rather than the latest, with a user and a comment.
        repo.labelChangeSet("release-1", first, "alice", "first release");

        ChangeSet byHash = repo.getChangeSetByHash(first);
        assertEquals("alice", byHash.getCreator());
        // getHash(path) gives the content hash, and hashOf uses SHA-256, the same algorithm the
        // fixture lists files with, so the two match.
        assertEquals(VfsFixture.hashOf("hello"), byHash.getHash("docs/readme.txt"));
        // The file store keeps content under its content hash, so the file for that hash reads
        // back the committed text.
        assertEquals("hello", IO.readTextFile(vfs.fileStore.getFile(VfsFixture.hashOf("hello"))));
        assertEquals(first, repo.getChangeSetByLabel("release-1").getHash());
        assertArrayEquals(new String[] {"release-1"}, repo.getLabels());
        // the label is recorded by a change set of its own on top of the second
        assertEquals(second, repo.getLatestChangeSet().getParentHash());
        // Closed before a second factory opens the same id, so the checks below go by what the
        // first factory left in the repositories folder.
        repo.close();

        // a new factory over the same folders reads the repository back from its files
        RepositoryFactory reopened = new RepositoryFactory(new File(vfs.base, "repositories"),
                vfs.fileStore, vfs.indexService, vfs.tracker);
        Repository again = reopened.getRepository(repo.getId());
        assertEquals(repo.getLatestHash(), again.getLatestHash());
        assertEquals(VfsFixture.hashOf("hello again"),
                again.getLatestChangeSet().getHash("docs/readme.txt"));
        // The fixture gives every file the same modification time, so only the content change
        // ("hello" to "hello again") raises the version, from 1 to 2.
        assertEquals(2, again.getLatestChangeSet().getEntry("docs/readme.txt").getVersion());
        assertEquals(first, again.getChangeSetByLabel("release-1").getHash());
        // An unknown label gives null rather than an exception.
        assertNull(again.getChangeSetByLabel("unknown"));
        assertEquals(repo.getId().toString(), again.toClientObject().getRepositoryId());
    }

    @Test
    public void pathLocksConflictWithOtherUsersLocksAndCommits() throws Exception {
        vfs.commit(repo, "alice", "docs/a.txt", "a");
        // The path "" is the root, and true asks for a cascading lock, which covers every path
        // below it.
        RepositoryLock root = repo.acquireLock("alice", new String[] {""}, true);
        try {
            // A commit by a user other than the lock owner touching a locked path fails with
            // LockConflictException.
            vfs.commit(repo, "bob", "docs/a.txt", "changed by bob");
            fail("a cascading lock on the root covers every path");
        }
        catch (LockConflictException expected) {
        }
        // releaseLock reports true for a lock that was held.
        assertTrue(repo.releaseLock(root));
        RepositoryLock lock = repo.acquireLock("alice", new String[] {"docs"}, true);
        assertSame(lock, repo.getLock(lock.getId()));
        assertEquals(1, repo.getLocks().length);

        try {
            // Here false asks for a non-cascading lock, and even that conflicts when another
            // user's cascading lock covers the path.
            repo.acquireLock("bob", new String[] {"docs/a.txt"}, false);
            fail("a path below a cascading lock of another user is locked");
        }
        catch (LockConflictException expected) {
        }
        try {
            repo.acquireLock("bob", new String[] {""}, true);
            fail("a cascading lock on the root conflicts with a lock anywhere");
        }
        catch (LockConflictException expected) {
        }
        // "docs2/a.txt" starts with the text "docs" but is not below the path "docs", so no
        // conflict arises; the lock is released at once.
        assertTrue(repo.releaseLock(repo.acquireLock("bob", new String[] {"docs2/a.txt"}, false)));
        try {
            vfs.commit(repo, "bob", "docs/a.txt", "changed by bob");
            fail("bob can't commit a change to a path locked by alice");
        }
        catch (LockConflictException expected) {
        }
        // the owner of the lock commits, another user locks elsewhere
        vfs.commit(repo, "alice", "docs/a.txt", "changed by alice");
        // Kept to test the reverse case: a new cascading lock above an existing lock.
        RepositoryLock bobs = repo.acquireLock("bob", new String[] {"src/x"}, false);
        try {
            // A cascading lock on "src" would cover "src/x", which another user holds, so it is
            // refused.
            repo.acquireLock("carol", new String[] {"src"}, true);
            fail("a cascading lock conflicts with a lock below its path");
        }
        catch (LockConflictException expected) {
        }
        // "sr" is only a text prefix of "src/x", not a parent path, so the cascading lock is
        // granted.
        assertTrue(repo.releaseLock(repo.acquireLock("carol", new String[] {"sr"}, true)));
        // A non-cascading lock on "src" covers only that path, so it coexists with the other
        // user's lock on "src/x".
        repo.acquireLock("carol", new String[] {"src"}, false);
        // Under a non-cascading "src" lock, "src/x/y" is free, and the same user already holding
        // "src/x" does not block it.
        repo.acquireLock("bob", new String[] {"src/x/y"}, false);
        assertTrue(repo.releaseLock(bobs));

        assertTrue(repo.releaseLock(lock));
        assertNull(repo.getLock(lock.getId()));
        // opened again, the repository reads back only the locks that were not released
        Repository again = new RepositoryFactory(new File(vfs.base, "repositories"),
                vfs.fileStore, null, vfs.tracker).getRepository(repo.getId());
        // The two left are the non-cascading locks on "src" and "src/x/y"; the released ones are
        // not read back.
        assertEquals(2, again.getLocks().length);
        assertNull(again.getLock(lock.getId()));
        // With the cascading "docs" lock released, another user can lock a path under it.
        repo.acquireLock("bob", new String[] {"docs/a.txt"}, false);
    }

    @Test
    public void commitsAndLabelsNeedAUserAndAKnownChangeSet() throws Exception {
        Hash hash = vfs.commit(repo, "alice", "a.txt", "a");
        try {
            // An empty user name is rejected with IllegalArgumentException before anything is
            // stored.
            vfs.commit(repo, "", "a.txt", "b");
            fail("a change set needs a user");
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            // The hash of a text that was never committed as a change set names no stored change
            // set.
            repo.labelChangeSet("v1", VfsFixture.hashOf("no such change set"), "alice", null);
            fail("only a stored change set can be labelled");
        }
        catch (IllegalArgumentException expected) {
        }
        // With a null label name, the change set's hash string works as its label, as the next
        // assertion shows.
        repo.labelChangeSet(null, hash, "alice", null);
        assertEquals(hash, repo.getChangeSetByLabel(hash.toString()).getHash());
    }

    @Test
    public void diffsTwoChangeSets() throws Exception {
        // The base has a, b and same; the next change set changes a, drops b, adds c and keeps
        // same as it was, so same.txt shows up in no list.
        Hash base = vfs.commit(repo, "alice", "a.txt", "a", "b.txt", "b", "same.txt", "s");
        Hash next = vfs.commit(repo, "alice", "a.txt", "a2", "c.txt", "c", "same.txt", "s");

        ChangeSetDiff diff = ChangeSetDiff.diff(repo.getChangeSetByHash(base), repo.getChangeSetByHash(next));

        assertArrayEquals(new String[] {"c.txt"}, diff.getAddedPaths());
        assertArrayEquals(new String[] {"a.txt"}, diff.getModifiedPaths());
        assertArrayEquals(new String[] {"b.txt"}, diff.getDeletedPaths());
        // The original entry comes from the base and the modified entry from the next change set.
        assertEquals(VfsFixture.hashOf("a"), diff.getOriginalPathEntry("a.txt").getContentHash());
        assertEquals(VfsFixture.hashOf("a2"), diff.getModifiedPathEntry("a.txt").getContentHash());
        assertEquals(VfsFixture.hashOf("b"), diff.getDeletedPathEntry("b.txt").getContentHash());
        // against no base, everything is added
        assertEquals(3, ChangeSetDiff.diff(null, repo.getChangeSetByHash(next)).getAddedPaths().length);
    }

    @Test
    public void deletesReferencesOfOneChangeSetThenAllChangeSets() throws Exception {
        // Both change sets hold keep.txt with the same content, so that content stays referenced
        // after the first change set's references go.
        Hash first = vfs.commit(repo, "alice", "keep.txt", "kept", "old.txt", "only in first");
        Hash second = vfs.commit(repo, "alice", "keep.txt", "kept");
        File onlyInFirst = vfs.fileStore.getFile(VfsFixture.hashOf("only in first"));
        File kept = vfs.fileStore.getFile(VfsFixture.hashOf("kept"));
        // Change sets themselves are kept in the file store under their hash, which the deletion
        // check below relies on.
        File secondFile = vfs.fileStore.getFile(second);

        // The tracker's deletion listener removes content no longer referenced by any change set,
        // on its own thread.
        repo.deleteChangeSetFileReferences(first);
        // awaitFile polls at most 100 times, 50 ms apart, and returns quietly on timeout, so the
        // next assertion does the real check.
        VfsFixture.awaitFile(onlyInFirst, false);
        assertFalse("no change set refers to it any more", onlyInFirst.exists());
        assertTrue("the second change set still refers to it", kept.exists());

        // Drops the remaining references, so the content shared with the second change set goes
        // too.
        repo.deleteAllChangeSets();
        VfsFixture.awaitFile(kept, false);
        assertFalse(kept.exists());
        assertFalse("change set files are deleted", secondFile.exists());
        assertNull(repo.getLatestChangeSet());
        // The repository's .tip file in the repositories folder is removed as well.
        assertFalse(new File(vfs.base, "repositories/" + repo.getId() + ".tip").exists());
    }

    @Test
    public void deletesARepositoryThatIsNotOpen() throws Exception {
        // The new factory deletes by id a repository that only the first factory has opened.
        vfs.commit(repo, "alice", "a.txt", "a");
        // a new factory over the same folders has not opened it
        new RepositoryFactory(new File(vfs.base, "repositories"), vfs.fileStore, null, vfs.tracker)
                .deleteRepository(repo.getId());
        assertFalse(new File(vfs.base, "repositories/" + repo.getId() + ".tip").exists());
    }

    @Test(timeout = 10000)
    public void deletionWaitsForTheClusterLockWithoutHoldingTheRepository() throws Exception {
        // The lambda given to the factory takes this lock and returns its unlock as the release,
        // so the test decides when the cluster lock can be had.
        final ReentrantLock cluster = new ReentrantLock();
        final Repository clustered = RepositoryFactory.createRepositoryFactoryWithClustering(
                new File(vfs.base, "repositories"), vfs.fileStore, null, vfs.tracker,
                (id, acquirer) -> {
                    cluster.lock();
                    return cluster::unlock;
                }).createRepository();
        // The test thread takes the cluster lock first, so the deleting thread must wait for it.
        cluster.lock();
        Thread deleting = new Thread(() -> {
            try {
                clustered.deleteAllChangeSets();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if the deletion hangs past the timeout.
        deleting.setDaemon(true);
        deleting.start();
        // Polls until the deleting thread is queued on the cluster lock, so it is blocked waiting
        // when the commit runs.
        while (!cluster.hasQueuedThread(deleting)) {
            Thread.sleep(10);
        }
        // a commit holding the cluster lock, as another node's would, gets the repository
        vfs.commit(clustered, "bob", "a.txt", "a");
        // The test thread's remaining hold ends, so the deletion can run, after the commit.
        cluster.unlock();
        deleting.join();
        // Null proves the deletion ran after the commit and removed it as well.
        assertNull(clustered.getLatestChangeSet());
    }

    @Test
    public void entryCharsetIsKeptThroughCommitAndClientForm() throws Exception {
        Charset latin1 = Charset.forName("ISO-8859-1");
        // Arguments are path, hash, length 1 and two nulls; the charset is set on the client form
        // only.
        ClientPathEntry client = PathEntry.createFile("t.txt", VfsFixture.hashOf("t"), 1, null, null)
                .toClientObject();
        client.setCharset(latin1);
        // Converting the client form back keeps the charset on the PathEntry.
        PathEntry entry = PathEntry.fromSharedPathEntry(client);
        assertEquals(latin1, entry.getCharset());

        // Commits with a null comment and a null transaction, so only the entry's metadata is
        // stored.
        repo.commitChangeSet("alice", null, new PathEntry[] {entry}, null);
        RepositoryFactory reopened = new RepositoryFactory(new File(vfs.base, "repositories"),
                vfs.fileStore, null, vfs.tracker);
        // Read through a new factory, so the charset must come back from the stored change set.
        PathEntry stored = reopened.getRepository(repo.getId()).getLatestChangeSet().getEntry("t.txt");
        assertEquals(latin1, stored.getCharset());
        assertEquals(latin1, stored.toClientObject().getCharset());
    }
}
