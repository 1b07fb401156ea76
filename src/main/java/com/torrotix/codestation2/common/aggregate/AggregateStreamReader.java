package com.torrotix.codestation2.common.aggregate;

import com.torrotix.commons.util.IO;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;

/**
 * Aggregate stream reader.
 */
public class AggregateStreamReader implements Closeable {
    //*************************************************************************
    // Fields
    //*************************************************************************
    
    /** Classes a meta section may hold: those {@link AggregateStreamWriter} writes. */
    private static final ObjectInputFilter META_FILTER = ObjectInputFilter.Config.createFilter(
            AggregateItemMeta.class.getName() + ";java.lang.Integer;java.lang.Number;!*");
    /** Hash algorithm. */
    private String hashAlg;
    /** Data stream. */
    private DataInputStream dataIn;
    /** Digest input stream. */
    private DigestInputStream digIn;
    /** Start of stream when true. */
    private boolean atBeginning;
    /** End of stream status. */
    private boolean atEnd;
    /** Expected hash. Only defined at EOF. */
    private byte[] expectedHash;
    /** Previous stream. */
    private SectionInputStream previous;
    /** Path filter. If null, accept all paths. */
    private PathFilter filter;
    
    
    //*************************************************************************
    // Constructors
    //*************************************************************************

    /**
     * Create a new reader.
     * The initial aggregate section header is read.
     * @param in Input stream. Not null.
     * @param filter Path filter. If null, no filtering.
     * @throws IOException If the initial header cannot be read.
     */
    public AggregateStreamReader(InputStream in, PathFilter filter)
            throws IOException {
        // An accept-all filter is dropped so read() skips the per-item filter check.
        if (filter != null && filter.isAcceptAll()) {
            filter = null;
        }
        this.filter = filter;
        // The digest starts switched off, so the hash-algorithm header itself is never hashed.
        this.digIn = new DigestInputStream(in, null);
        this.digIn.on(false);
        this.dataIn = new DataInputStream(this.digIn);
        
        // initial header
        this.hashAlg = dataIn.readUTF();
        // An empty algorithm name means no hashing and no hash trailer at the end.
        if (this.hashAlg.length() > 0) {
            MessageDigest dig = null;
            try {
                dig = MessageDigest.getInstance(this.hashAlg);
            }
            catch (NoSuchAlgorithmException e) {
                throw new IOException(
                    "unknown hash algorithm: " + this.hashAlg);
            }
            this.digIn.setMessageDigest(dig);
            // From here every byte up to and including the end marker's type and length feeds the
            // digest.
            this.digIn.on(true);
        }
        this.atBeginning = true;
    }

    
    //*************************************************************************
    // Methods
    //*************************************************************************
    
    /**
     * Writes entire stream to a file.
     * Only permitted at the beginning of a stream.
     * @param file Stream file. Not null.
     * @throws IOException If the write fails.
     */
    public void writeStreamTo(File file) throws IOException {
        if (dataIn == null) {
            throw new IOException("reader closed");
        }
        if (!atBeginning) {
            throw new IOException("not at beginning of stream");
        }
        // Cleared first so the whole-stream copy can run at most once, even if it fails partway.
        this.atBeginning = false;
        
        // create parent directories if any
        File parent = file.getParentFile();
        if (parent != null) {
            IO.mkdirs(parent);
        }
        
        // write
        DataOutputStream dataOut = IO.data(IO.openOutput(file));
        try {
            // initial utf header
            dataOut.writeUTF(this.hashAlg);
            
            // copy section headers and data until the end marker (type 1)
            int type = 0;
            // Bytes still pass through the digest while copying, so verify() can be called after
            // this returns.
            while (type != 1) {
                type = readType();
                long length = readLength();
                if (type == 1 && length != 0) {
                    throw new IOException("corrupt stream: end marker len != 0");
                }
                dataOut.writeInt(type);
                dataOut.writeLong(length);
                if (IO.copy(dataIn, dataOut, length) != 0) {
                    throw new IOException("incomplete write");
                }
            }
            // Reads the hash trailer and checks that nothing follows it, before the trailer is
            // written out.
            endStream();
            
            // end marker data. may be null (e.g., reading aggregate sections)
            if (expectedHash != null) {
                dataOut.writeShort(expectedHash.length);
                dataOut.write(expectedHash);
            }
        }
        finally {
            dataOut.close();
        }
    }
    
    /**
     * Reads the next aggregate section.
     * Only one stream may be read at a time. Reading from a previous stream
     * is an error.
     * @return Input stream. Null at end of stream.
     * @throws IOException If the read fails.
     */
    public AggregateInputStream read() throws IOException {
        AggregateInputStreamSec stream = null;
        while (stream == null) {
            // read meta (section type 2)
            AggregateItemMeta meta = null;
            {
                // Null here is the clean end of stream; a missing data section after a meta
                // section is corruption instead.
                SectionInputStream metaSection = readSection();
                if (metaSection == null) {
                    break;
                }
                try {
                    if (metaSection.getType() != 2) {
                        throw new IOException("stream corrupt: expected meta section");
                    }
                    meta = readMeta(metaSection);
                }
                finally {
                    // Closed before the next readSection(), which refuses to start while a
                    // previous section is still open.
                    metaSection.close();
                }
            }
            
            // read data (section type 3)
            SectionInputStream dataSection = readSection();
            if (dataSection == null) {
                throw new IOException("stream corrupt: expected data section");
            }
            try {
                final AggregateItem item = new AggregateItem(meta, "", 0, dataSection.getLength());
                stream = new AggregateInputStreamSec(item, dataSection);
                if (dataSection.getType() != 3) {
                    throw new IOException("stream corrupt: expected data section");
                }
                if (filter != null) {
                    String path = stream.getItem().getPath();
                    if (!filter.accept(path)) {
                        // A rejected item is closed at once so the next readSection() is not
                        // refused; the loop then moves to the next meta/data pair.
                        stream.close();
                        stream = null;
                    }
                }
            }
            finally {
                // When a stream is returned, the caller owns the data section and must close it
                // before the next read().
                if (stream == null) {
                    dataSection.close();
                }
            }
        }
        
        // done
        return stream;
    }
    
