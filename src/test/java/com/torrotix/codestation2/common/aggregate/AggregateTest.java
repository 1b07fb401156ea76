/*
 * Tests an aggregate of files kept in one directory. A writer adds, zero-fills and deletes items,
 * and a reader looks them up by path, streams them in table order and can rewind. The helper
 * sample builds three items in a fresh folder, and most tests open writers or readers on that
 * result. Each writer is closed or aborted before the test ends. Further tests cover path
 * sanitizing and validation, abort leaving the aggregate as it was, and a failed data-file rename.
 */
package com.torrotix.codestation2.common.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps a string as a UTF-8 stream, the content form the writer's write calls take.
     */
    static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading fails, so each read result
     * can be compared as text and the stream is released.
     */
    static String text(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally {
            in.close();
        }
    }

    /** Writes /a.txt, /dir/b.txt and the zero-filled /z.bin (8 bytes). */
    static Aggregate sample(File dir) throws Exception {
        Aggregate aggr = new Aggregate(dir);
        AggregateWriter w = aggr.openWriter();
        // The path has no leading slash yet is later found as /a.txt, and passing a SHA-256 digest
        // gives this item a hash that starts with "SHA-256{".
        w.write(0, "a.txt", bytes("alpha"), MessageDigest.getInstance("SHA-256"));
        // A null digest is accepted; only /a.txt's hash is checked afterwards.
        w.write(0, "/dir/b.txt", bytes("bravo!"), null);
        // Stores 8 bytes of zeros without a content stream; readsByPathSequentiallyAndWithTable
        // reads them back as new byte[8].
        w.writeZero(0, "/z.bin", 8, null);
        w.close();
        return aggr;
    }

    @Test
    public void writesAndUpdatesDirectory() throws Exception {
        Aggregate aggr = sample(tmp.newFolder());
        AggregateReader r = aggr.openReader(null);
        assertEquals(3, r.getTable().size());
        assertTrue(r.getTable().get("/a.txt").getHash().startsWith("SHA-256{"));
        r.close();

        AggregateWriter w = aggr.openWriter();
        // delete takes an unsanitized path and returns the removed item, whose path is in
        // sanitized form.
        assertEquals("/dir/b.txt", w.delete("dir/b.txt").getPath());
        w.write(0, "/c.txt", bytes("charlie"), null);
        w.close();
        // After close the writer reports that it changed the aggregate and that its data file
        // exists on disk.
        assertTrue(w.isAggregateModified());
        assertTrue(w.getDataFile().isFile());

        r = aggr.openReader(null);
        assertNull(r.getTable().get("/dir/b.txt"));
        // /a.txt still reads back after a second writer deleted one item and added another.
        assertEquals("alpha", text(r.read("/a.txt")));
        assertEquals("charlie", text(r.read("/c.txt")));
        r.close();
    }

    @Test
    public void readsByPathSequentiallyAndWithTable() throws Exception {
        AggregateReader r = sample(tmp.newFolder()).openReader(null);
        // A lookup with backslashes resolves to /dir/b.txt.
        assertEquals("bravo!", text(r.read("\\dir\\b.txt")));
        assertArrayEquals(new byte[8], r.read("/z.bin").readAllBytes());
        // An unknown path yields null instead of an exception.
        assertNull(r.read("/missing"));

        List<String> seen = new ArrayList<String>();
        AggregateInputStream in;
        // read() with no path hands out the next item's stream and returns null after the last
        // one; the loop records each path with its byte count so the order can be compared with
        // the table's.
        while ((in = r.read()) != null) {
            seen.add(in.getItem().getPath() + "=" + text(in).length());
        }
        List<String> table = new ArrayList<String>();
        for (AggregateItem item : r.getTable()) {
            table.add(item.getPath() + "=" + item.getLength());
        }
        assertEquals(table, seen);
        assertEquals(3, seen.size());

        // After rewind, sequential reading restarts at the table's first item.
        r.rewind();
        assertEquals(r.getTable().iterator().next(), r.read().getItem());
        r.close();
    }

    @Test
    public void sanitizesAndValidatesPaths() throws Exception {
        // The Java literal is a\\b/: the doubled backslash collapses to one separator, the
        // trailing slash is dropped and a leading slash is added.
        assertEquals("/a/b", Aggregate.sanitizePath("a\\\\b/"));
        assertEquals("/a/b", Aggregate.sanitizePath("//a//b"));
        // unsafeSanitize resolves . and .. segments, and .. above the root is dropped, so
        // "../../c" ends as /c.
        assertEquals("/b", Aggregate.unsafeSanitize("a/./../b"));
        assertEquals("/c", Aggregate.unsafeSanitize("../../c"));
        assertTrue(Aggregate.isPathValid("/a/b.txt"));
        // A valid path must start with a slash and must not end with one, have empty, . or ..
        // segments, or contain a backslash or newline; null and "" are rejected too.
        for (String bad : new String[] {null, "", "/", "a", "/a/", "/a//b", "/a/../b", "/./a", "/a\\b", "/a\nb"}) {
            assertFalse(bad, Aggregate.isPathValid(bad));
        }

        AggregateWriter w = new Aggregate(tmp.newFolder()).openWriter();
        try {
            // write does not sanitize this path; a .. that climbs above the root makes it fail
            // with an IOException that names the path.
            w.write(0, "/a/../../etc/passwd", bytes("x"), null);
            fail();
        }
        catch (IOException e) {
            assertEquals("invalid path: /a/../../etc/passwd", e.getMessage());
        }
        w.abort();
    }

    @Test
    public void abortLeavesAggregateUnchanged() throws Exception {
        File dir = tmp.newFolder();
        Aggregate aggr = sample(dir);
        // Directory entries are counted before a write that gets aborted, for comparison
        // afterwards.
        String[] before = dir.list();

        AggregateWriter w = aggr.openWriter();
        w.write(0, "/new.txt", bytes("new"), null);
        w.delete("/a.txt");
        w.abort();
        // A second abort on an already aborted writer does not throw.
        w.abort();
        assertTrue(w.isAborted());
        assertEquals(before.length, dir.list().length);
        // The temporary subdirectory remains but is left empty after the abort.
        assertEquals(0, new File(dir, Aggregate.TEMP_DIR_NAME).list().length);
        try {
            w.write(0, "/late.txt", bytes("late"), null);
            fail();
        }
        catch (IOException e) {
            assertEquals("writer closed", e.getMessage());
        }

        AggregateReader r = aggr.openReader(null);
        assertEquals(3, r.getTable().size());
        assertNull(r.getTable().get("/new.txt"));
        r.close();
        // A new writer can still be opened and closed after the aborted one.
        aggr.openWriter().close();
    }

    @Test
    public void renameDataFilesFailsWhenNameTaken() throws Exception {
        File dir = tmp.newFolder();
        AggregateWriter w = sample(dir).openWriter();
        String name = w.getTable().get("/a.txt").getDataFileName();
        // Creates a directory named "taken", so the rename target already exists.
        new File(dir, "taken").mkdir();
        try {
            w.renameDataFiles(Collections.singletonMap(name, "taken"));
            fail();
        }
        catch (IOException e) {
            // After the failed rename, the table still holds the item's old data file name.
            assertEquals(name, w.getTable().get("/a.txt").getDataFileName());
        }
        w.abort();
    }
}
