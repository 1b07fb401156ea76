package com.torrotix.codestation2.common.aggregate;

/**
 * Filter on aggregate item paths.
 */
public interface PathFilter {
    /**
     * Tests a path.
     * @param path Valid item path (see {@link Aggregate#isPathValid(String)}).
     * @return True if the item with this path is accepted.
     */
    boolean accept(String path);

    /**
     * Tells whether this filter accepts every path, so that it can be
     * skipped.
     * @return True if all paths are accepted.
     */
    boolean isAcceptAll();
}
