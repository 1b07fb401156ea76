/*
 * Checks the singleton registry of named stores: registering a base folder under a name makes its
 * repository factory and file store available by that name. A search service is also available
 * when the last registration argument is true. A RepositoryLocking set on the helper is used by
 * stores registered after it, and the test's locking logs each acquire and release in order.
 */
package com.torrotix.vfs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.vfs.Repository;
import com.torrotix.vfs.VfsFixture;
import com.torrotix.vfs.cluster.RepositoryLock;
import com.torrotix.vfs.cluster.RepositoryLocking;
import com.torrotix.vfs.common.Hash;
import com.torrotix.vfs.store.CopyingStagingDirectoryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VFSHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The helper is a shared singleton, so its state outlives a test; tearDown clears the locking
     * again.
     */
    private final VFSHelper helper = VFSHelper.getInstance();

    @After
    public void tearDown() {
        helper.setRepositoryLocking(null);
    }

    @Test
    public void registersNamedStoresWithAndWithoutClusterLocking() throws Exception {
        final List<String> events = new ArrayList<String>();
        // Logs each acquire and release with the acquirer name so their order can be checked.
        RepositoryLocking locking = new RepositoryLocking() {
            public RepositoryLock acquireLock(final UUID repositoryId, final String acquirerName) {
                events.add("acquire " + acquirerName);
                return new RepositoryLock() {
                    public void release() {
                        events.add("release " + acquirerName);
                    }
                };
            }
        };

        File plainBase = temp.newFolder("plain");
        // Registered before any locking is set; true here gives this store a search service, while
        // false for "clustered" leaves it without one.
        helper.registerVFSRepository(plainBase, "plain", new CopyingStagingDirectoryFactory(), true);
        helper.setRepositoryLocking(locking);
        helper.registerVFSRepository(temp.newFolder("clustered"), "clustered",
                new CopyingStagingDirectoryFactory(), false);

        Repository plain = helper.getRepositoryFactory("plain").createRepository();
        Hash hash = VfsFixture.commit(plain, helper.getFileStore("plain"), "alice", "a.txt", "a");
        assertEquals(1, helper.getSearchService("plain").searchByHash(VfsFixture.hashOf("a"), 5).size());
        // The repository tip is written as repositories/<id>.tip under the store's base folder.
        assertTrue(new File(plainBase, "repositories/" + plain.getId() + ".tip").exists());
        assertTrue(helper.getFileStore("plain").getFile(hash).exists());
        // No lock events: "plain" was registered before the locking was set.
        assertEquals(0, events.size());

        Repository clustered = helper.getRepositoryFactory("clustered").createRepository();
        hash = VfsFixture.commit(clustered, helper.getFileStore("clustered"), "bob", "b.txt", "b");
        clustered.labelChangeSet("v1", hash, "carol", null);
        clustered.deleteAllChangeSets();
        assertNull("search is not registered for this store", helper.getSearchService("clustered"));
        // Commit, label and delete each acquire and release the lock once, in that order; the
        // delete uses the acquirer name "delete".
        assertEquals("[acquire bob, release bob, acquire carol, release carol, acquire delete, release delete]",
                events.toString());
    }
}
