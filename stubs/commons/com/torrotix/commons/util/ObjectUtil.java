// Stand-in for the maker's helper com.torrotix.commons.util.ObjectUtil (not served by any registry),
// written from its callers.
package com.torrotix.commons.util;

import java.util.Objects;

/**
 * Object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * @return true if both are <code>null</code> or equal.
     */
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
