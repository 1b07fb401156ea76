/*
 * Unchecked exception for an attempt to remove a reference to a hash that has no references left;
 * its message includes the hash.
 */
package com.torrotix.vfs.store;

import com.torrotix.vfs.common.Hash;

public class NoReferencesOnRemovalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoReferencesOnRemovalException(Hash hash) {
        super("Can't remove a reference to " + hash + " when it has no references.");
    }
}
