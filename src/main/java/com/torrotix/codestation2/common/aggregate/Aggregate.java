package com.torrotix.codestation2.common.aggregate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Aggregate: a bundle of items stored in a directory.
 * The directory holds the item table ({@value #TABLE_FILE_NAME}) and the
 * data files that the items refer to. Changes are made through an
 * {@link AggregateWriter} and committed when it is closed; items are read
 * through an {@link AggregateReader}.
 * 
 * Item paths are absolute forward-slash paths (e.g., "/dir/file.txt").
 */
public class Aggregate {
    //*************************************************************************
    // Constants
    //*************************************************************************

    /** Name of the item table file in the aggregate directory. */
    public static final String TABLE_FILE_NAME = ".torrotix-table";
    /** Name of the temporary directory in the aggregate directory. */
    static final String TEMP_DIR_NAME = ".torrotix-temp";


    //*************************************************************************
    // Fields
    //*************************************************************************

    /** Aggregate directory. */
    private final File dir;
    /** Open writer. Null if none. */
    private AggregateWriter writer;


    //*************************************************************************
    // Constructor
    //*************************************************************************

    /**
     * Create a new aggregate.
     * The directory is created when the first writer commits.
     * @param dir Aggregate directory. Not null.
     */
    public Aggregate(File dir) {
        // Checked here so a null directory fails at construction instead of at the first file
        // access.
        if (dir == null) {
            throw new NullPointerException("dir");
        }
        this.dir = dir;
    }


    //*************************************************************************
    // Methods
    //*************************************************************************

    /**
     * Gets the aggregate directory.
     * @return Directory. Not null.
     */
    public File getDirectory() {
        return dir;
    }

    /**
     * Opens a writer on this aggregate.
     * The writer starts from the current table; nothing is changed until
     * the writer is closed. Only one writer may be open at a time.
     * @return Writer. Not null.
     * @throws IOException If the table cannot be read.
     * @throws IllegalStateException If a writer is already open.
     */
    public synchronized AggregateWriter openWriter() throws IOException {
        // Only one writer at a time. The field is cleared only by writerClosed, so a writer that
        // is never closed blocks every later openWriter on this instance.
        if (writer != null) {
            throw new IllegalStateException("writer already open");
        }
        // The table is read before the field is set. If reading throws, writer stays null and
        // openWriter can be called again.
        ItemTableRW table = readTable();
        writer = new AggregateWriter(this, table, dir,
                new File(dir, TEMP_DIR_NAME), new File(dir, TABLE_FILE_NAME));
        return writer;
    }

    /**
     * Opens a reader on the committed state of this aggregate.
     * @param filter Path filter. If null, all items.
     * @return Reader. Not null.
     * @throws IOException If the table cannot be read.
     */
    public AggregateReader openReader(PathFilter filter) throws IOException {
        // Each reader gets a table read anew from disk, so it shares no table object with an open
        // writer.
        ItemTable table = new ItemTableRO(readTable());
        if (filter != null) {
            table = new ItemTableFiltered(table, filter);
        }
        return new AggregateReader(dir, table, null);
    }

    /**
     * Called by the open writer when it is closed or aborted.
     */
    synchronized void writerClosed() {
        // Synchronized like openWriter, so the check there sees the cleared field.
        writer = null;
    }

    /**
     * Reads the committed table. Empty if none.
     */
    private ItemTableRW readTable() throws IOException {
        ItemTableRW table = new ItemTableRW();
        table.read(new File(dir, TABLE_FILE_NAME));
        return table;
    }


    //*************************************************************************
    // Static Methods
    //*************************************************************************

    /**
     * Tests whether a path is a valid item path: absolute ("/a/b"),
     * forward slashes only, no empty, "." or ".." segments, no trailing
     * slash, no control characters.
     * @param path Path. May be null.
     * @return True if valid.
     */
    public static boolean isPathValid(String path) {
        // Length below 2 rejects "" and "/": the root itself is not an item path.
        if (path == null || path.length() < 2 || path.charAt(0) != '/'
                || path.endsWith("/")) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Rejects control characters below 0x20, DEL and backslash. On Windows a backslash
            // would act as a separator.
            if (c < 0x20 || c == 0x7f || c == '\\') {
                return false;
            }
        }
        // The -1 limit keeps empty strings, so "/a//b" splits to ["a", "", "b"] and the empty
        // segment is rejected.
        for (String segment : path.substring(1).split("/", -1)) {
            if (segment.length() == 0 || ".".equals(segment)
                    || "..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Brings a path into item path form without changing its meaning:
     * backslashes become forward slashes, repeated slashes are collapsed,
     * a leading slash is added and a trailing slash removed.
     * The result still has to pass {@link #isPathValid(String)}.
     * @param path Path. May be null.
     * @return Sanitized path. Null if path is null.
     */
    public static String sanitizePath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        // Collapses runs of slashes, e.g. "a//b" becomes "a/b".
        p = p.replaceAll("/{2,}", "/");
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // The length check keeps "/" itself. For example "dir\" becomes "/dir/" and then "/dir".
        // An empty input gives "/", which isPathValid rejects.
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Sanitizes a path and also resolves its "." and ".." segments
     * (".." above the root is dropped). Unsafe: the meaning of the path may
     * change; used to convert items stored in an older form.
     * @param path Path. Not null.
     * @return Sanitized path.
     */
    public static String unsafeSanitize(String path) {
        List<String> segments = new ArrayList<String>();
        // Without a limit, split drops trailing empty strings. The leading empty string is skipped
        // by the length test. For example "/a/./b/../../../c" gives "/c".
        for (String segment : sanitizePath(path).split("/")) {
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
            }
            else if (segment.length() > 0 && !".".equals(segment)) {
                segments.add(segment);
            }
        }
        StringBuilder b = new StringBuilder();
        for (String segment : segments) {
            b.append('/').append(segment);
        }
        // If every segment is consumed, the result is the root "/".
        return b.length() == 0 ? "/" : b.toString();
    }

    /**
     * Formats an item type for display.
     * @param type Type, including flags.
     * @return Type number, followed by "|meta" if meta-only.
     */
    public static String typeToString(int type) {
        // The low 31 bits hold the type number and the high bit is the meta-only flag, e.g.
        // 0x80000003 gives "3|meta".
        String s = String.valueOf(type & 0x7fffffff);
        if ((type & 0x80000000) != 0) {
            s += "|meta";
        }
        return s;
    }

    /**
     * @return True if running on Windows.
     */
    static boolean isWindows() {
        String os = System.getProperty("os.name", "");
        // Locale.US keeps the lowercasing independent of the default locale.
        return os.toLowerCase(Locale.US).startsWith("windows");
    }

    /**
     * Sleeps. An interrupt ends the sleep and is kept as the thread's
     * interrupt status.
     * @param millis Milliseconds.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // The interrupt ends the sleep early. Restoring the status lets callers still see it.
            Thread.currentThread().interrupt();
        }
    }
}
