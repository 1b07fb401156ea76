/*
 * Runs an aggregate through every stage once and prints each step. It writes three items, two from
 * text and one of 4096 zero bytes, and reads one of them back by path. It then iterates the items,
 * copying them into a SHA-256 stream file. Finally it reads that stream, recomputes each item's
 * SHA-256, compares it with the recorded hash and verifies the whole stream.
 */
package com.torrotix.codestation2.common.aggregate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

/**
 * Example: writes an aggregate directory with two files and a zero-filled
 * item, reads it back, exports it to a stream file and reads and verifies
 * that stream.
 * Argument: working directory (default: a new temporary directory).
 */
public class AggregateExample {
    public static void main(String[] args) throws Exception {
        // Without an argument, a fresh temporary directory is used, so each run starts empty.
        File work = args.length > 0 ? new File(args[0])
                : Files.createTempDirectory("aggregate-example").toFile();
        Aggregate aggr = new Aggregate(new File(work, "aggr"));

        System.out.println("== write " + aggr.getDirectory());
        AggregateWriter writer = aggr.openWriter();
        // The path has no leading slash, yet it is read back below as /docs/readme.txt.
        print(writer.write(0, "docs/readme.txt", text("Aggregate example\n"), sha256()));
        print(writer.write(0, "/bin\\data.bin", text("0123456789"), sha256()));
        // A 4096-byte item of zeros, written without any input stream.
        print(writer.writeZero(0, "/empty/zeros.bin", 4096, sha256()));
        writer.close();

        System.out.println("== read back by path");
        AggregateReader reader = aggr.openReader(null);
        InputStream in = reader.read("/docs/readme.txt");
        System.out.print("/docs/readme.txt: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();

        File streamFile = new File(work, "aggr.stream");
        System.out.println("== read sequentially, export to " + streamFile);
        AggregateStreamWriter out = new AggregateStreamWriter(new FileOutputStream(streamFile), "SHA-256");
        AggregateInputStream item;
        // read() with no path returns the items in turn, and null after the last one.
        while ((item = reader.read()) != null) {
            System.out.println(item.getItem().getPath() + ": " + item.getItem().getLength() + " bytes");
            out.write(item);
            item.close();
        }
        out.close();
        reader.close();

        System.out.println("== read stream (" + streamFile.length() + " bytes)");
        AggregateStreamReader streamReader = new AggregateStreamReader(new FileInputStream(streamFile), null);
        while ((item = streamReader.read()) != null) {
            // Drains the item to hash it before closing; getItem is still called after close for
            // the path, length and hash.
            String hash = hash(item);
            item.close();
            System.out.println(item.getItem().getPath() + ": " + item.getItem().getLength() + " bytes, hash "
                    + (hash.equals(item.getItem().getHash()) ? "ok" : "MISMATCH"));
        }
        // Checks the stream's own hash, after every item has been read.
        streamReader.verify();
        streamReader.close();
        System.out.println("== stream verified");
    }

    private static void print(AggregateItem item) {
        System.out.println("wrote " + item.getPath() + ": " + item.getLength() + " bytes, " + item.getHash());
    }

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private static MessageDigest sha256() throws Exception {
        return MessageDigest.getInstance("SHA-256");
    }

    /**
     * Builds SHA-256{HEX} with uppercase hex, the form the comparison above expects from the
     * item's recorded hash.
     */
    private static String hash(InputStream in) throws Exception {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            digest.update(buffer, 0, n);
        }
        return "SHA-256{" + Hex.encodeHexString(digest.digest(), false) + "}";
    }
}
