package com.torrotix.codestation2.common.aggregate;

/**
 * Aggregate item table: the items of an aggregate, keyed by path.
 * Iteration returns the items.
 */
public interface ItemTable extends Iterable<AggregateItem> {
    /**
     * Gets the number of items.
     * @return Size.
     */
    int size();

    /**
     * Gets an item by path.
     * @param path Item path; sanitized before lookup.
     * @return Item. Null if not found.
     * @throws IllegalArgumentException If the path is invalid.
     */
    AggregateItem get(String path);

    /**
     * Gets metadata only status.
     * @return True if the aggregate holds metadata only.
     */
    boolean isMetaOnly();
}
