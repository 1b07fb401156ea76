/*
 * Rebuilds the references index of a content store under baseDir, then deletes stored files that
 * nothing reachable refers to. run drives it. scan reads each repository tip hash and walks the
 * change sets from those tips through their parents, collecting every reachable hash into
 * fileHashes and one reference line per content, metadata or labels hash into referenceFileMap.
 * rebuildReferences rewrites each references file from that map. A second scan recomputes the same
 * state from scratch, and cleanOrphanedFiles deletes files under files/ whose names are not in
 * fileHashes. The three collections are shared instance state that scan replaces and the later
 * steps only read.
 */
package com.torrotix.vfs.store;

import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.Encoding;
import com.torrotix.vfs.common.EncodingUtil;
import com.torrotix.vfs.common.Hash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class ReferenceRebuilder {
    private static String SEPARATOR = ",";
    private static Logger log = Logger.getLogger(ReferenceRebuilder.class);
    
    private File baseDir;
    /**
     * Every hash reachable from a tip: tips, parent change sets, change-set metadata and labels,
     * and entry content and metadata hashes; cleanOrphanedFiles deletes any stored file not named
     * here.
     */
    private Set<Hash> fileHashes;
    /**
     * Work list of change sets; scan appends parents while iterating over it by index, and the
     * contains checks keep each change set in it once, so a cycle of parents cannot loop forever.
     */
    private List<Hash> changeSetsToParse;
    /**
     * Reference lines grouped by the references file they belong to; several hashes share one file
     * when their first four characters match.
     */
    private Map<File, List<ReferencesFileLine>> referenceFileMap;
    
    public ReferenceRebuilder(File baseDir) {
        this.baseDir = baseDir;
        FileUtils.assertDirectory(baseDir);
    }
    
    /**
     * The second scan starts over with fresh collections, so cleanOrphanedFiles decides from the
     * tips and change sets as they read after the rebuild.
     */
    public void run() {
        scan();
        rebuildReferences();
        scan();
        cleanOrphanedFiles();
    }
    
    private void scan() {
        // Fresh collections on every call, so calling scan twice does not accumulate hashes or
        // lines.
        this.fileHashes = new HashSet<Hash>();
        this.changeSetsToParse = new ArrayList<Hash>();
        this.referenceFileMap = new HashMap<File, List<ReferencesFileLine>>();
        
        try {
            File repositoriesDir = new File(this.baseDir, "repositories");
            // With no repositories directory all collections stay empty, so rebuildReferences
            // writes nothing and cleanOrphanedFiles treats every stored file as orphaned.
            if (repositoriesDir.exists()) {
                File[] repoFiles = repositoriesDir.listFiles();
                int numFiles = repoFiles.length;
                log.debug("Found " + numFiles + " repositories.");
                long startTime = System.currentTimeMillis();
                
                // look at each repo and add its head change set to the list of change sets to parse
                for (int i = 0; i < numFiles; i++) {
                    File repoFile = repoFiles[i];
                    // only the tip files: the lock files beside them hold no hash
                    if (repoFile.isFile() && repoFile.getName().endsWith(".tip")) {
                        String changeSetHashStr = IO.readTextFile(repoFile);
                        Hash changeSetHash = Hash.hashForString(changeSetHashStr);
                        // The tip change set file itself is kept, but it gets no reference line.
                        fileHashes.add(changeSetHash);
                        if (!changeSetsToParse.contains(changeSetHash)) {
                            changeSetsToParse.add(changeSetHash);
                        }
                    }
                    printProgress(startTime, numFiles, i, "scanning");
                }
    
                startTime = System.currentTimeMillis();
                log.debug("Initially found " + changeSetsToParse.size() + " change sets. " +
                        "This number will " + "grow as parent change sets are detected.");
                
                // loop over the change sets found
                for (int i = 0; i < changeSetsToParse.size(); i++) {
                    Hash changeSetHash = changeSetsToParse.get(i);
                    File changeSetFile = getFileForHash(changeSetHash.getValue());
                    try {
                        String changeSetJsonString = IO.readTextFile(changeSetFile);
                        JSONObject changeSetJson = new JSONObject(changeSetJsonString);
                        parseChangeSetJson(changeSetHash, changeSetJson);
                    }
                    catch (FileNotFoundException e) {
                        log.debug("Could not find change set file at " + changeSetFile + ". Skipping it.");
                    }
                    printProgress(startTime, changeSetsToParse.size(), i, "scanning");
                }
            }
        }
        catch (Exception e) {
            // Any failure is wrapped here, including a hash shorter than four characters in
            // getFileForHash.
            throw new RuntimeException("There was an error while determining all file hashes.", e);
        }
    }
    
    private void rebuildReferences() {
        log.debug("Rebuilding references files...");
        
        try {
            int currFile = 0;
            int numFilesToRebuild = this.referenceFileMap.size();
            long startTime = System.currentTimeMillis();
            // One digest is reused across all files; it hashes each file's bytes as they pass
            // through the DigestOutputStream.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            
            for (Map.Entry<File, List<ReferencesFileLine>> entry : this.referenceFileMap.entrySet()) {
                File referencesFile = entry.getKey();
                List<ReferencesFileLine> referenceLines = entry.getValue();
                // the trailer of the previous file went through the digest too
                digest.reset();
                
                // Creates references/xx/yy if needed; FileOutputStream then truncates any existing
                // file, while references files with no entry in the map are left as they are.
                referencesFile.getParentFile().mkdirs();
                DigestOutputStream output = IO.digest(new FileOutputStream(referencesFile), digest);
                PrintWriter writer = null;
                
                try {
                    writer = new PrintWriter(output);
                    for (ReferencesFileLine line : referenceLines) {
                        // Each line reads contentHash,repoId,changeSetHash and ends with the
                        // platform line separator from println.
                        writer.print(line.getContentHash());
                        writer.print(SEPARATOR); // comma
                        writer.print(line.getRepoId());
                        writer.print(SEPARATOR); // comma
                        writer.println(line.getChangeSetHash());
                        // PrintWriter buffers internally, so without this flush the last bytes
                        // would not reach the digest before hashForDigest reads it.
                        writer.flush();
                    }
                    // The trailer holds the hash of the lines above it plus two separators; a file
                    // with two lines ends with a third line of the form <hash>,, with no newline.
                    Hash refFileHash = hashForDigest(digest);
                    writer.print(refFileHash);
                    writer.print(SEPARATOR); // comma
                    writer.print(SEPARATOR); // comma
                    writer.flush();
                }
                finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
                // currFile is zero-based; printProgress adds one.
                printProgress(startTime, numFilesToRebuild, currFile++, "rebuilding");
            }
        }
        catch (IOException e) {
            throw new RuntimeException("Error adding reference files.", e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Could not find SHA-256 hashing algorithm.", e);
        }
    }
    
    private void cleanOrphanedFiles() {
        try {
            List<File> filesToClean = new ArrayList<File>();
            File filesDir = new File(this.baseDir, "files");
            if (filesDir.exists()) {
                // Only files exactly three levels down, at files/xx/yy/name, are considered;
                // anything else is left alone.
                for (File firstHashDir : filesDir.listFiles()) {
                    if (firstHashDir.isDirectory()) {
                        for (File secondHashDir : firstHashDir.listFiles()) {
                            if (secondHashDir.isDirectory()) {
                                // each "file" under the second hash directory
                                for (File file : secondHashDir.listFiles()) {
                                    if (file.isFile()) {
                                        String fileName = file.getName();
                                        
                                        // stored files are named by their SHA-256 hash value
                                        String fileNameAsHash = "SHA-256{" + fileName + "}";
                                        // The bare name is wrapped so Hash.hashForString can build
                                        // a Hash to look up in fileHashes.
                                        Hash fileHash = Hash.hashForString(fileNameAsHash);
                                        if (!this.fileHashes.contains(fileHash) && file.exists()) {
                                            filesToClean.add(file);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Deleting starts only after the whole tree is listed, so no directory changes while
            // it is being iterated.
            long startTime = System.currentTimeMillis();
            int numFilesToClean = filesToClean.size();
            for (int i = 0; i < numFilesToClean; i++) {
                File file = filesToClean.get(i);
                String fileName = file.getName();
                boolean deleted = file.delete();
                // A failed delete is only logged; the file stays and the run goes on.
                if (!deleted) {
                    log.debug("Unable to delete " + fileName);
                }
                printProgress(startTime, numFilesToClean, i, "cleaning");
            }
        }
        catch (Exception e) {
            throw new RuntimeException("There was an error while cleaning up orphaned files.", e);
        }
    }
    
    private void parseChangeSetJson(Hash changeSetHash, JSONObject changeSetJson) throws Exception {
        // getString throws when repoId is missing, which aborts the whole scan. The optString
        // fields below return an empty string when absent, and isBlank skips them.
        String repoId = changeSetJson.getString("repoId");
        
        String parentHashStr = changeSetJson.optString("parent");
        if (!StringUtils.isBlank(parentHashStr)) {
            Hash parentHash = Hash.hashForString(parentHashStr);
            // The parent file is kept and queued for parsing, but like a tip it gets no reference
            // line.
            this.fileHashes.add(parentHash);
            if (!this.changeSetsToParse.contains(parentHash)) {
                this.changeSetsToParse.add(parentHash);
            }
        }
        
        String metadataHashStr = changeSetJson.optString("metadata");
        if (!StringUtils.isBlank(metadataHashStr)) {
            Hash metadataHash = Hash.hashForString(metadataHashStr);
            this.fileHashes.add(metadataHash);
            addToReferenceFileMap(metadataHash, repoId, changeSetHash);
        }
        
        // the label file of the change set is kept and referenced as the repository does
        String labelsHashStr = changeSetJson.optString("labels");
        if (!StringUtils.isBlank(labelsHashStr)) {
            Hash labelsHash = Hash.hashForString(labelsHashStr);
            this.fileHashes.add(labelsHash);
            addToReferenceFileMap(labelsHash, repoId, changeSetHash);
        }
        
        // entries is required; a change set without it makes getJSONArray throw.
        JSONArray entries = changeSetJson.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            parseEntryJson(repoId, changeSetHash, entries.getJSONObject(i));
        }
    }
    
    /**
     * An entry may carry a content hash, a metadata hash, both or neither. Each one present is
     * kept and given a reference line for this repo and change set.
     */
    private void parseEntryJson(String repoId, Hash changeSetHash, JSONObject entryJson) throws Exception {
        String contentHashStr = entryJson.optString("contentHash");
        if (!StringUtils.isBlank(contentHashStr)) {
            Hash contentHash = Hash.hashForString(contentHashStr);
            this.fileHashes.add(contentHash);
            addToReferenceFileMap(contentHash, repoId, changeSetHash);
        }
        
        String metadataHashStr = entryJson.optString("metadataHash");
        if (!StringUtils.isBlank(metadataHashStr)) {
            Hash metadataHash = Hash.hashForString(metadataHashStr);
            this.fileHashes.add(metadataHash);
            addToReferenceFileMap(metadataHash, repoId, changeSetHash);
        }
    }
    
    private File getFileForHash(String hash) {
        // Lays files out by hash prefix, e.g. abcd1234 maps to files/ab/cd/abcd1234; a value
        // shorter than four characters throws StringIndexOutOfBoundsException.
        String firstDir = hash.substring(0, 2);
        String secondDir = hash.substring(2, 4);
        return new File(this.baseDir, "files" + File.separator + firstDir + File.separator + secondDir + File.separator + hash);
    }
    
    private File getReferencesFileForHash(String hash) {
        String firstDir = hash.substring(0, 2);
        String secondDir = hash.substring(2, 4);
        // Unlike getFileForHash, every hash with the same first four characters shares the single
        // file references/ab/cd/references.
        return new File(this.baseDir, "references" + File.separator + firstDir + File.separator + secondDir + File.separator + "references");
    }
    
    private void addToReferenceFileMap(Hash contentHash, String repoId, Hash changeSetHash) {
        File referencesFile = getReferencesFileForHash(contentHash.getValue());
        ReferencesFileLine line = new ReferencesFileLine(contentHash, repoId, changeSetHash);
        // Lines are appended in discovery order and never deduplicated, so a hash added by several
        // change sets gets one line per call.
        List<ReferencesFileLine> referenceFileLines = this.referenceFileMap.get(referencesFile);
        if (referenceFileLines == null) {
            referenceFileLines = new ArrayList<ReferencesFileLine>();
            this.referenceFileMap.put(referencesFile, referenceFileLines);
        }
        referenceFileLines.add(line);
    }

    private Hash hashForDigest(MessageDigest digest) {
        EncodingUtil util = new EncodingUtil();
        // digest() also resets the MessageDigest; the result is hex-encoded and labelled with the
        // digest's algorithm name, here SHA-256.
        return new Hash(digest.getAlgorithm(), util.encode(Encoding.Hex, digest.digest()), Encoding.Hex);
    }

    private void printProgress(long startTime, int total, int curr, String activity) {
        // Turns the zero-based index into a count so a message is logged after every 1000th item.
        // For example, index 1999 of 5000 after 10000 ms gives 2000 done at 5 ms each, and 3000 ×
        // 5 = 15000 ms remaining.
        curr++;
        if (curr % 1000 == 0) {
            long durationMillis = System.currentTimeMillis() - startTime;
            Duration currentDuration = new Duration(durationMillis);
            String durationStr = currentDuration.getLeastUnit().trim();
            StringBuilder sb = new StringBuilder();
            sb.append("Completed ").append(activity).append(" ").append(curr).append(" of ").append(total).append(" files in ").append(durationStr).append(".");
            // No estimate once all items are done; curr is at least 1 here, so the division below
            // cannot divide by zero.
            if (curr < total) {
                // Integer division truncates, so the estimate can fall short by up to one
                // millisecond per remaining item.
                long averageDurationMillis = durationMillis/curr;
                long timeRemainingMillis = (total - curr) * averageDurationMillis;
                Duration timeRemaining = new Duration(timeRemainingMillis);
                String timeRemainingStr = timeRemaining.getLeastUnit();
                sb.append(" Estimated time remaining: ").append(timeRemainingStr.trim()).append(".");
            }
            log.debug(sb.toString());
        }
    }
}
