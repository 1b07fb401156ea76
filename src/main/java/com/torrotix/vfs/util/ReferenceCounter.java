package com.torrotix.vfs.util;

import java.util.Map;

/**
 * A generic interface for keeping track of references to objects; when
 * all references to an object are zero, the object will get removed
 * from the map and any pre-registered listeners will get notified of
 * the removal.
 * 
 */
public interface ReferenceCounter<T> {
    /**
     * Gets the number of references currently associated with the given
     * object. */
    public int get(T object);

    /**
     * Increment the references for the given list of items. */
    public void increment(T... array);

    /**
     * Increment the reference for the given object. */
    public void increment(T object);

    /**
     * Decrement the references for the given list if items. */
    public void decrement(T... array);

    /**
     * Decrement the reference for the given object. */
    public void decrement(T object);

    /**
     * Update the collection of references, adjusting each object reference
     * value by the supplied amount.  This update is applied for
     * each object in the map.
     * @param map Map containing an object reference, and the adjustment
     * in reference values that are to be made.
     */
    public void update(Map<T, Integer> map);

    /**
     * Add a ReferenceListener that's notified of when an object's
     * reference count is zero. */
    public void addReferenceListener(ReferenceListener listener);

    /**
     * Remove a ReferenceListener that's notified of when an object's
     * reference count is zero. */
    public void removeReferenceListener(ReferenceListener listener);
}
