// Stand-in for the Java runtime's com.ibm.security.util.BitArray, which no registry serves:
// the bits of a BIT STRING, first bit the high bit of the first byte, unused bits zero.
package com.ibm.security.util;

public class BitArray {

    private final byte[] bits;

    BitArray(byte[] bits) {
        this.bits = bits;
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