    /**
     * Verify the stream contents.
     * Only permitted at the end of a stream.
     * @throws IOException If verification fails.
     */
    public void verify() throws IOException {
        if (dataIn == null) {
            throw new IOException("reader closed");
        }
        if (!atEnd) {
            throw new IllegalStateException("not at end of stream");
        }
        
        // hash
        MessageDigest dig = digIn.getMessageDigest();
        // No digest exists when the header named no algorithm; verification then always passes.
        if (dig != null) {
            // digest() finishes and resets the digest, so only the first verify() compares against
            // the stream's bytes.
            byte[] actualHash = dig.digest();
            if (!Arrays.equals(expectedHash, actualHash)) {
                Formatter fmt = new Formatter();
                fmt.format("corrupt stream: failed hash verification: alg=%s", dig.getAlgorithm());
                fmt.format(" expected=");
                for (byte b : expectedHash) {
                    fmt.format("%02x", b);
                }
                fmt.format(", actual=");
                for (byte b : actualHash) {
                    fmt.format("%02x", b);
                }
                String msg = fmt.toString();
                fmt.close();
                throw new IOException(msg);
            }
        }
    }

    /**
     * Closes this reader.
     * Resources associated with the reader are freed.
     * This method may be invoked any time to close the stream. A reader that
     * is already closed is not further affected by this method.
     * @throws IOException If the close fails.
     */
    public void close() throws IOException {
        InputStream input = this.dataIn;
        // Fields are cleared before closing so a second close() does nothing and other methods
        // report "reader closed".
        this.dataIn = null;
        this.digIn = null;
        this.expectedHash = null;
        this.previous = null;
        if (input != null) {
            // Closing the DataInputStream also closes the digest stream and the stream beneath it.
            input.close();
        }
    }

    
    //*************************************************************************
    // Internal Methods
    //*************************************************************************

    /**
     * Reads the next aggregate stream section.
     * If the underlying stream is closed, no more streams will be read.
     * @return New aggregate stream. Null at end of section stream.
     * @throws IOException If the read fails.
     * @throws IllegalStateException If the previous stream was not closed.
     */
    SectionInputStream readSection() throws IOException {
        if (dataIn == null) {
            throw new IOException("reader closed");
        }
        if (atEnd) {
            return null;
        }
        // All sections read from one underlying stream, so only one may be open at a time.
        if (previous != null && previous.isOpen()) {
            throw new IllegalStateException("previous stream is open");
        }
        // Once any section header is consumed, writeStreamTo() is no longer allowed.
        this.atBeginning = false;
        
        // read type and length
        int type = readType();
        long length = readLength();

        // end marker
        if (type == 1) {
            if (length != 0) {
                throw new IOException("corrupt stream: end marker len != 0");
            }
            endStream();
            return null;
        }
        
        // return section
        return (previous = new SectionInputStream(type, dataIn, length));
    }

    /**
     * Reads a section type.
     * @throws IOException If the read fails or data is corrupt.
     */
    private int readType() throws IOException {
        try {
            return dataIn.readInt();
        }
        catch (EOFException e) {
            throw (IOException) new IOException(
                "corrupt stream: section type truncated"
            ).initCause(e);
        }
    }
    
    /**
     * Reads a section length.
     * @throws IOException If the read fails or data is corrupt.
     */
    private long readLength() throws IOException {
        try {
            long len = dataIn.readLong();
            // The length is a signed long on the wire; a negative value can only mean corrupt
            // data.
            if (len < 0) {
                throw new IOException(
                    "corrupt stream: invalid section length");
            }
            return len;
        }
        catch (EOFException e) {
            throw (IOException) new IOException(
                "corrupt stream: section length truncated"
            ).initCause(e);
        }
    }
    
    /**
     * Ends the stream.
     * Reads end marker data and verifies the EOF.
     * @throws IOException If the read fails or data is corrupt.
     */
    private void endStream() throws IOException {
        this.atEnd = true;
        // Hashing stops before the trailer so the stored hash is not folded into the value it is
        // compared with.
        digIn.on(false);
        
        // end marker data
        MessageDigest dig = digIn.getMessageDigest();
        if (dig != null) {
            try {
                // file hash
                int len = dataIn.readUnsignedShort();
                byte[] expected = new byte[len];
                dataIn.readFully(expected);
                this.expectedHash = expected;
            }
            catch (EOFException e) {
                throw (IOException) new IOException(
                    "corrupt stream: hash truncated"
                ).initCause(e);
            }
        }
        
        // check for EOF
        if (dataIn.read() != -1) {
            throw new IOException("corrupt stream: data after stream end");
        }
    }
    
    /**
     * Reads item meta.
     * @param in Input stream. Not null.
     * @return Meta. Not null.
     * @throws IOException If deserialize fails.
     */
    private AggregateItemMeta readMeta(InputStream in) throws IOException {
        try {
            ObjectInputStream oin = new ObjectInputStream(in);
            // The filter must be set before readObject(); only the classes listed in META_FILTER
            // are admitted and every other class is rejected.
            oin.setObjectInputFilter(META_FILTER);
            return (AggregateItemMeta) oin.readObject();
        }
        catch (ClassNotFoundException e) {
            throw (IOException) new IOException(
                    "invalid meta class"
            ).initCause(e);
        }
    }
}
