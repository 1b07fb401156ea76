/*
 * Writes an item table to a file, reads it back and checks its items, its meta-only flag and its
 * iteration order. It then puts a path-filtered view over the read table and checks that lookups
 * and iteration are limited to the accepted paths.
 */
package com.torrotix.codestation2.common.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ItemTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void persistsAndFiltersTable() throws Exception {
        ItemTableRW table = new ItemTableRW();
        // The meta-only flag is checked again after the round trip.
        table.setMetaOnly(true);
        table.add(new AggregateItem(0, "/src/a.java", "f1", 10, 5));
        table.add(new AggregateItem(0, "/doc/b.txt", "f1", 0, 10));
        table.add(new AggregateItem(0, "/src/c.java", "f0", 0, 3));
        table.add(new AggregateItem(0, "/gone", "f0", 3, 1));
        // remove takes an unsanitized path and returns the item stored as /gone, so only three
        // items are written.
        assertEquals("/gone", table.remove("gone/").getPath());
        File file = new File(tmp.getRoot(), "t/table");
        table.write(file);

        ItemTableRW read = new ItemTableRW();
        read.read(file);
        assertTrue(read.isMetaOnly());
        assertEquals(3, read.size());
        // The item read back equals a newly built one with the same field values.
        assertEquals(new AggregateItem(0, "/src/a.java", "f1", 10, 5), read.get("/src/a.java"));
        Iterator<AggregateItem> all = read.iterator();
        // Trace of the order: c.java (f0, 0) comes first, then b.txt (f1, 0), then a.java (f1,
        // 10).
        assertEquals("/src/c.java", all.next().getPath()); // data file, then offset order
        assertEquals("/doc/b.txt", all.next().getPath());

        // The view accepts only paths under /src/ and reports that it does not accept everything.
        ItemTableFiltered src = new ItemTableFiltered(read, new PathFilter() {
            public boolean accept(String path) {
                return path.startsWith("/src/");
            }

            public boolean isAcceptAll() {
                return false;
            }
        });
        assertEquals(2, src.size());
        assertNull(src.get("/doc/b.txt"));
        // A lookup through the view sanitizes the path and returns the same instance the
        // underlying table holds.
        assertSame(read.get("/src/c.java"), src.get("src/c.java"));
        Iterator<AggregateItem> it = src.iterator();
        // Calling hasNext twice must not consume an item.
        assertTrue(it.hasNext());
        assertTrue(it.hasNext());
        assertEquals("/src/c.java", it.next().getPath());
        // Filtered iteration keeps the underlying order: c.java in f0 before a.java in f1.
        assertEquals("/src/a.java", it.next().getPath());
        assertFalse(it.hasNext());
    }
}
