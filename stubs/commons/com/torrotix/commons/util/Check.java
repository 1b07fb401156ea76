// Stand-in for the maker's helper com.torrotix.commons.util.Check (not served by any registry),
// written from its callers.
package com.torrotix.commons.util;

/**
 * Argument checks.
 */
public final class Check {

    private Check() {
    }

    /**
     * @param value the value to check.
     * @param name the name of the value, for the message.
     * @return the value.
     * @throws IllegalArgumentException if the value is <code>null</code>.
     */
    public static <T> T nonNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }
}
