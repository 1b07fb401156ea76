/*
 * Wraps another item table as a read-only view: size, lookup and the meta-only flag are read from
 * the delegate on each call, so its later changes show through, while the iterator refuses remove.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;

public class ItemTableRO
    implements ItemTable {
    private ItemTable delegate;

    public ItemTableRO(ItemTable delegate) {
        this.delegate = delegate;
    }

    public int size() {
        return delegate.size();
    }

    public AggregateItem get(String path) {
        return delegate.get(path);
    }

    public boolean isMetaOnly() {
        return delegate.isMetaOnly();
    }

    public Iterator<AggregateItem> iterator() {
        final Iterator<AggregateItem> itr = delegate.iterator();

        return new Iterator<AggregateItem>() {
            // Refusing remove stops callers from deleting items from the delegate through this
            // view.
            public void remove() {
                throw new UnsupportedOperationException();
            }

            public AggregateItem next() {
                return itr.next();
            }

            public boolean hasNext() {
                return itr.hasNext();
            }
        };
    }
}
