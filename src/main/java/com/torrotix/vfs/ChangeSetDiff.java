package com.torrotix.vfs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents the changes between two change sets.
 */
public class ChangeSetDiff {
    /**
     * Determines the differences between the two change sets.
     * 
     * @param baseChangeSet The base change set from which to diff.
     * @param changeSet The change set that is diffed with {@code baseChangeSet}
     * 
     * @return The differences between the {@code baseChangeSet} and {@code changeSet}.
     */
    static public ChangeSetDiff diff(ChangeSet baseChangeSet, ChangeSet changeSet) {
        List<String> pathsAddedList = new ArrayList<String>();
        List<String> pathsModifiedList = new ArrayList<String>();
        List<String> pathsDeletedList = new ArrayList<String>();
        
        // A null base counts as empty: every current path is added, and nothing is modified or
        // deleted.
        String[] baseEntryPaths = (baseChangeSet == null) 
            ? new String[0]
            : baseChangeSet.getEntryPaths();
        
        // changeSet must not be null.
        String[] entryPaths = changeSet.getEntryPaths();
        // Added paths are the current paths minus the base paths.
        Collections.addAll(pathsAddedList, entryPaths);
        for (String path : baseEntryPaths) {
            pathsAddedList.remove(path);
        }
        
        if (baseChangeSet != null) {
            // Only paths present in both sets with a different version count as modified.
            for (PathEntry basePathEntry : baseChangeSet.getEntries()) {
                PathEntry pathEntry = changeSet.getEntry(basePathEntry.getPath());
                if (pathEntry != null) {
                    if (pathEntry.getVersion() != basePathEntry.getVersion()) {
                        pathsModifiedList.add(basePathEntry.getPath());
                    }
                }
            }
        }
        
        // Deleted paths are the base paths minus the current paths.
        Collections.addAll(pathsDeletedList, baseEntryPaths);
        for (String path : entryPaths) {
            pathsDeletedList.remove(path);
        }
        
        String[] pathsAdded = pathsAddedList.toArray(new String[pathsAddedList.size()]);
        String[] pathsModified = pathsModifiedList.toArray(new String[pathsModifiedList.size()]);
        String[] pathsDeleted = pathsDeletedList.toArray(new String[pathsDeletedList.size()]);
        
        // Sorted so each getter returns paths in natural string order, whatever order the change
        // sets list them in.
        Arrays.sort(pathsAdded);
        Arrays.sort(pathsModified);
        Arrays.sort(pathsDeleted);
        
        return new ChangeSetDiff(baseChangeSet, changeSet, pathsAdded, pathsModified, pathsDeleted);
    }
    
    
    private final ChangeSet baseChangeSet;
    private final ChangeSet changeSet;
    private final String[] pathsAdded;
    private final String[] pathsModified;
    private final String[] pathsDeleted;
    
    /**
     * Stores the arrays without copying them. Only the getters clone.
     */
    ChangeSetDiff(ChangeSet baseChangeSet, ChangeSet changeSet, 
            String[] pathsAdded, String[] pathsModified, String[] pathsDeleted) {
        this.baseChangeSet = baseChangeSet;
        this.changeSet = changeSet;
        this.pathsAdded = pathsAdded;
        this.pathsModified = pathsModified;
        this.pathsDeleted = pathsDeleted;
    }
    
    /**
     * @return The paths added between the base change set and the current change set.
     */
    public String[] getAddedPaths() {
        // Returns a copy so callers cannot alter the stored result.
        return pathsAdded.clone();
    }
    
    /**
     * @return The version added at the given path between the base change set and the current change set.
     */
    public PathEntry getAddedPathEntry(String path) {
        if (!contains(pathsAdded, path)) {
            throw new IllegalArgumentException("Path was not added");
        }

        return changeSet.getEntry(path);
    }
    
    /**
     * @return The paths deleted between the base change set and the current change set.
     */
    public String[] getDeletedPaths() {
        return pathsDeleted.clone();
    }
    
    /**
     * @return The version deleted at the given path between the base change set and the current change set.
     */
    public PathEntry getDeletedPathEntry(String path) {
        if (!contains(pathsDeleted, path)) {
            throw new IllegalArgumentException("Path was not deleted");
        }
        // The base is never null here, since a null base yields no deleted paths.
        return baseChangeSet.getEntry(path);
    }
    
    /**
     * @return The paths modified between the base change set and the current change set.
     */
    public String[] getModifiedPaths() {
        return pathsModified.clone();
    }
    
    /**
     * @param path Specific path of a file modified between two change sets.
     * 
     * @return The latest modified version of the entry.
     */
    public PathEntry getModifiedPathEntry(String path) {
        if (!contains(pathsModified, path)) {
            throw new IllegalArgumentException("Path was not modified");
        }
        return changeSet.getEntry(path);
    }
    
    /**
     * @param path Specific path of a file modified between two change sets.
     * @return The original version of the entry, as found in the base change set.
     */
    public PathEntry getOriginalPathEntry(String path) {
        if (!contains(pathsModified, path)) {
            throw new IllegalArgumentException("Path was not modified");
        }
        // A path is listed as modified only when the base is non-null and also has that path.
        return baseChangeSet.getEntry(path);
    }
    
    /**
     * Linear scan. A null path throws NullPointerException from s.equals.
     */
    private boolean contains(String[] array, String s) {
        boolean contains = false;
        
        for (String temp : array) {
            if (s.equals(temp)) {
                contains = true;
                break;
            }
        }
        
        return contains;
    }
}
