package com.torrotix.vfs.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A content hash: the name of the digest algorithm and the encoded digest value.
 * Its text form is <code>ALGORITHM{value}</code>, for example <code>SHA-256{9f86d0...}</code>.
 */
public class Hash implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The algorithm is any run of characters other than braces, whitespace and commas; the value
     * is hex digits of either case. For example, "SHA-256{ab01}" gives "SHA-256" and "ab01".
     */
    private static final Pattern HASH_PATTERN = Pattern.compile("([^{}\\s,]+)\\{([0-9a-fA-F]+)\\}");

    private final String algorithm;
    private final String value;
    private final Encoding encoding;

    /**
     * @param algorithm the name of the digest algorithm, e.g. "SHA-256"
     * @param value the encoded digest value
     * @param encoding the encoding of the value
     */
    public Hash(String algorithm, String value, Encoding encoding) {
        this.algorithm = algorithm;
        this.value = value;
        this.encoding = encoding;
    }

    /**
     * @param text the text form of a hash, <code>ALGORITHM{value}</code>
     * @return the hash
     * @throws IllegalArgumentException if the text is not the text form of a hash
     */
    public static Hash hashForString(String text) {
        // Surrounding whitespace is ignored, and null is rejected with the same exception as
        // malformed text.
        Matcher matcher = text == null ? null : HASH_PATTERN.matcher(text.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Not a hash: '" + text + "'");
        }
        // The value keeps the case it was written in. Because equals compares the value text, "AB"
        // and "ab" make unequal hashes.
        return new Hash(matcher.group(1), matcher.group(2), Encoding.Hex);
    }

    /**
     * @param digest a digest that has been given all of the content; it is reset by this call
     * @return the hash of the digested content
     */
    public static Hash hashForMessageDigest(MessageDigest digest) {
        EncodingUtil util = new EncodingUtil();
        // digest() resets the digest, so a second call on the same digest gives the hash of empty
        // content.
        return new Hash(digest.getAlgorithm(), util.encode(Encoding.Hex, digest.digest()), Encoding.Hex);
    }

    /**
     * Reads the stream to its end; the stream is not closed.
     *
     * @param input the content
     * @param algorithm the digest algorithm
     * @return the hash of the content
     * @throws IOException if the stream can't be read
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public static Hash hashForInputStream(InputStream input, String algorithm)
    throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest(input, digest);
        return hashForMessageDigest(digest);
    }

    /**
     * @param content text content, hashed in its UTF-8 form
     * @param algorithm the digest algorithm
     * @return the hash of the content
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public static Hash hashForStringContent(String content, String algorithm)
    throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.update(content.getBytes(StandardCharsets.UTF_8));
        return hashForMessageDigest(digest);
    }

    /**
     * @param file the file whose content to hash
     * @param algorithm the digest algorithm
     * @return the hash of the file content
     * @throws IOException if the file can't be read
     * @throws NoSuchAlgorithmException if the algorithm is not available
     */
    public static Hash hashForFile(File file, String algorithm)
    throws IOException, NoSuchAlgorithmException {
        // With a single algorithm the list has exactly one element.
        return hashesForFile(file, algorithm).get(0);
    }

    /**
     * Hashes the file content with each algorithm, reading the file once.
     *
     * @param file the file whose content to hash
     * @param algorithms the digest algorithms
     * @return a modifiable list of the hashes, in the order of the algorithms
     * @throws IOException if the file can't be read
     * @throws NoSuchAlgorithmException if an algorithm is not available
     */
    public static List<Hash> hashesForFile(File file, String... algorithms)
    throws IOException, NoSuchAlgorithmException {
        // With no algorithms, the file is still read through and an empty list is returned.
        MessageDigest[] digests = new MessageDigest[algorithms.length];
        for (int i = 0; i < algorithms.length; i++) {
            digests[i] = MessageDigest.getInstance(algorithms[i]);
        }
        // The stream is closed in the finally block even when reading fails.
        InputStream input = new FileInputStream(file);
        try {
            digest(input, digests);
        }
        finally {
            input.close();
        }
        List<Hash> hashes = new ArrayList<Hash>();
        for (MessageDigest digest : digests) {
            hashes.add(hashForMessageDigest(digest));
        }
        return hashes;
    }

    private static void digest(InputStream input, MessageDigest... digests)
    throws IOException {
        // Each chunk is fed to every digest, so the file is read only once whatever the number of
        // algorithms.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            for (MessageDigest digest : digests) {
                digest.update(buffer, 0, count);
            }
        }
    }

    /**
     * @return the encoded digest value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the digest value as bytes
     */
    public byte[] getBytes() {
        // The value is decoded anew on each call, so every caller gets its own array.
        return new EncodingUtil().decode(encoding, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Hash)) {
            return false;
        }
        Hash other = (Hash) obj;
        // The encoding is not compared: hashes are equal when the algorithm name and value text
        // match exactly, case included.
        return algorithm.equals(other.algorithm) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal hashes have equal hash codes.
        return algorithm.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        // For a hex value, this output parses back through hashForString as long as the algorithm
        // name has no braces, whitespace or commas.
        return algorithm + "{" + value + "}";
    }
}
