// Stand-in for the maker's helper com.torrotix.commons.util.Duration (not served by any registry),
// written from its callers.
package com.torrotix.commons.util;

/**
 * A length of time, shown in words.
 */
public class Duration {

    private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};
    private static final String[] UNIT_NAMES = {"day", "hour", "minute", "second", "millisecond"};

    private final long millis;

    /**
     * @param millis the length in milliseconds.
     */
    public Duration(long millis) {
        this.millis = millis;
    }

    /**
     * @return the length in the largest whole unit it reaches, rounded down, e.g. "3 minutes".
     */
    public String getLeastUnit() {
        for (int i = 0; i < UNIT_MILLIS.length; i++) {
            long count = millis / UNIT_MILLIS[i];
            if (count != 0 || i == UNIT_MILLIS.length - 1) {
                return count + " " + UNIT_NAMES[i] + (count == 1 ? "" : "s");
            }
        }
        return "";
    }
}
