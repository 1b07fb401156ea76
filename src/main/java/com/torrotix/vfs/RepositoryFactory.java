package com.torrotix.vfs;

import com.torrotix.vfs.cluster.NoOpRepositoryLocking;
import com.torrotix.vfs.cluster.RepositoryLocking;
import com.torrotix.vfs.search.IndexService;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.HashReferenceTracker;
import com.torrotix.vfs.util.ReferenceListener;
import com.torrotix.vfs.util.RepositoryChangesListener;
import com.torrotix.vfs.util.UUIDReferenceCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This object is responsible for creating Repository references that track 
 * singleton (cached) repository objects on a per-repository ID basis.
 */
public class RepositoryFactory
implements ReferenceListener{
    /** base directory where repositories are stored */
    private final File baseDir;
    /** Keeps all the data */
    private final FileStore fileStore;
    /** The index service. */
    private final IndexService indexService;
    /** Tracks the number of times a hash is referenced by a change set */
    private final HashReferenceTracker hashRefTracker;
    /**
     * Counts open ReferenceRepository objects per repository id. The constructor registers this
     * factory as a listener so referencesRemoved runs when a count drops.
     */
    private final UUIDReferenceCounter repoRefCounter = new UUIDReferenceCounter();
    /**
     * Holds at most one SingletonRepository per id. Every lookup or change to this map, together
     * with its count update, happens under synchronized(repoMap), so a lookup and its increment
     * form a single step.
     */
    private final Map<UUID, SingletonRepository> repoMap =
        new ConcurrentHashMap<UUID, SingletonRepository>();
    /**
     * This same list object is handed to every repository created later, so a listener added
     * afterwards is also seen by repositories that are already active.
     */
    private List<RepositoryChangesListener> repositoryChangesListeners = new ArrayList<RepositoryChangesListener>();
    /** Coordinates repository updates in a cluster */
    private final RepositoryLocking clusterLocking;

    public static RepositoryFactory createRepositoryFactory(
            File baseDir, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashRefTracker) {
        // No-op locking: only the in-process monitors order commits.
        return new RepositoryFactory(baseDir, fileStore, indexService, hashRefTracker, new NoOpRepositoryLocking());
    }
    
    public static RepositoryFactory createRepositoryFactoryWithClustering(File baseDir,
            FileStore fileStore, IndexService indexService, HashReferenceTracker hashRefTracker,
            RepositoryLocking clusterLocking) {
        return new RepositoryFactory(baseDir, fileStore, indexService, hashRefTracker, clusterLocking);
    }

    public void addRepositoryChangeListener(RepositoryChangesListener listener) {
        repositoryChangesListeners.add(listener);
    }

    /**
     * Constructor.
     * @param baseDir
     * The base directory containing repositories.
     * @param fileStore
     * The FileStore to which file contents are to be stored.
     */
    public RepositoryFactory(File baseDir,
            FileStore fileStore,
            IndexService indexService,
            HashReferenceTracker hashRefTracker) {
        this(baseDir, fileStore, indexService, hashRefTracker, new NoOpRepositoryLocking());
    }

    /**
     * Constructor
     * 
     * @param baseDir base directory where repositories are stored
     */
    private RepositoryFactory(File baseDir, FileStore fileStore, IndexService indexService,
            HashReferenceTracker hashRefTracker, RepositoryLocking clusterLocking) {

        this.baseDir = baseDir;
        this.fileStore = fileStore;
        this.indexService = indexService;
        this.hashRefTracker = hashRefTracker;
        this.repoRefCounter.addReferenceListener(this);
        this.clusterLocking = clusterLocking;
    }

    /**
     * Creates a new repository.
     * @return
     * The newly created repository.
     * @throws Exception
     */
    public Repository createRepository()
    throws Exception {
        UUID repoId = null;
        // Starts as null so at least one id is generated. Retries while the id belongs to an
        // active repository.
        while ((repoId == null) || this.repoMap.containsKey(repoId)) {
            repoId = UUID.randomUUID();
        }
        // For a new id no tip file exists, so init leaves the repository empty. The caller
        // receives the first reference, with a count of 1.
        return getRepository(repoId);
    }

    /**
     * Finds a change set repository by repository id
     * 
     * @param repositoryId
     * @return
     * @throws IOException
     */
    public Repository getRepository(UUID repositoryId)
    throws IOException {
        // create or retrieve the repository
        SingletonRepository repository = null;
        // Lookup, activation and increment share one lock so passivation cannot remove the
        // instance between get and increment.
        synchronized (this.repoMap) {
            repository = this.repoMap.get(repositoryId);
            if (repository == null) {
                // If activation throws an IOException, nothing is added to the map and the count
                // is not incremented.
                repository = activateRepository(repositoryId);
            }

            // increment the reference count
            this.repoRefCounter.increment(repositoryId);
        }

        // create the reference repository
        return new ReferenceRepository(this, repository);
    }

    /**
     * Deletes a repository.
     * @param repositoryId
     * @throws FileNotFoundException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public void deleteRepository(UUID repositoryId)
    throws FileNotFoundException, NoSuchAlgorithmException, IOException {
        synchronized (this.repoMap) {
            // retrieve the repository
            SingletonRepository repository = this.repoMap.get(repositoryId);
            // a repository that nobody references is not active: read it from its files
            if (repository == null && getTipFile(repositoryId).exists()) {
                // An unreferenced repository is activated without incrementing its count; the
                // remove below takes it out of the map again.
                repository = activateRepository(repositoryId);
            }
            if (repository == null) {
                // Neither active nor present on disk as a tip file.
                throw new FileNotFoundException("Repository " + repositoryId + " not found.");
            }

            // delete it and remove it from the map
            repository.delete();
            // Runs only if delete() returned normally; if delete() throws, the instance stays in
            // the map.
            this.repoMap.remove(repositoryId);
        }
    }

    /**
     * Adds a reference listener to be notified of referenced hashes that are
     * read or written through this repository. Reference listeners can be used
     * to manage a cache of hash references.
     * @param listener
     */
    public void addReferenceListener(ReferenceListener listener) {
        this.hashRefTracker.addReferenceListener(listener);
    }

    /**
     * Removes the specified reference listener.
     * @param listener
     */
    public void removeReferenceListener(ReferenceListener listener) {
        this.hashRefTracker.removeReferenceListener(listener);
    }

    /**
     * @see ReferenceListener#referencesRemoved(Object)
     */
    public void referencesRemoved(Object object) {
        // The counter reports its keys as plain objects; only UUID keys identify repositories.
        if (object instanceof UUID) {
            UUID repoId = (UUID) object;
            // passivate the repository once no references remain
            synchronized (this.repoMap) {
                // Checked again under the map lock because a getRepository call may have
                // incremented the count after it dropped. Passivating at that point would drop an
                // instance that is still referenced.
                if (this.repoRefCounter.get(repoId) <= 0) {
                    this.passivateRepository(repoId);
                }
            }
        }
    }

    /**
     * Releases a reference to a repository.
     */
    void closeReference(ReferenceRepository referenceRepository) {
        // Delegates to the shared repository, so this is the same id that getRepository
        // incremented.
        UUID repositoryId = referenceRepository.getId();
        this.repoRefCounter.decrement(repositoryId);
    }

    /**
     * @param repoId
     * The repository's identity.
     * @return
     * The pointer file that specifies the current version of the repository.
     */
    private File getTipFile(UUID repoId) {
        // For example, baseDir/<uuid>.tip. It holds the hash of the repository's latest change
        // set.
        return new File(this.baseDir, repoId.toString() + ".tip");
    }

    /**
     * @param repoId
     * The repository's identity.
     * @return
     * Associates a lock in the form of a file, with a given repository.
     */
    private File getLockFile(UUID repoId) {
        // For example, baseDir/<uuid>.locks. It holds the repository's locks as a JSON array.
        return new File(this.baseDir, repoId.toString() + ".locks");
    }

    /**
     * Creates a new repository instance. To initialize it, call
     * SingletonRepository.init().
     * @param repoId
     * The repository's unique identity.
     * @return
     * The Repository instance.
     */
    private SingletonRepository createSingletonRepositoryInstance(UUID repoId) {
        // The listener list is passed by reference, not copied.
        return new SingletonRepository(repoId, this.getTipFile(repoId),
            this.getLockFile(repoId), getFileStore(), getIndexService(), getHashRefTracker(), repositoryChangesListeners,
            clusterLocking);
    }

    /**
     * Converts a serialized repository into an active state.
     * @param repoId
     * The identifier of the repository to activate.
     * @return
     * The newly activated repository.
     */
    private SingletonRepository activateRepository(UUID repoId)
    throws IOException {
        // create the repository instance
        SingletonRepository repo = createSingletonRepositoryInstance(repoId);
        // init runs before put, so a read failure never leaves a partly loaded instance in the
        // map.
        repo.init();

        // add the repository to the internal map
        this.repoMap.put(repoId, repo);
        return repo;
    }

    /**
     * Converts an active repository into a serialized state.
     * @param repoId
     * The identifier of the repository to passivate.
     */
    private void passivateRepository(UUID repoId) {
        // update the internal map
        this.repoMap.remove(repoId);
    }

    /**
     * This should only be called once to cleanup the repository factory.
     * It will stop the reference counter and cached hash reference tracker.
     */
    public void shutdown() {
        // Stops the repository counter first, so no passivation notifications are raised while the
        // tracker is stopping.
        this.repoRefCounter.stop();
        this.hashRefTracker.stop();
    }

    /**
     * @return
     * The FileStore from which file contents are retrieved.
     */
    public FileStore getFileStore() {
        return fileStore;
    }

    /**
     * @return
     * The IndexService which serves as a map of file paths to file contents
     * for each repository in the system.
     */
    public IndexService getIndexService() {
        return indexService;
    }

    /**
     * @return
     * The HashReferenceTracker which allows listeners to track hash references
     * in the system (e.g. for invalidating cache entries).
     */
    public HashReferenceTracker getHashRefTracker() {
        return this.hashRefTracker;
    }
}
