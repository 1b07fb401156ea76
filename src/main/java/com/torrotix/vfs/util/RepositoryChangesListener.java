/*
 * Callback contract whose two methods each receive the affected object's UUID.
 */
package com.torrotix.vfs.util;

import java.util.UUID;

public interface RepositoryChangesListener {

    void tipFileChanged(UUID objectId);
    
    void lockFileChanged(UUID objectId);
    
}
