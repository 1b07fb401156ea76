// Stand-in for the maker's helper com.torrotix.commons.util.StringUtil (not served by any registry),
// written from its callers; the work is handed on to commons-lang3.
package com.torrotix.commons.util;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if the string is <code>null</code> or has no characters.
     */
    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    /**
     * @return the string values of the items separated by the separator.
     */
    public static String join(Object[] items, String separator) {
        return StringUtils.join(items, separator);
    }
}
