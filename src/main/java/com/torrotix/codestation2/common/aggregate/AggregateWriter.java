package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

/**
 * Writes files that are added to an aggregate.
 */
public class AggregateWriter
    implements Closeable {
    private Aggregate aggr;
    private File permDir;
    private File tempDir;
    private File tableFile;
    private ItemTableRW table;
    private ItemTableRO roTable;
    private boolean aborted;
    private File permDataFile;
    private File tempDataFile;
    private OutputStream out;
    /**
     * Bytes written so far to the current temp data file; also the offset of the next stored item.
     */
    private long pos;
    /**
     * Set on every table change; after close() it tells whether a table was committed.
     */
    private boolean tableModified;
    /**
     * 64 KiB copy buffer, allocated on first use and shared by write() and writeZero().
     */
    private byte[] buffer;

    /**
     * Package-private constructor.
     * @param aggr the aggregate (not committed until this is closed)
     * @param table the table to commit
     * @param permDir the perm file directory
     * @param tempDir the temporary file directory
     * @param tableFile the table file to commit to
     */
    AggregateWriter(Aggregate aggr, ItemTableRW table,
            File permDir, File tempDir, File tableFile) {
        this.aggr = aggr;
        this.table = table;
        this.permDir = permDir;
        this.tempDir = tempDir;
        this.tableFile = tableFile;
    }

    /**
     * Gets the aggregate table that's to be written when this writer is
     * closed. This is the aggregate table as it currently stands, and the
     * results are undefined if the table is modified while iterating over it.
     * @return the table
     */
    public ItemTable getTable() {
        if (!isOpen()) {
            throw new IllegalStateException("writer closed");
        }
        if (roTable == null) {
            // Read-only view created once and reused; cleared when the writer closes or aborts.
            roTable = new ItemTableRO(table);
        }
        return roTable;
    }

    /**
     * @return true if the underlying aggregate is meta-only.
     */
    public boolean isMetaOnly() {
        if (!isOpen()) {
            throw new IllegalStateException("writer closed");
        }

        return table.isMetaOnly();
    }

    /**
     * @param metaOnly set to true if the underlying aggregate should be
     *            meta-only
     */
    public void setMetaOnly(boolean metaOnly) {
        if (!isOpen()) {
            throw new IllegalStateException("writer closed");
        }

        boolean old = table.isMetaOnly();
        table.setMetaOnly(metaOnly);

        // Only a real change marks the table modified, so setting the same value commits nothing.
        if (old != metaOnly) {
            tableModified = true;
        }
    }

    /**
     * Adds a file to the aggregate, or replaces and existing file. The aggregate is not modified until the writer is
     * closed.
     * @param typeWithFlags the aggregate item type, optionally with the
     *            meta-only flag (high bit)
     * @param path the aggregate path
     * @param in the input stream that provides the file or directory contents
     * @param digest null, if no digest or hash is to be calculated for this
     *            item; otherwise, the digest; used to calculate the hash and
     *            this method updates the digest with the data read from the
     *            input stream
     * @return the newly added item
     * @throws IOException if failed to write the aggregate
     */
    public AggregateItem write(int typeWithFlags, String path, InputStream in,
            MessageDigest digest) throws IOException {
        if (!isOpen()) {
            throw new IOException("writer closed");
        }

        // The high bit is the meta-only flag; such items, and items with no input, store no data
        // bytes.
        boolean metaOnly =
                ((typeWithFlags & 0x80000000) != 0);
        boolean writeData = !(metaOnly || in == null);

        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IOException("invalid path: " + path);
        }

        // Reset so state left in a reused digest does not leak into this item's hash.
        if (digest != null) {
            digest.reset();
        }

        if (writeData) {
            // Opened lazily, so a writer that stores no data never creates a temp data file.
            openDataFile();
        }

        // All items from one writer share a single data file at consecutive offsets, e.g. a
        // 100-byte item at 0 puts the next item at 100. Items without stored data get offset 0.
        long offset = pos;
        if (!writeData) {
            offset = 0L;
        }
        long length = 0L;

        // A meta-only item with input is still read to the end: it is hashed and its length
        // recorded, only its bytes are dropped.
        if (in != null) {
            initBuffer();
            int c;
            while ((c = in.read(buffer)) != -1) {
                if (digest != null) {
                    digest.update(buffer, 0, c);
                }
                if (writeData) {
                    out.write(buffer, 0, c);
                    pos += c;
                }
                length += c;
            }
        }

        String hash = createHash(digest);

        // Items without stored data name this placeholder file, as writeZero() does.
        String fname = ".torrotix-zero";
        if (writeData) {
            fname = tempDataFile.getName();
        }

        AggregateItem item =
                new AggregateItem(typeWithFlags, path, fname, offset, length);
        item.setHash(hash);

        table.add(item);
        tableModified = true;
        return item;
    }

    /**
     * Adds a file to the aggregate, or replaces an existing file. The {@code meta}'s digest is ignored and the new
     * digest is calculated if {@code digest} is non-null.
     * @param meta the new item's meta data
     * @param in the input stream that provides the file or directory contents
     * @param digest null, if no digest or hash is to be calculated for this
     *            item; otherwise, the digest; used to calculate the hash and
     *            this method updates the digest with the data read from the
     *            input stream
     * @return the newly added item
     * @throws IOException if failed to write the aggregate
     */
    public AggregateItem write(AggregateItemMeta meta, InputStream in,
            MessageDigest digest) throws IOException {
        AggregateItem item = write(meta.getTypeWithFlags(), meta.getPath(), in,
                digest);
        // Keep the computed hash over what updateFromMeta() sets; without a digest the meta's
        // values stand.
        String hash = item.getHash();
        item.updateFromMeta(meta);
        if (digest != null) {
            item.setHash(hash);
        }
        return item;
    }

    /**
     * Creates a (virtual) file filled with 0 bytes.
     * @param typeWithFlags the aggregate item type, optionally with the
     *            meta-only flag (high bit)
     * @param path the aggregate path
     * @param length the number of zero bytes
     * @param digest null, if no digest or hash is to be calculated for this
     *            item
     * @return the newly added item
     */
    public AggregateItem writeZero(int typeWithFlags, String path, long length,
            MessageDigest digest) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid length: " + length);
        }

        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }

        // Only the length is recorded; no zero bytes are written to any data file.
        AggregateItem item =
                new AggregateItem(typeWithFlags, path, ".torrotix-zero", 0, length);

        if (digest != null) {
            initBuffer();
            // Cleared because write() may have left file data in the shared buffer.
            Arrays.fill(buffer, (byte) 0);
            // Zeros are hashed in buffer-sized chunks, e.g. length 150000 gives 65536, 65536 and
            // 18928.
            for (long remaining = length; remaining > 0;) {
                int len = (remaining < buffer.length ? (int) remaining : buffer.length);
                digest.update(buffer, 0, len);
                remaining -= len;
            }
            String hash = createHash(digest);
            item.setHash(hash);
        }

        table.add(item);
        tableModified = true;

        return item;
    }

    /**
     * Creates a (virtual) file filled with 0 bytes. The {@code meta}'s digest is ignored and the new digest is
     * calculated if {@code digest} is non-null.
     * @param meta the new item's meta data
     * @param length the number of zero bytes
     * @param digest null, if no digest or hash is to be calculated for this
     *            item
     * @return the newly added item
     */
    public AggregateItem writeZero(AggregateItemMeta meta, long length,
            MessageDigest digest) {
        AggregateItem item =
                writeZero(meta.getTypeWithFlags(), meta.getPath(), length,
                        digest);
        String hash = item.getHash();
        item.updateFromMeta(meta);
        if (digest != null) {
            item.setHash(hash);
        }
        return item;
    }

    /**
     * Removes the item with the given path from this aggregate.
     * @param path the path of the item to be removed; case sensitive
     * @return the removed item, or null if no item
     * @throws IOException if failed to write the aggregate
     */
    public AggregateItem delete(String path)
            throws IOException {
        if (!isOpen()) {
            throw new IOException("writer closed");
        }

        path = Aggregate.sanitizePath(path);
        if (!Aggregate.isPathValid(path)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }

        // Null when no item has that path; the table then stays unmodified.
        AggregateItem result = table.remove(path);
        if (result != null) {
            tableModified = true;
        }

        return result;
    }

    /**
     * Aborts writing to the aggregate. The aggregate is not modified. It's OK to call this method multiple times.
     */
    public void abort()
            throws IOException {
        if (isOpen()) {
            aborted = true;

            OutputStream o = out;
            File f = tempDataFile;
            out = null;
            tempDataFile = null;
            // Nulling the table is what makes isOpen() false.
            table = null;
            roTable = null;
            // An aborted writer never reports the aggregate as modified.
            tableModified = false;

            try {
                if (o != null) {
                    o.close();
                }
            }
            finally {
                if (f != null) {
                    f.delete();
                }

                // The aggregate is notified even if closing the data stream throws.
                if (aggr != null) {
                    aggr.writerClosed();
                }
            }
        }
    }

    /**
     * Commits pending changes to the aggregate. It's OK to call this method multiple times.
     */
    public void close()
            throws IOException {
        if (isOpen()) {
            OutputStream o = out;
            File f = tempDataFile;
            // Fields are cleared before committing so the writer counts as closed even if the
            // commit fails, and a second close() does nothing.
            ItemTableRW t = table;
            out = null;
            tempDataFile = null;
            table = null;
            roTable = null;
            buffer = null;

            boolean ok = false;
            try {
                if (o != null) {
                    o.close();
                }

                if (f != null) {
                    permDataFile = new File(permDir, f.getName());
                    // The rename fails across volumes or onto an existing file; copying is the
                    // fallback.
                    if (!rename(f, permDataFile)) {
                        try {
                            copy(f, permDataFile);
                        }
                        catch (IOException e) {
                            throw (IOException) new IOException("could not commit data file").initCause(e);
                        }
                    }
                }

                // A brand-new table is written even with no changes so the aggregate gets a table
                // file.
                if ((tableModified) || (t.isNewTable())) {
                    commitFileTable(t);
                    // Makes isAggregateModified() true for a new table committed without changes.
                    tableModified = true;
                }

                ok = true;
            }
            finally {
                // On failure the committed data file is removed so no data file is left that the
                // table does not reference; aborted also makes getDataFile() throw.
                if (!ok) {
                    aborted = true;
                    if (permDataFile != null) {
                        permDataFile.delete();
                        permDataFile = null;
                    }
                }

                // After a successful rename the temp file no longer exists; this removes the
                // leftover after a copy or a failure.
                if (f != null) {
                    f.delete();
                }

                if (aggr != null) {
                    aggr.writerClosed();
                }
            }
        }
    }

    /**
     * @return the data file committed by this writer, or null if no data file was written
     * @throws IllegalStateException the writer is open or aborted
     */
    public File getDataFile() {
        if (isOpen()) {
            throw new IllegalStateException("writer open");
        }
        if (aborted) {
            throw new IllegalStateException("writer aborted");
        }
        return permDataFile;
    }

    /**
     * @return true if the underlying aggregate was modified
     * @throws IllegalStateException the writer is still open
     */
    public boolean isAggregateModified() {
        if (isOpen()) {
            throw new IllegalStateException("writer open");
        }
        return tableModified;
    }

    /**
     * @return true if the writer is open (ready to receive data)
     */
    public boolean isOpen() {
        return table != null;
    }

    /**
     * @return true if the writer has been aborted
     */
    public boolean isAborted() {
        return aborted;
    }

    /**
     * Renames data files in the perm directory and updates the items that
     * refer to them.
     * @param renaming map of old names to new: {@code Map<String, String>}
     *            with the keys and values being plain data file names (not
     *            paths) from the perm directory; must be one-to-one
     * @throws IOException failed to rename the old data file(s)
     */
    void renameDataFiles(Map<String, String> renaming)
            throws IOException {
        renaming = new HashMap<String, String>(renaming);
        // Two old names mapping to one new name would make one rename overwrite the other's file.
        if ((new HashSet<String>(renaming.values())).size() != renaming.size()) {
            throw new IllegalArgumentException("renaming is not one-to-one");
        }

        // Several items can share one data file; the file is renamed once and every such item is
        // updated.
        Set<String> renamed = new HashSet<String>();
        for (AggregateItem item : table) {
            String oldName = item.getDataFileName();
            String newName = renaming.get(oldName);

            if (newName != null) {
                item.setDataFileName(newName);
                tableModified = true;

                if (!renamed.contains(oldName)) {
                    File oldFile = new File(permDir, oldName);
                    File newFile = new File(permDir, newName);

                    if (!oldFile.renameTo(newFile)) {
                        // Only the failing item is reverted; items and files renamed before it
                        // keep their new names.
                        item.setDataFileName(oldName);
                        throw new IOException("could not rename data file " + oldName + " to " + newName);
                    }
                    renamed.add(oldName);
                }
            }
        }
    }

    private void openDataFile()
            throws IOException {
        if (out == null) {
            tempDataFile = getTempFile();
            makeParentDir(tempDataFile);
            out = new FileOutputStream(tempDataFile);
            pos = 0L;
        }
    }

    private void commitFileTable(ItemTableRW table)
            throws IOException {
        // The table goes to a temp file first so tableFile is only ever replaced whole, by a
        // rename.
        File temp = getTempFile();
        try {
            table.write(temp);

            // Fails, for example, when the temp directory is on another volume.
            if (commitFileTableOnSameVolume(temp)) {
                return;
            }

            if (commitFileTableOnDifferentVolume(temp)) {
                return;
            }

            // On Windows, retry a few times.
            if (Aggregate.isWindows() && commitFileTableOnWindows(temp)) {
                return;
            }
            throw new IOException("could not commit table file");
        }
        finally {
            // The temp table is removed whether or not any commit path succeeded.
            temp.delete();
        }
    }

    private boolean commitFileTableOnSameVolume(File newTable)
            throws IOException {
        return rename(newTable, tableFile);
    }

    private boolean commitFileTableOnDifferentVolume(File newTable)
            throws IOException {
        File parent = tableFile.getParentFile();
        // The copy is placed beside the table so the final rename stays within one directory.
        File temp = new File(parent, getTempName());
        try {
            copy(newTable, temp);
            return rename(temp, tableFile);
        }
        finally {
            temp.delete();
        }
    }

    private boolean commitFileTableOnWindows(File newTable)
            throws IOException {
        File backup = getBackupTableFile();
        int tries = 0;
        // Waits 25, 50, ..., 1600 ms between the 8 tries, about 3.2 s in all, with no wait after
        // the last try.
        for (int timeout = 25; true; timeout *= 2) {
            ++tries;

            // Try to rename current table so it doesn't block the new one.
            rename(tableFile, backup);
            if (commitFileTableOnSameVolume(newTable)) {
                backup.delete();
                return true;
            }

            if (commitFileTableOnDifferentVolume(newTable)) {
                backup.delete();
                return true;
            }

            if (tries >= 8) {
                // Retry failed. Restore backup, if possible.
                if (rename(backup, tableFile)) {
                    return false;
                }
                else {
                    if (!tableFile.isFile()) {
                        throw new IOException("could not commit table file or restore backup");
                    }
                    return false;
                }
            }

            Aggregate.sleep(timeout);
        }
    }

    private File getTempFile() {
        String name = getTempName();
        return new File(tempDir, name);
    }

    private File getBackupTableFile() {
        File parent = tableFile.getParentFile();
        // A new random suffix per commit; the same backup name is reused across all retries of
        // that commit.
        return new File(parent, tableFile.getName() + ".bak-" + getTempName());
    }

    private String getTempName() {
        // Locale.US keeps the name independent of the default locale.
        return UUID.randomUUID().toString().toLowerCase(Locale.US);
    }

    private void makeParentDir(File f)
            throws IOException {
        File parent = f.getParentFile();
        if (parent != null) {
            parent.mkdirs();
            // Checking isDirectory covers both a directory that already existed and one just
            // created.
            if (!parent.isDirectory()) {
                throw new IOException("Can't create directory " + parent.getAbsolutePath());
            }
        }
    }

    private void copy(File src, File dst)
            throws IOException {
        byte[] buffer = new byte[8192];
        int c;
        FileInputStream in = new FileInputStream(src);
        try {
            makeParentDir(dst);
            FileOutputStream out = new FileOutputStream(dst);
            try {
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * The rename file method has some limitations that make this little
     * function necessary. 1) The target parent directory may not exist. 2) The
     * rename will fail if the target (dst) file exists.
     * @param src the source file
     * @param dst the destination file
     * @return true if success
     */
    private boolean rename(File src, File dst) {
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
            if (!parent.isDirectory()) {
                return false;
            }
        }
        return src.renameTo(dst);
    }

    private String createHash(MessageDigest digest) {
        String result = null;
        if (digest != null) {
            String alg = digest.getAlgorithm();
            // digest() also resets the digest for reuse.
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            sb.append(alg);
            sb.append('{');
            // Result is the algorithm name followed by the uppercase hex digest in braces; null
            // when no digest is given.
            sb.append(Hex.encodeHex(bytes, false));
            sb.append('}');
            result = sb.toString();
        }
        return result;
    }

    private void initBuffer() {
        if (buffer == null) {
            buffer = new byte[65536];
        }
    }
}
