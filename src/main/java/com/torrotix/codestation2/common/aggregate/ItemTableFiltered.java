/*
 * Presents a filtered view of another item table, exposing only items whose path the filter
 * accepts; a null filter, or one that accepts everything, lets every item through. Lookups, counts
 * and iteration all go through accept, so they agree on which items are visible, and iteration
 * reads the delegate lazily, one item at a time.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ItemTableFiltered
    implements ItemTable {
    /**
     * Sentinels for the iterator's look-ahead slot: NONE means no item has been fetched yet, and
     * END means the delegate is exhausted.
     */
    private static final Object NONE = new Object();
    private static final Object END = new Object();

    private ItemTable delegate;
    private PathFilter filter;
    private int size;

    public ItemTableFiltered(ItemTable delegate, PathFilter filter) {
        if ((filter != null) && filter.isAcceptAll()) {
            filter = null;
        }
        this.delegate = delegate;
        this.filter = filter;
        // -1 marks the count as not yet computed; size() fills it on its first call and keeps that
        // value afterwards.
        size = -1;
    }

    public int size() {
        if (size == -1) {
            setSize();
        }
        return size;
    }

    public AggregateItem get(String path) {
        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        // A rejected path yields null even when the delegate holds an item for it.
        if (accept(path)) {
            return delegate.get(path);
        }
        else {
            return null;
        }
    }

    public boolean isMetaOnly() {
        return delegate.isMetaOnly();
    }

    public Iterator<AggregateItem> iterator() {
        return new Itr();
    }

    void setSize() {
        int count = 0;
        for (AggregateItem i : delegate) {
            assert Aggregate.isPathValid(i.getPath());
            if (accept(i.getPath())) {
                ++count;
            }
        }

        this.size = count;
    }

    boolean accept(String path) {
        assert Aggregate.isPathValid(path);

        if (filter == null) {
            return true;
        }
        return filter.accept(path);
    }

    class Itr
        implements Iterator<AggregateItem> {
        Iterator<AggregateItem> itr;
        Object next;

        Itr() {
            itr = delegate.iterator();
            next = NONE;
        }

        public boolean hasNext() {
            if (next == END) {
                return false;
            }
            if (next != NONE) {
                return true;
            }

            // Skips rejected items; e.g. with delegate paths a, b, c and only a and c accepted,
            // the hasNext call after a is consumed reads b, drops it, and stores c.
            while (true) {
                if (!itr.hasNext()) {
                    next = END;
                    return false;
                }

                AggregateItem item = itr.next();
                assert Aggregate.isPathValid(item.getPath());

                if (accept(item.getPath())) {
                    next = item;
                    return true;
                }
            }
        }

        public AggregateItem next() {
            if (next == END) {
                throw new NoSuchElementException();
            }
            if ((next == NONE) && !hasNext()) {
                throw new NoSuchElementException();
            }
            AggregateItem item = (AggregateItem) next;
            next = NONE;
            return item;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
