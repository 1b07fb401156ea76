/*
 * Checks the hash value type: its "ALGORITHM{hex}" text form and parsing that form back, equality
 * and hashCode, the raw digest bytes, and that the hashes of a file, a stream and a string's
 * content agree, including after Java serialization.
 */
package com.torrotix.vfs.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Lowercase hex SHA-256 digest of the three UTF-8 bytes of "abc"; the first test also checks
     * it against MessageDigest directly.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void textFormIsAlgorithmAndHexValueInBraces() throws Exception {
        Hash hash = Hash.hashForStringContent("abc", "SHA-256");
        assertEquals("SHA-256{" + ABC_SHA256 + "}", hash.toString());
        assertEquals(ABC_SHA256, hash.getValue());
        // Parsing ignores surrounding whitespace: a leading space and a trailing newline still
        // give a hash equal to the original.
        assertEquals(hash, Hash.hashForString(" SHA-256{" + ABC_SHA256 + "}\n"));
        assertEquals(hash.hashCode(), Hash.hashForString(hash.toString()).hashCode());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes(StandardCharsets.UTF_8)),
                hash.getBytes());
        // The same hex value under another algorithm name is a different hash, so equality covers
        // the algorithm as well.
        assertFalse(hash.equals(new Hash("SHA-512", ABC_SHA256, Encoding.Hex)));

        // Bare hex with no algorithm, an unclosed brace, a value holding a comma, an empty
        // algorithm and the empty string must each throw IllegalArgumentException.
        for (String text : new String[] {ABC_SHA256, "SHA-256{abc", "SHA-256{a,b}", "{abc}", ""}) {
            try {
                Hash.hashForString(text);
                fail("not a hash: " + text);
            }
            catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void fileStreamAndDigestGiveTheSameHash() throws Exception {
        File file = temp.newFile();
        IO.writeTextFile(file, "abc", IO.utf8());
        // The hashes come back in the order the algorithm names are given, as the indexes below
        // assume; remove(0) takes the SHA-256 one, so the MD5 one moves to index 0.
        List<Hash> hashes = Hash.hashesForFile(file, "SHA-256", "MD5");
        assertEquals(Hash.hashForString("SHA-256{" + ABC_SHA256 + "}"), hashes.remove(0));
        assertEquals(Hash.hashForStringContent("abc", "MD5"), hashes.get(0));
        assertEquals(Hash.hashForFile(file, "SHA-256"),
                Hash.hashForInputStream(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), "SHA-256"));

        // A round trip through Java serialization must give an equal hash.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(hashes.get(0));
        assertEquals(hashes.get(0), new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
