/*
 * Builds and holds, per registration name, a file store, a repository factory and an optional
 * search service, all rooted in fixed subdirectories of one base path. Callers reach a single
 * shared instance, set cluster locking first if they need it, register each name, and then look up
 * the parts by that name.
 */
package com.torrotix.vfs.util;

import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.cluster.RepositoryLocking;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.search.SearchService;
import com.torrotix.vfs.store.DirectoryBasedFileStorageAlgorithm;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.store.StagingDirectoryFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.FSDirectory;

public class VFSHelper {
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static final VFSHelper instance = new VFSHelper();
    public static VFSHelper getInstance() {
        return instance;
    }

    private Map<String, FileStore> fileStoreMap;
    private Map<String, RepositoryFactory> repositoryFactoryMap;
    private Map<String, SearchService> searchServiceMap;
    /**
     * Read only while registering, so factories built before this is set stay non-clustered.
     */
    private RepositoryLocking repositoryLocking;

    private VFSHelper() {
        fileStoreMap = new HashMap<String, FileStore>();
        repositoryFactoryMap = new HashMap<String, RepositoryFactory>();
        searchServiceMap = new HashMap<String, SearchService>();
    }

    /**
     * Creates the file store, reference tracker and repository factory below basePath
     * and registers them under the given name.
     */
    public void registerVFSRepository(File basePath, String name, StagingDirectoryFactory stagingFactory, boolean useSearch) throws IOException {
        File vfsFilesFile = new File(basePath, "files");
        File vfsRepositoriesFile = new File(basePath, "repositories");
        File vfsReferencesFile = new File(basePath, "references");


        // Stays null when search is off and is handed to the factory as null.
        IndexService vfsIndex = null;
        if (useSearch) {
            File vfsIndexFile = new File(basePath, "index");
            // An IOException from opening the "index" subdirectory leaves the method before
            // anything is registered under the name.
            FSDirectory vfsDirectory = FSDirectory.open(vfsIndexFile);
            vfsIndex = new IndexService(vfsDirectory);
        }

        DirectoryBasedFileStorageAlgorithm algorithm
            = new DirectoryBasedFileStorageAlgorithm();
        FileStore fileStore = new FileStore(
            algorithm,
            vfsFilesFile,
            stagingFactory);

        HashReferenceTracker tracker = new HashReferenceTracker(vfsReferencesFile);

        // When locking has been set, the clustered factory shares it; otherwise a plain factory is
        // built from the same parts.
        RepositoryFactory repositoryFactory = repositoryLocking == null
                ? RepositoryFactory.createRepositoryFactory(vfsRepositoriesFile, fileStore,
                        vfsIndex, tracker)
                : RepositoryFactory.createRepositoryFactoryWithClustering(vfsRepositoriesFile,
                        fileStore, vfsIndex, tracker, repositoryLocking);

        // A name that is already registered has its store and factory replaced.
        this.fileStoreMap.put(name, fileStore);
        this.repositoryFactoryMap.put(name, repositoryFactory);

        // Without search, nothing is added to this map, so looking the name up there finds no
        // service from this call.
        if (useSearch) {
            SearchService vfsSearch = new SearchService(repositoryFactory, vfsIndex);
            this.searchServiceMap.put(name, vfsSearch);
        }
    }

    /**
     * Registers the {@link RepositoryLocking} implementation to use when clustering.
     * Needs to be set before any VFS repositories are registered.
     */
    public void setRepositoryLocking(RepositoryLocking repositoryLockingIn) {
        this.repositoryLocking = repositoryLockingIn;
    }

    /**
     * @param name the name the FileStore was registered under
     */
    public FileStore getFileStore(String name) {
        // Returns null for a name that was never registered.
        return this.fileStoreMap.get(name);
    }

    public RepositoryFactory getRepositoryFactory(String name) {
        return this.repositoryFactoryMap.get(name);
    }

    public SearchService getSearchService(String name) {
        return this.searchServiceMap.get(name);
    }
}
