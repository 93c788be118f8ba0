package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.HashAlgorithm;
import com.ibm.jsse2.CipherSuite.KeyExchange;

// The key exchanges, bulk ciphers and MACs that the rows of the cipher suite table combine.
interface CipherSuiteConstants {

    // key exchanges: name, authenticated
    KeyExchange KEY_A = new KeyExchange("NULL", false);
    KeyExchange KEY_B = new KeyExchange("RSA", true);
    KeyExchange KEY_C = new KeyExchange("RSA_EXPORT", true);
    KeyExchange KEY_F = new KeyExchange("DHE_DSS", true);
    KeyExchange KEY_G = new KeyExchange("DHE_RSA", true);
    KeyExchange KEY_H = new KeyExchange("DH_anon", false);
    KeyExchange KEY_I = new KeyExchange("KRB5", true);
    KeyExchange KEY_J = new KeyExchange("KRB5_EXPORT", true);

    // bulk ciphers: JCE transformation, key bytes, IV bytes, checkable
    BulkCipher BULK_K = new BulkCipher("NULL", 0, 0, true);
    BulkCipher BULK_L = new BulkCipher("RC4", 5, 0, true);
    BulkCipher BULK_M = new BulkCipher("RC2/CBC/NoPadding", 5, 8, true);
    BulkCipher BULK_N = new BulkCipher("DES/CBC/NoPadding", 5, 8, true);
    BulkCipher BULK_O = new BulkCipher("RC4", 16, 0, true);
    BulkCipher BULK_P = new BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    BulkCipher BULK_Q = new BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    BulkCipher BULK_S = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    BulkCipher BULK_T = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // hashes: name, key, MAC and hash lengths
    HashAlgorithm HASH_U = new HashAlgorithm("NULL", 0, 0, 0);
    HashAlgorithm HASH_V = new HashAlgorithm("MD5", 16, 16, 16);
    HashAlgorithm HASH_W = new HashAlgorithm("SHA1", 20, 20, 20);
}
