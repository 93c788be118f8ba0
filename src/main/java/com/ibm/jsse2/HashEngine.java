package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// The record MAC of a hash algorithm: the SSL 3.0 MAC below TLS 1.0, HMAC from TLS 1.0 on.
final class HashEngine {

    private final Mac mac; // null for the NULL hash

    HashEngine(CipherSuite.HashAlgorithm hash, ProtocolVersion version, byte[] key)
            throws NoSuchAlgorithmException {
        if (hash == CipherSuiteConstants.HASH_NULL) {
            mac = null;
            return;
        }
        String prefix = version.rank >= ProtocolVersion.TLS10.rank ? "Hmac" : "SslMac";
        mac = Mac.getInstance(prefix + hash.name);
        try {
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(mac.getAlgorithm(), e);
        }
    }
}
