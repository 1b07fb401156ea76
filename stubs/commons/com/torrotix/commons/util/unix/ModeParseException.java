// Stand-in for the maker's helper com.torrotix.commons.util.unix.ModeParseException (not served by
// any registry), written from its callers.
package com.torrotix.commons.util.unix;

/**
 * A Unix file mode could not be parsed.
 */
public class ModeParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModeParseException(String message) {
        super(message);
    }
}
