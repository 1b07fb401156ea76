// Stand-in for the maker's helper com.torrotix.commons.util.IO (not served by any registry),
// written from its callers; the work is handed on to commons-io, commons-codec and java.nio.file.
package com.torrotix.commons.util;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

/**
 * Static helpers on streams and files.
 */
public final class IO {

    /** An output stream that discards everything written to it. */
    public static final OutputStream NULL = NullOutputStream.INSTANCE;

    private static final int BUFFER_SIZE = 8192;

    private IO() {
    }

    /**
     * @return the UTF-8 charset.
     */
    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Read the rest of a stream as UTF-8 text. The stream is not closed.
     */
    public static String readText(InputStream input) throws IOException {
        return readText(input, utf8());
    }

    /**
     * Read the rest of a stream as text in the given charset. The stream is not closed.
     */
    public static String readText(InputStream input, Charset charset) throws IOException {
        return IOUtils.toString(input, charset);
    }

    /**
     * Read a whole file as UTF-8 text.
     */
    public static String readTextFile(File file) throws IOException {
        return readTextFile(file, utf8());
    }

    /**
     * Read a whole file as text in the given charset.
     */
    public static String readTextFile(File file, Charset charset) throws IOException {
        return FileUtils.readFileToString(file, charset);
    }

    /**
     * Write text to a file in the given charset, replacing its content.
     */
    public static void writeTextFile(File file, String text, Charset charset) throws IOException {
        FileUtils.writeStringToFile(file, text, charset);
    }

    /**
     * Write text to a stream in the given charset. The stream is flushed, not closed.
     */
    public static void writeText(OutputStream output, String text, Charset charset) throws IOException {
        output.write(text.getBytes(charset));
        output.flush();
    }

    /**
     * @return a buffered reader of the file in the given charset.
     */
    public static Reader reader(File file, Charset charset) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
    }

    /**
     * @return a writer on the stream in the given charset.
     */
    public static Writer writer(OutputStream output, Charset charset) {
        return new OutputStreamWriter(output, charset);
    }

    /**
     * @return a buffered stream writing to the file (created or truncated).
     */
    public static OutputStream openOutput(File file) throws IOException {
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * @return a data output stream on the given stream.
     */
    public static DataOutputStream data(OutputStream output) {
        return new DataOutputStream(output);
    }

    /**
     * @return a stream that updates the digest with every byte written through it.
     */
    public static DigestOutputStream digest(OutputStream output, MessageDigest digest) {
        return new DigestOutputStream(output, digest);
    }

    /**
     * @return a new SHA-256 message digest.
     */
    public static MessageDigest sha256Digester() {
        return DigestUtils.getSha256Digest();
    }

    /**
     * Copy a stream to its end into a file (created or replaced). The input is not closed.
     */
    public static void copy(InputStream input, File file) throws IOException {
        copyAndDigest(input, file);
    }

    /**
     * Copy a file to another file (replaced if it exists).
     */
    public static void copy(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    /**
     * Copy a stream to its end into another. Neither stream is closed.
     *
     * @return the number of bytes copied.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        return IOUtils.copyLarge(input, output);
    }

    /**
     * Copy up to <code>length</code> bytes from one stream to another. Neither stream is closed.
     *
     * @return the number of bytes NOT copied because the input ended first (0 when all were copied).
     */
    public static long copy(InputStream input, OutputStream output, long length) throws IOException {
        return length - IOUtils.copyLarge(input, output, 0, length);
    }

    /**
     * Copy up to <code>length</code> bytes from one stream to another, updating the digests with
     * every byte copied. Neither stream is closed.
     *
     * @return the number of bytes NOT copied because the input ended first (0 when all were copied).
     */
    public static long copyAndDigest(InputStream input, OutputStream output, long length,
            MessageDigest... digests) throws IOException {
        return length - copyDigesting(input, output, length, digests);
    }

    /**
     * Copy up to <code>length</code> bytes from a stream into a file (created or replaced),
     * updating the digests with every byte copied. The input is not closed.
     *
     * @return the number of bytes NOT copied because the input ended first (0 when all were copied).
     */
    public static long copyAndDigest(InputStream input, File file, long length, MessageDigest... digests)
            throws IOException {
        OutputStream output = openOutput(file);
        try {
            return length - copyDigesting(input, output, length, digests);
        }
        finally {
            output.close();
        }
    }

    /**
     * Copy a stream to its end into a file (created or replaced), updating the digests with every
     * byte copied. The input is not closed.
     */
    public static void copyAndDigest(InputStream input, File file, MessageDigest... digests)
            throws IOException {
        copyAndDigest(input, file, Long.MAX_VALUE, digests);
    }

    /** @return the number of bytes copied, at most <code>length</code>. */
    private static long copyDigesting(InputStream input, OutputStream output, long length,
            MessageDigest[] digests) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long copied = 0;
        while (copied < length) {
            int count = input.read(buffer, 0, (int) Math.min(buffer.length, length - copied));
            if (count < 0) {
                break;
            }
            for (MessageDigest digest : digests) {
                digest.update(buffer, 0, count);
            }
            output.write(buffer, 0, count);
            copied += count;
        }
        return copied;
    }

    /**
     * Delete a file, or a directory with all its content. Symbolic links are deleted, not followed.
     * Nothing happens if the file does not exist.
     *
     * @throws IOException if something could not be deleted.
     */
    public static void delete(File file) throws IOException {
        if (file.exists() || Files.isSymbolicLink(file.toPath())) {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * Move a file or directory, replacing the target if it exists.
     */
    public static void move(File source, File target) throws IOException {
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            delete(target);
        }
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Create a directory and its missing parents.
     *
     * @throws IOException if the directory could not be created.
     */
    public static void mkdirs(File directory) throws IOException {
        FileUtils.forceMkdir(directory);
    }

    /**
     * Close a stream or other resource; nothing happens when it is <code>null</code>.
     */
    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Close a resource (null-safe).
     *
     * @param quiet when true, an error on closing is swallowed (e.g. because another error is
     * already on its way); when false it is thrown.
     */
    public static void closeSafely(Closeable closeable, boolean quiet) throws IOException {
        if (quiet) {
            IOUtils.closeQuietly(closeable);
        }
        else {
            close(closeable);
        }
    }
}
