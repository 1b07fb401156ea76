/*
 * Checks how ClientPathEntry arrays are built from a folder, covering include and exclude
 * patterns, a path prefix, directory entries and a second hash algorithm. It also tests how
 * ClientChangeSet adds and removes entries and keeps them through its JSON form. The byPath helper
 * keys entries by path in a TreeMap, so assertions compare sorted path lists regardless of the
 * order entries come back in.
 */
package com.torrotix.vfs.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientPathEntryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * TreeMap sorts paths, so keySet().toString() is predictable; a repeated path would keep only
     * the last entry.
     */
    private Map<String, ClientPathEntry> byPath(ClientPathEntry[] entries) {
        Map<String, ClientPathEntry> map = new TreeMap<String, ClientPathEntry>();
        for (ClientPathEntry entry : entries) {
            map.put(entry.getPath(), entry);
        }
        return map;
    }

    @Test
    public void buildsEntriesFromAFolderWithIncludeAndExcludePatterns() throws Exception {
        File base = temp.getRoot();
        IO.writeTextFile(new File(base, "readme.txt"), "read me", IO.utf8());
        IO.writeTextFile(new File(base, "src/Main.java"), "class Main {}", IO.utf8());
        IO.writeTextFile(new File(base, "src/notes.txt"), "notes", IO.utf8());
        IO.writeTextFile(new File(base, "build/out.class"), "x", IO.utf8());

        Map<String, ClientPathEntry> entries = byPath(ClientPathEntry.createPathEntriesFromFileSystem(base,
                new String[] {"**/*.txt", "src/**"}, new String[] {"src/notes.txt"},
                FileListerBuilder.Directories.NONE, FileListerBuilder.Permissions.NONE,
                FileListerBuilder.Symlinks.AS_LINK, "SHA-256"));
        assertEquals("[readme.txt, src/Main.java]", entries.keySet().toString());
        ClientPathEntry readme = entries.get("readme.txt");
        assertEquals(FileType.REGULAR, readme.getType());
        // "read me" is 7 bytes.
        assertEquals(7, readme.getLength());
        assertEquals(Hash.hashForStringContent("read me", "SHA-256"), readme.getContentHash());

        // with a prefix, directories and a second hash
        entries = byPath(ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(base, null,
                new String[] {"build/**"}, "/app/", FileListerBuilder.Directories.INCLUDE_ALL,
                FileListerBuilder.Permissions.NONE, FileListerBuilder.Symlinks.AS_LINK, "SHA-256", "MD5"));
        assertEquals("[app, app/readme.txt, app/src, app/src/Main.java, app/src/notes.txt]",
                entries.keySet().toString());
        assertEquals(FileType.DIRECTORY, entries.get("app/src").getType());
        // Directory entries have no content hash.
        assertNull(entries.get("app/src").getContentHash());
        // The extra algorithm, MD5, fills getAdditionalHashes with one hash per file.
        assertEquals(Arrays.asList(Hash.hashForStringContent("read me", "MD5")),
                entries.get("app/readme.txt").getAdditionalHashes());
    }

    @Test
    public void changeSetsAreEditedAndSurviveTheirJsonForm() throws Exception {
        ClientPathEntry a = ClientPathEntry.createFile("a.txt", Hash.hashForStringContent("a", "SHA-256"), 1,
                1300000000000L, null, Arrays.asList(Hash.hashForStringContent("a", "MD5")));
        // A symlink entry stores its target path, "a.txt", rather than a content hash.
        ClientPathEntry link = ClientPathEntry.createSymlink("link", "a.txt", null, null);
        ClientChangeSet changeSet = ClientChangeSet.newChangeSet("repo-1", "alice", "first",
                new ClientPathEntry[] {a, link});

        ClientPathEntry newA = ClientPathEntry.createFile("a.txt", Hash.hashForStringContent("A", "SHA-256"), 1,
                null, null);
        ClientPathEntry b = ClientPathEntry.createDirectory("b", null, null);
        // With false, an existing path is not replaced, so a.txt keeps its first hash; b is still
        // added.
        assertEquals(a.getContentHash(), byPath(changeSet.addEntries("bob", "keep", false, newA, b).getEntries())
                .get("a.txt").getContentHash());
        // addEntries and removeEntries return new change sets. changeSet itself keeps its original
        // a.txt and link, which the JSON round trip below relies on.
        ClientChangeSet edited = changeSet.addEntries("bob", "overwrite", true, newA, b).removeEntries("link");
        assertEquals("[a.txt, b]", byPath(edited.getEntries()).keySet().toString());
        assertEquals(newA.getContentHash(), byPath(edited.getEntries()).get("a.txt").getContentHash());

        // The JSON is written to text and parsed again, so the check covers the full text form.
        ClientChangeSet parsed = ClientChangeSet.fromJSON(new JSONObject(changeSet.toJSON().toString()));
        assertEquals("repo-1", parsed.getRepositoryId());
        assertEquals("alice", parsed.getCreator());
        Map<String, ClientPathEntry> entries = byPath(parsed.getEntries());
        assertEquals(a.getContentHash(), entries.get("a.txt").getContentHash());
        assertEquals(a.getAdditionalHashes(), entries.get("a.txt").getAdditionalHashes());
        // The modification time comes back as a Long with its value unchanged.
        assertEquals(Long.valueOf(1300000000000L), entries.get("a.txt").getLastModified());
        assertEquals(FileType.SYMLINK, entries.get("link").getType());
        assertEquals("a.txt", entries.get("link").getLinkPath());
        // An empty entry array stays empty rather than turning into null.
        assertArrayEquals(new ClientPathEntry[0], ClientChangeSet.newChangeSet("r", "u", "c",
                new ClientPathEntry[0]).getEntries());
        // a change set without entries is written with none
        assertEquals(0, ClientChangeSet.newChangeSet("r", "u", "c", null).toJSON().getJSONArray("entries").length());
    }
}
