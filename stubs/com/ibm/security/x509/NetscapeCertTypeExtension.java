// Stand-in for the Java runtime's com.ibm.security.x509.NetscapeCertTypeExtension, which no
// registry serves: the Netscape certificate-type bits, read by name.
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id = new ObjectIdentifier("2.16.840.1.113730.1.1");

    // the name of each bit, by its position; bit 4 has none
    private static final List<String> BIT_NAMES = Arrays.asList(
            "ssl_client", "ssl_server", "s_mime", "object_signing", null, "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    public Object get(String name) throws IOException {
        int position = name == null ? -1 : BIT_NAMES.indexOf(name);
        if (position < 0) {
            throw new IOException("no such certificate type: " + name);
        }
        int index = position / 8;
        boolean set = index < bits.length && (bits[index] & (0x80 >>> (position % 8))) != 0;
        return Boolean.valueOf(set);
    }
}
