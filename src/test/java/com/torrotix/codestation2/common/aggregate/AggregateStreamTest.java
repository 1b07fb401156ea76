/*
 * Tests the aggregate stream format. export writes the sample aggregate through
 * AggregateStreamWriter into memory. The tests check the byte layout of the stream's header and
 * hash trailer, filtered and raw reading, a hash failure after one changed byte, and the rejection
 * of a non-metadata object in a metadata section. Each test builds its own stream.
 */
package com.torrotix.codestation2.common.aggregate;

import static com.torrotix.codestation2.common.aggregate.AggregateTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exports the sample aggregate to a stream hashed with SHA-256. */
    private byte[] export() throws Exception {
        // AggregateTest.sample writes the fixture aggregate into a new temporary folder, and its
        // items are exported in reader order.
        AggregateReader r = AggregateTest.sample(tmp.newFolder()).openReader(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AggregateStreamWriter w = new AggregateStreamWriter(bytes, "SHA-256");
        AggregateInputStream in;
        while ((in = r.read()) != null) {
            w.write(in);
            in.close();
        }
        // Closing the writer completes the stream, including the trailer that
        // exportsWithHashTrailer checks.
        w.close();
        r.close();
        return bytes.toByteArray();
    }

    @Test
    public void exportsWithHashTrailer() throws Exception {
        byte[] s = export();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(s));
        // writeUTF puts a two-byte length before the name, so the name fills bytes 0 to 8 and
        // hashing starts at offset 9.
        assertEquals("SHA-256", in.readUTF());
        assertEquals(2, in.readInt());

        int n = s.length;
        // The last 46 bytes are an int 1, a long 0, a short 32 and a 32-byte SHA-256 digest: 4 + 8
        // + 2 + 32.
        ByteBuffer end = ByteBuffer.wrap(s, n - 46, 46);
        assertEquals(1, end.getInt());
        assertEquals(0L, end.getLong());
        assertEquals(32, end.getShort());
        MessageDigest dig = MessageDigest.getInstance("SHA-256");
        // The hashed range runs from offset 9 up to, but not including, the short 32 and the
        // digest. Example: a 500-byte stream hashes bytes 9 to 465, and its digest sits in bytes
        // 468 to 499.
        dig.update(s, 9, n - 34 - 9);
        assertArrayEquals(dig.digest(), Arrays.copyOfRange(s, n - 32, n));
    }

    @Test
    public void importsFilteredVerifiedAndRaw() throws Exception {
        byte[] s = export();
        // Only paths under /dir/ pass, so of the sample items only /dir/b.txt is returned.
        AggregateStreamReader r = new AggregateStreamReader(new ByteArrayInputStream(s), new PathFilter() {
            public boolean accept(String path) {
                return path.startsWith("/dir/");
            }

            public boolean isAcceptAll() {
                return false;
            }
        });
        AggregateInputStream in = r.read();
        assertEquals("/dir/b.txt", in.getItem().getPath());
        assertEquals("bravo!", text(in));
        assertNull(r.read());
        // verify passes even though the filter skipped the other items.
        r.verify();
        r.close();

        File copy = new File(tmp.getRoot(), "raw/copy.stream");
        r = new AggregateStreamReader(new ByteArrayInputStream(s), null);
        // The raw copy must match the export byte for byte.
        r.writeStreamTo(copy);
        r.close();
        assertArrayEquals(s, Files.readAllBytes(copy.toPath()));

        r = new AggregateStreamReader(Files.newInputStream(copy.toPath()), null);
        Set<AggregateItem> items = new HashSet<AggregateItem>();
        while ((in = r.read()) != null) {
            // Reads only one byte before closing; the loop still reaches all three items, and
            // verify must pass.
            in.read();
            in.close();
            // add returns false on a repeat, so no two items may be equal.
            assertTrue(items.add(in.getItem()));
        }
        assertEquals(3, items.size());
        r.verify();
        r.close();
    }

    @Test
    public void verifyFailsOnChangedByte() throws Exception {
        byte[] s = export();
        byte[] alpha = "alpha".getBytes("UTF-8");
        // The loop has no bound, so the sample must contain the text alpha; its first byte becomes
        // A.
        for (int i = 0;; i++) {
            if (Arrays.equals(alpha, Arrays.copyOfRange(s, i, i + alpha.length))) {
                s[i] = 'A';
                break;
            }
        }
        AggregateStreamReader r = new AggregateStreamReader(new ByteArrayInputStream(s), null);
        AggregateInputStream in;
        // Reading every item raises nothing; only verify catches the changed byte.
        while ((in = r.read()) != null) {
            in.close();
        }
        try {
            r.verify();
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("corrupt stream: failed hash verification"));
        }
        r.close();
    }

    @Test
    public void readsOnlyItemMetaFromMetaSections() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AggregateStreamWriter w = new AggregateStreamWriter(bytes, "SHA-256");
        AggregateItemMeta meta = new AggregateItemMeta(0, "/run.sh");
        meta.setUnixMode(0755);
        // Two pairs of sections, 2 then 3: the first 2 carries the metadata for /run.sh, and the
        // second carries a Date instead.
        w.writeObjectSection(2, meta);
        w.writeSection(3, 0, null);
        w.writeObjectSection(2, new Date(0));
        w.writeSection(3, 0, null);
        w.close();
        AggregateStreamReader r = new AggregateStreamReader(new ByteArrayInputStream(bytes.toByteArray()), null);
        AggregateInputStream in = r.read();
        // 0755 is octal, 493 decimal; the mode survives the round trip.
        assertEquals(Integer.valueOf(0755), in.getItem().getUnixMode());
        in.close();
        try {
            // The Date is refused with an IOException whose message contains REJECTED.
            r.read();
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("REJECTED"));
        }
        r.close();
    }
}
