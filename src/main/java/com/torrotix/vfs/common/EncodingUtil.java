package com.torrotix.vfs.common;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Converts binary values to and from their text encodings.
 */
public class EncodingUtil {

    /**
     * @param encoding the encoding to use
     * @param bytes the binary value
     * @return the text form of the value in the given encoding
     */
    public String encode(Encoding encoding, byte[] bytes) {
        // The default branch can only be reached if Encoding gains a constant that has no case
        // here.
        switch (encoding) {
            case Hex:
                return Hex.encodeHexString(bytes);
            default:
                throw new IllegalArgumentException("Unsupported encoding " + encoding);
        }
    }

    /**
     * @param encoding the encoding of the text
     * @param value the text form of a binary value
     * @return the binary value
     * @throws IllegalArgumentException if the text is not valid in the given encoding
     */
    public byte[] decode(Encoding encoding, String value) {
        switch (encoding) {
            case Hex:
                try {
                    // Digits of either case are accepted; an odd number of digits or a character
                    // that is not a hex digit raises DecoderException.
                    return Hex.decodeHex(value);
                }
                catch (DecoderException e) {
                    // Rethrown unchecked so that callers such as Hash.getBytes need not declare
                    // it; the message includes the rejected text.
                    throw new IllegalArgumentException("Invalid hex value '" + value + "': " + e.getMessage());
                }
            default:
                throw new IllegalArgumentException("Unsupported encoding " + encoding);
        }
    }
}
