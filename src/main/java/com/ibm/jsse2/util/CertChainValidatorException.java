/*
 * Holds a reason code and the certificate at which validation stopped. The constructors that take
 * only a reason look up the message in REASON_TEXTS by that code. The four-argument constructor
 * takes a caller's own message and does not check the reason against the table.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

// A chain refused by CertChainValidator, with the reason and the certificate it was refused at.
public class CertChainValidatorException extends CertificateException {

    private static final long serialVersionUID = 1L;

    /**
     * Each code is an index into REASON_TEXTS, so the two must stay in the same order. Passing a
     * code outside 0 to 5 to the reason-only constructors throws ArrayIndexOutOfBoundsException.
     */
    public static final int EXPIRED = 0;
    public static final int NOT_YET_VALID = 1;
    public static final int ISSUER_MISMATCH = 2;
    public static final int SIGNATURE_FAILURE = 3;
    public static final int INVALID_EXTENSION = 4;
    public static final int NO_TRUSTED_PATH = 5;

    private static final String[] REASON_TEXTS = {
        "certificate expired",
        "certificate not yet valid",
        "issuer name does not match the issuer's subject",
        "signature does not verify with the issuer's key",
        "invalid certificate extension",
        "no path to a trusted certificate",
    };

    private final int reason;
    /**
     * Being transient, the certificate is not serialized, so after deserialization getCertificate
     * returns null.
     */
    private final transient X509Certificate certificate;

    public CertChainValidatorException(int reason) {
        this(REASON_TEXTS[reason], reason, null);
    }

    public CertChainValidatorException(int reason, X509Certificate certificate) {
        this(REASON_TEXTS[reason], reason, certificate);
    }

    /**
     * The cause is set afterwards with initCause, which is allowed because the constructor it
     * delegates to sets no cause.
     */
    public CertChainValidatorException(int reason, X509Certificate certificate, Throwable cause) {
        this(REASON_TEXTS[reason], reason, certificate);
        initCause(cause);
    }

    public CertChainValidatorException(String message, int reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }

    public int getReason() {
        return reason;
    }

    // the certificate the chain was refused at, or null
    public X509Certificate getCertificate() {
        return certificate;
    }
}
