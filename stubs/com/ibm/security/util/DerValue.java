// Stand-in for the Java runtime's com.ibm.security.util.DerValue, which no registry serves:
// only the members this project calls, the DER decoding handed on to Bouncy Castle.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerValue {

    private final ASN1Primitive value;

    public DerValue(byte[] encoded) throws IOException {
        value = ASN1Primitive.fromByteArray(encoded);
    }

    // a BIT STRING value, its length not necessarily a whole number of bytes
    public BitArray getUnalignedBitString() throws IOException {
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("not a BIT STRING: " + value);
        }
        return new BitArray(((ASN1BitString) value).getBytes());
    }
}
