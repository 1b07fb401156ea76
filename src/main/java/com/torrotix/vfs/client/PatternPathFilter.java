package com.torrotix.vfs.client;

import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * Selects entry paths by Ant-style include and exclude patterns
 * (<code>*</code>, <code>?</code> and <code>**</code>).
 */
public class PatternPathFilter {

    private final String[] includes;
    private final String[] excludes;

    /**
     * @param includes The patterns of the paths to include, null for all paths
     * @param excludes The patterns of the paths to exclude, null for none
     */
    public PatternPathFilter(String[] includes, String[] excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * @param path A relative path with <code>/</code> separators
     * @return Whether the path matches an include pattern and no exclude pattern
     */
    public boolean includes(String path) {
        // A null include array takes every path, but an empty one takes none. An exclude match
        // always wins over an include match.
        return (includes == null || matchesAny(includes, path))
                && (excludes == null || !matchesAny(excludes, path));
    }

    private boolean matchesAny(String[] patterns, String path) {
        for (String pattern : patterns) {
            // Patterns and path must use the same separator; Ant matching here is case-sensitive.
            if (SelectorUtils.matchPath(pattern, path)) {
                return true;
            }
        }
        return false;
    }
}
