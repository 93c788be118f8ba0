package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

// A validator of X.509 certificate chains up to a set of trusted certificates.
public abstract class CertPathValidatorBase {

    static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

    final String type;
    final String variant;
    Date checkDate; // the date a chain is checked for; null means now

    CertPathValidatorBase(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    // a validator of the given variant that builds its paths up to the trusted certificates
    public static CertPathValidatorBase getInstance(String variant, Collection<X509Certificate> trustedCerts) {
        return new CertChainValidator(variant, trustedCerts);
    }

    public abstract Collection<X509Certificate> getCertificates();

    // the checked path from the chain's first certificate up to a trusted certificate
    public X509Certificate[] validate(X509Certificate[] chain) throws CertificateException {
        return validate(chain, getCertificates(), null);
    }

    abstract X509Certificate[] validate(X509Certificate[] chain, Collection trustedCerts, Object params)
            throws CertificateException;
}
