// Stand-in for the Java runtime's com.ibm.security.util.ObjectIdentifier, which no registry
// serves: an object identifier in dotted form, checked by Bouncy Castle.
package com.ibm.security.util;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    public ObjectIdentifier(String dotted) {
        oid = new ASN1ObjectIdentifier(dotted);
    }
}
