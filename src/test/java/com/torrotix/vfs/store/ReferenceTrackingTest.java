/*
 * Tests the tracker that records, for each stored content hash, the change sets (repository id
 * plus change set hash) that refer to it, and checks that the stored file is deleted once its last
 * reference is removed. The second test deletes the references folder, with a label and a lock
 * present. It then checks that ReferenceRebuilder writes the references again from the
 * repositories and deletes stored files that nothing refers to, while the repository still reads
 * back in full.
 */
package com.torrotix.vfs.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.util.IO;
import com.torrotix.vfs.ChangeSetRef;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.VfsFixture;
import com.torrotix.vfs.common.Hash;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReferenceTrackingTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void storedFileGoesWhenNoChangeSetRefersToIt() throws Exception {
        VfsFixture vfs = new VfsFixture(temp.getRoot());
        Repository repo = vfs.factory.createRepository();
        // "shared" is in both commits and "only first" only in the first, so the shared hash
        // starts with two references.
        Hash first = vfs.commit(repo, "alice", "a.txt", "shared", "b.txt", "only first");
        Hash second = vfs.commit(repo, "alice", "a.txt", "shared");
        Hash shared = VfsFixture.hashOf("shared");

        ChangeSetRef[] refs = vfs.tracker.get(shared);
        assertEquals(2, refs.length);
        assertEquals(repo.getId(), refs[0].getRepositoryId());
        assertTrue(vfs.tracker.validate(shared));

        assertTrue(vfs.tracker.remove(shared, new ChangeSetRef(repo.getId(), first)));
        // Removing a reference a second time returns false.
        assertFalse("a reference is removed once", vfs.tracker.remove(shared, new ChangeSetRef(repo.getId(), first)));
        // A pause leaves time for any deletion; the file must still exist because the second
        // change set still refers to it.
        Thread.sleep(200);
        assertTrue(vfs.fileStore.getFile(shared).exists());

        vfs.tracker.remove(shared, new ChangeSetRef(repo.getId(), second));
        // The test waits for the file to go rather than checking straight after the call.
        VfsFixture.awaitFile(vfs.fileStore.getFile(shared), false);
        assertFalse(vfs.fileStore.getFile(shared).exists());
        assertEquals(0, vfs.tracker.get(shared).length);
        // Content that only the first change set holds keeps its file, since its reference was
        // never removed.
        assertTrue(vfs.fileStore.getFile(VfsFixture.hashOf("only first")).exists());
    }

    @Test
    public void rebuilderRewritesReferencesAndCleansOrphanedFiles() throws Exception {
        VfsFixture vfs = new VfsFixture(temp.getRoot());
        Repository repo = vfs.factory.createRepository();
        vfs.commit(repo, "alice", "a.txt", "one", "b.txt", "two");
        Hash latest = vfs.commit(repo, "alice", "a.txt", "one");
        repo.labelChangeSet("v1", latest, "alice", null);
        repo.acquireLock("alice", new String[] {"a.txt"}, false);
        Hash orphan = VfsFixture.hashOf("orphan");
        // A file written straight into the store, with no change set referring to it.
        IO.writeTextFile(vfs.fileStore.getFile(orphan), "orphan", IO.utf8());
        // With the references folder gone, the rebuilder has only the repositories and the store
        // to work from.
        IO.delete(new File(vfs.base, "references"));

        new ReferenceRebuilder(vfs.base).run();

        // A new tracker over the rebuilt folder reads back what the rebuilder wrote.
        HashReferenceTracker rebuilt = new HashReferenceTracker(new File(vfs.base, "references"));
        Hash one = VfsFixture.hashOf("one");
        assertEquals("the three change sets refer to a.txt", 3, rebuilt.get(one).length);
        assertTrue(rebuilt.validate(one));
        assertEquals(1, rebuilt.get(VfsFixture.hashOf("two")).length);
        // The orphan is deleted, while "two", still held by the first change set, stays.
        assertFalse(vfs.fileStore.getFile(orphan).exists());
        assertTrue(vfs.fileStore.getFile(VfsFixture.hashOf("two")).exists());

        // every file the repository needs is still there
        Repository again = new RepositoryFactory(new File(vfs.base, "repositories"),
                vfs.fileStore, null, rebuilt).getRepository(repo.getId());
        assertEquals(latest, again.getChangeSetByLabel("v1").getHash());
        assertTrue(again.getChangeSetByHash(latest).hasEntry("a.txt"));
    }
}
