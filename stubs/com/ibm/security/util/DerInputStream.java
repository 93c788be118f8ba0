// Stand-in for the Java runtime's com.ibm.security.util.DerInputStream, which no registry serves:
// only the members this project calls, the DER decoding handed on to Bouncy Castle.
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final ASN1InputStream in;

    public DerInputStream(byte[] data) {
        in = new ASN1InputStream(data);
    }

    // the contents of the next value, which must be an OCTET STRING
    public byte[] getOctetString() throws IOException {
        ASN1Primitive value = in.readObject();
        if (!(value instanceof ASN1OctetString)) {
            throw new IOException("not an OCTET STRING: " + value);
        }
        return ((ASN1OctetString) value).getOctets();
    }
}
