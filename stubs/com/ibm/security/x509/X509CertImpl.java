// Stand-in for the Java runtime's com.ibm.security.x509.X509CertImpl, which no registry serves:
// an X.509 certificate that gives its extensions as objects. Certificates from this runtime's
// CertificateFactory are not of this class.
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {

    private static final long serialVersionUID = 1L;

    // the extension with this identifier, or null when the certificate has none
    public abstract Object getExtension(ObjectIdentifier id);
}
