/*
 * Holds an aggregate's item table in memory, keyed by sanitized path, and loads or saves it as a
 * serialized header followed by one object per item. Every add, remove and iterator remove sets
 * the header's record count to the map size, so the count that is written matches the items that
 * follow it, which read then checks. The newTable flag stays true until a table has been read from
 * a stream or written, which AggregateWriter.close uses to commit a table even when no item
 * changed.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ItemTableRW
    implements ItemTable {
    private ItemTableHeader header;
    private Map<String, AggregateItem> items;
    private boolean newTable;

    public ItemTableRW() {
        header = new ItemTableHeader();
        // Insertion order is kept for iteration; adding an existing path replaces its item in
        // place without moving it.
        items = new LinkedHashMap<String, AggregateItem>();
        newTable = true;
    }

    public int size() {
        return items.size();
    }

    public AggregateItem get(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        return items.get(path);
    }

    public boolean isMetaOnly() {
        return header.isMetaOnly();
    }

    public void setMetaOnly(boolean metaOnly) {
        header.setMetaOnly(metaOnly);
    }

    public AggregateItem add(AggregateItem item) {
        assert Aggregate.isPathValid(item.getPath());
        AggregateItem prev = items.put(item.getPath(), item);
        header.setRecordCount(items.size());
        return prev;
    }

    public AggregateItem remove(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        AggregateItem item = items.remove(path);
        header.setRecordCount(items.size());
        return item;
    }

    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = items.values().iterator();

        return new Iterator<AggregateItem>() {
            public boolean hasNext() {
                return itr.hasNext();
            }

            public AggregateItem next() {
                return itr.next();
            }

            public void remove() {
                itr.remove();
                header.setRecordCount(items.size());
            }
        };
    }

    public void read(File file)
            throws IOException {
        BufferedInputStream in = null;

        // Opening is retried only when the file shows up after a failed open; if it existed both
        // before and after the failure, the error is rethrown, and if it is absent afterwards, the
        // loop ends with in still null.
        while (true) {
            boolean existsBeforeOpen = file.isFile();
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                break;
            }
            catch (FileNotFoundException e) {
                if (existsBeforeOpen && file.isFile()) {
                    throw e;
                }
                // Retry if the file has reappeared since the open failed.
                if (file.isFile()) {
                    continue;
                }
            }

            break;
        }

        // A missing file leaves an empty table but does not change newTable.
        if (in == null) {
            // File does not exist. Initialize empty table.
            header = new ItemTableHeader();
            items.clear();
            return;
        }

        try {
            read(in);
        }
        finally {
            in.close();
        }
    }

    public void read(InputStream in)
            throws IOException {
        List<AggregateItem> temp = new ArrayList<AggregateItem>();

        ItemTableHeader header = null;
        ObjectInputStream oin = new ObjectInputStream(in);
        try {
            // Read header.
            header = (ItemTableHeader) oin.readObject();

            // Read items.
            int count = header.getRecordCount();
            // Exactly count objects are read; any whose class can't be loaded or that aren't items
            // are dropped, which makes temp shorter than count and fails the check below.
            for (int i = 0; i < count; i++) {
                AggregateItem item = null;
                try {
                    Object obj = oin.readObject();
                    if (obj instanceof AggregateItem) {
                        item = (AggregateItem) obj;
                    }
                }
                catch (ClassNotFoundException swallow) {
                    // Skip items whose class can't be loaded.
                }
                if (item != null) {
                    temp.add(item);
                }
            }
        }
        catch (ClassNotFoundException e) {
            throw (IOException) new IOException("invalid header").initCause(e);
        }
        catch (ClassCastException e) {
            throw (IOException) new IOException("invalid header").initCause(e);
        }

        if (header.getRecordCount() != temp.size()) {
            throw new IOException("invalid table: bad record count");
        }

        // State is replaced only after the whole stream is read and the count is checked, so any
        // exception leaves the previous header and items in place.
        newTable = false;
        this.header = header;
        items.clear();
        for (AggregateItem i : temp) {
            assert Aggregate.isPathValid(i.getPath());
            // A later item with the same path replaces an earlier one.
            items.put(i.getPath(), i);
        }
    }

    public void write(File file)
            throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
            if (!parent.isDirectory()) {
                throw new IOException("Can't create directory " + parent.getAbsolutePath());
            }
        }

        ObjectOutputStream out =
                new ObjectOutputStream(
                        new BufferedOutputStream(new FileOutputStream(file)));

        try {
            List<AggregateItem> temp = new ArrayList<AggregateItem>(items.values());
            // Items are written in their natural order rather than insertion order, so a table
            // that is read back iterates in that sorted order.
            Collections.sort(temp);
            // Header first, then items.
            out.writeObject(header);
            for (AggregateItem i : temp) {
                out.writeObject(i);
            }
        }
        finally {
            out.close();
        }

        // Reached only after the stream closes without error, so a failed write keeps a new table
        // marked new.
        newTable = false;
    }

    boolean isNewTable() {
        return newTable;
    }

    /**
     * Read from the header, whose count add, remove and iterator remove keep equal to the map
     * size.
     */
    int getRecordCount() {
        return header.getRecordCount();
    }
}
