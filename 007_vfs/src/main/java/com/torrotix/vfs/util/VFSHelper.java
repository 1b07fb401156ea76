package com.torrotix.vfs.util;

import com.torrotix.vfs.RepositoryFactory;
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

    private static final VFSHelper instance = new VFSHelper();

    public static VFSHelper getInstance() {
        return instance;
    }

    private Map<String, FileStore> fileStoreMap
        = new HashMap<String, FileStore>();
    private Map<String, RepositoryFactory> repositoryFactoryMap
        = new HashMap<String, RepositoryFactory>();
    private Map<String, SearchService> searchServiceMap
        = new HashMap<String, SearchService>();

    private VFSHelper() {
    }

    public void registerVFSRepository(File basePath,
                                      String name,
                                      StagingDirectoryFactory stagingFactory,
                                      boolean useSearch) 
            throws IOException {

        File vfsFilesFile = new File(basePath, "files");
        File vfsRepositoriesFile = new File(basePath, "repositories");
        File vfsReferencesFile = new File(basePath, "references");
        IndexService vfsIndex = null;

        if (useSearch) {
            File vfsIndexFile = new File(basePath, "index");
            FSDirectory vfsDirectory = FSDirectory.open(vfsIndexFile);
            vfsIndex = new IndexService(vfsDirectory);
        }

        DirectoryBasedFileStorageAlgorithm algorithm
                = new DirectoryBasedFileStorageAlgorithm();
        FileStore fileStore = new FileStore(algorithm, vfsFilesFile, stagingFactory);
        HashReferenceTracker tracker = new HashReferenceTracker(vfsReferencesFile);
        RepositoryFactory vfsFactory = new RepositoryFactory(vfsRepositoriesFile,
                fileStore, vfsIndex, tracker);

        fileStoreMap.put(name, fileStore);
        repositoryFactoryMap.put(name, vfsFactory);

        if (useSearch) {
            SearchService vfsSearch = new SearchService(vfsFactory, vfsIndex);
            searchServiceMap.put(name, vfsSearch);
        }
    }

    public FileStore getFileStore(String name) {
        return fileStoreMap.get(name);
    }

    public RepositoryFactory getRepositoryFactory(String name) {
        return repositoryFactoryMap.get(name);
    }

    public SearchService getSearchService(String name) {
        return searchServiceMap.get(name);
    }
}
