package com.torrotix.vfs.store;

/**
 * Thrown when a file store transaction can't be started, committed, cancelled or rolled back.
 */
public class TransactionException extends Exception {

    /**
     * Keep fixed unless the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public TransactionException(String message) {
        super(message);
    }
}
