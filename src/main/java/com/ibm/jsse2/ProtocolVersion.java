package com.ibm.jsse2;

// An SSL/TLS protocol version, ordered by its rank (major << 8 | minor).
final class ProtocolVersion {

    // from TLS 1.0 on, CipherSuite.isAllowed lets the AES ciphers in and the MAC is an HMAC
    static final ProtocolVersion TLS10 = new ProtocolVersion(3, 1);
    static final ProtocolVersion CURRENT = new ProtocolVersion(3, 1);

    final int rank;

    ProtocolVersion(int major, int minor) {
        this.rank = (major << 8) | minor;
    }
}
