/*
 * Exercises the search service that indexes the committed path entries of repositories built by
 * VfsFixture, with lookups by content hash, by exact name, and by type plus name, each capped at a
 * result limit. The tests show that a new commit replaces a path's indexed entry with its newest
 * version. Entries a commit leaves unchanged stay findable under the latest change set, and
 * labelling an older change set does not change that. Deleting all change sets empties the
 * results.
 */
package com.torrotix.vfs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.VfsFixture;
import com.torrotix.vfs.common.Hash;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void findsCommittedEntriesByHashNameAndType() throws Exception {
        VfsFixture vfs = new VfsFixture(temp.getRoot());
        Repository repo = vfs.factory.createRepository();
        // commit takes path and content pairs, so here docs/readme.txt holds "hello" and
        // lib/tool.jar holds "jar".
        vfs.commit(repo, "alice", "docs/readme.txt", "hello", "lib/tool.jar", "jar");

        List<PathEntry> byHash = vfs.searchService.searchByHash(VfsFixture.hashOf("hello"), 10);
        assertEquals(1, byHash.size());
        assertEquals("docs/readme.txt", byHash.get(0).getPath());
        // The hit carries its change set, which must be the one just committed, that is, the
        // repository's latest.
        assertEquals(repo.getLatestHash(), byHash.get(0).getChangeSet().getHash());

        List<PathEntry> byName = vfs.searchService.searchByName("tool.jar", 10);
        assertEquals(1, byName.size());
        assertEquals("lib/tool.jar", byName.get(0).getPath());
        // The name lookup matches "tool.jar" against the entry name, not the full path
        // "lib/tool.jar"; the same name under the DIRECTORY type finds nothing because the entry
        // is a regular file.
        assertEquals(1, vfs.searchService.searchByTypeAndName(FileType.REGULAR, "tool.jar", 10).size());
        assertTrue(vfs.searchService.searchByTypeAndName(FileType.DIRECTORY, "tool.jar", 10).isEmpty());

        // a new commit replaces the indexed versions of the paths it changes
        vfs.commit(repo, "alice", "docs/readme.txt", "hello v2", "lib/tool.jar", "jar v2");
        // The old content hash is no longer found after the second commit, so the index keeps no
        // past versions of a path.
        assertTrue(vfs.searchService.searchByHash(VfsFixture.hashOf("hello"), 10).isEmpty());
        assertEquals("docs/readme.txt",
                vfs.searchService.searchByHash(VfsFixture.hashOf("hello v2"), 10).get(0).getPath());
        assertEquals(repo.getLatestHash(),
                vfs.searchService.searchByName("tool.jar", 10).get(0).getChangeSet().getHash());
    }

    @Test
    public void findsEachEntryOfTheLatestChangeSetUntilAllAreDeleted() throws Exception {
        VfsFixture vfs = new VfsFixture(temp.getRoot());
        Repository repo = vfs.factory.createRepository();
        // The names include mixed case, a hyphen and an underscore, so the exact-name lookups
        // below are tried on such names.
        Hash first = vfs.commit(repo, "alice", "Readme.TXT", "readme", "my-file.txt", "mine", "a_b.txt", "ab");

        // entries that a commit leaves unchanged, and those of a label's change set, are found
        vfs.commit(repo, "alice", "Readme.TXT", "readme", "my-file.txt", "mine v2", "a_b.txt", "ab");
        assertLatestEntriesFound(vfs, repo);
        // Labelling the first change set must not bring its entries back; every hit still points
        // at the latest change set.
        repo.labelChangeSet("v1", first, "alice", null);
        assertLatestEntriesFound(vfs, repo);

        repo.deleteAllChangeSets();
        // Once every change set is deleted, a name that was indexed gives no hits.
        assertTrue(vfs.searchService.searchByName("Readme.TXT", 10).isEmpty());
    }

    /** Each entry of the latest change set is found by its exact name, its hash and its type. */
    private static void assertLatestEntriesFound(VfsFixture vfs, Repository repo) throws Exception {
        for (PathEntry entry : repo.getLatestChangeSet().getEntries()) {
            for (List<PathEntry> hits : Arrays.asList(vfs.searchService.searchByName(entry.getName(), 10),
                    vfs.searchService.searchByHash(entry.getContentHash(), 10),
                    vfs.searchService.searchByTypeAndName(entry.getType(), entry.getName(), 10))) {
                // Each lookup must give exactly one hit; the entry's path is the failure message.
                assertEquals(entry.getPath(), 1, hits.size());
                assertEquals(repo.getLatestHash(), hits.get(0).getChangeSet().getHash());
            }
        }
    }
}
