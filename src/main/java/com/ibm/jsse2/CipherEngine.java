/*
 * Sets up a JCE Cipher once, in create, for one key and one direction, and process then feeds each
 * record through update. Because doFinal is never called, block chaining or keystream position
 * carries across calls. The NULL bulk cipher yields an engine with no Cipher, which hands data
 * back as it came.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Encrypts or decrypts record data with a bulk cipher through the JCE; the cipher's state runs
// on from one record to the next.
final class CipherEngine {

    private final Cipher cipher; // null for the NULL cipher

    private CipherEngine(Cipher cipher) {
        this.cipher = cipher;
    }

    /**
     * The key algorithm is the transformation's text before the first "/": "AES/CBC/NoPadding"
     * gives "AES" and "RC4" gives "RC4". A null or empty IV, as for RC4, inits without parameters.
     * Any setup failure, such as a missing provider or a wrong key length, is rethrown as
     * NoSuchAlgorithmException naming the transformation.
     */
    static CipherEngine create(ProtocolVersion version, CipherSuite.BulkCipher bulkCipher,
            byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
        if (bulkCipher == CipherSuiteConstants.BULK_NULL) {
            return new CipherEngine(null);
        }
        String transformation = bulkCipher.algorithm;
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, transformation.split("/")[0]);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (iv != null && iv.length > 0) {
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            } else {
                cipher.init(mode, keySpec);
            }
            return new CipherEngine(cipher);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new NoSuchAlgorithmException(transformation, e);
        }
    }

    /**
     * The NULL case returns the same array, not a copy. With NoPadding ciphers, a trailing part
     * block stays buffered inside the Cipher until later input completes it. When update returns
     * null because there is no output yet, the method returns an empty array instead.
     */
    byte[] process(byte[] data) {
        if (cipher == null) {
            return data;
        }
        byte[] result = cipher.update(data);
        return result == null ? new byte[0] : result;
    }
}
