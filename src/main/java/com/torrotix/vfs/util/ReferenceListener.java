package com.torrotix.vfs.util;

/**
 * A listener that gets notified when zero references exist for an object.
 * 
 */
public interface ReferenceListener {
    /**
     * Notification that the provided object has zero references. */
    public void referencesRemoved(Object object);
}
