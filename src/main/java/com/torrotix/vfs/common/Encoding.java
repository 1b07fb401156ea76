package com.torrotix.vfs.common;

/**
 * The text encodings of binary values, such as hash values.
 */
public enum Encoding {
    /** Lower case hexadecimal, two digits per byte. */
    Hex
}
