/*
 * Checked exception that carries only a message describing a lock conflict.
 */
package com.torrotix.vfs.locking;

public class LockConflictException
    extends Exception {

    private static final long serialVersionUID = 1L;

    public LockConflictException(String msg) {
        super(msg);
    }
}
