/*
 * Exercises the bulk ciphers and hash algorithms from CipherSuiteConstants. It checks that
 * encrypting and then decrypting gives back the input, that an unknown JCE transformation fails as
 * NoSuchAlgorithmException, and that a MAC can be built or not depending on the protocol version.
 * bytes supplies deterministic keys, IVs and data.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherSuiteTest {

    /**
     * Rank 0x300, one below TLS10's 0x301, so it lies on the SSL 3.0 side.
     */
    private static final ProtocolVersion SSL30 = new ProtocolVersion(3, 0);
    private static final ProtocolVersion TLS10 = ProtocolVersion.TLS10;

    /**
     * Each byte is the seed plus its index, so bytes(4, 3) gives {3, 4, 5, 6}. The byte cast wraps
     * past 127.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    /**
     * Both engines get the same key and IV and are fresh, so decryption starts from the same state
     * that encryption did. The ciphertext is required to differ from the input, except for NULL.
     */
    private static byte[] roundTrip(CipherSuite.BulkCipher cipher, int ivLength, byte[] data) throws Exception {
        byte[] key = bytes(cipher.keySize, 7);
        byte[] iv = bytes(ivLength, 3);
        byte[] encrypted = cipher.createEngine(TLS10, key, iv, true).process(data);
        if (cipher != CipherSuiteConstants.BULK_NULL) {
            assertFalse(Arrays.equals(data, encrypted));
        }
        return cipher.createEngine(TLS10, key, iv, false).process(encrypted);
    }

    @Test
    void bulkCiphersEncryptAndDecryptBack() throws Exception {
        // 32 bytes is two AES blocks, so with NoPadding update emits all of it and nothing stays
        // buffered.
        byte[] data = bytes(32, 1);
        assertArrayEquals(data, roundTrip(CipherSuiteConstants.BULK_AES_128, 16, data));
        assertArrayEquals(data, roundTrip(CipherSuiteConstants.BULK_RC4_128, 0, data));
        // The NULL engine ignores its empty key and IV and returns the input.
        assertArrayEquals(data, CipherSuiteConstants.BULK_NULL.createEngine(TLS10, new byte[0], new byte[0], true).process(data));
    }

    @Test
    void bulkCipherProbeAndMissingTransformation() {
        assertTrue(CipherSuiteConstants.BULK_AES_256.isUsable());
        // A transformation unknown to the JCE must surface as NoSuchAlgorithmException from
        // createEngine.
        CipherSuite.BulkCipher missing = new CipherSuite.BulkCipher("NoSuchCipher/CBC/NoPadding", 16, 16, true);
        assertThrows(NoSuchAlgorithmException.class, () -> missing.createEngine(TLS10, bytes(16, 0), bytes(16, 0), true));
    }

    @Test
    void sslMacBelowTls10AndHmacFromIt() {
        assertDoesNotThrow(() -> CipherSuiteConstants.HASH_MD5.createMac(SSL30, bytes(16, 0)));
        assertDoesNotThrow(() -> CipherSuiteConstants.HASH_NULL.createMac(TLS10, new byte[0]));
        // the JCE has an HMAC for SHA256 but no SSL 3.0 MAC
        CipherSuite.HashAlgorithm sha256 = new CipherSuite.HashAlgorithm("SHA256", 32, 32, 32);
        assertDoesNotThrow(() -> sha256.createMac(TLS10, bytes(32, 0)));
        // At SSL 3.0 the same SHA256 algorithm is expected to fail with NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> sha256.createMac(SSL30, bytes(32, 0)));
    }
}
