package com.ibm.jsse2;

import com.ibm.jsse2.CipherSuite.BulkCipher;
import com.ibm.jsse2.CipherSuite.HashAlgorithm;
import com.ibm.jsse2.CipherSuite.KeyExchange;

// The key exchanges, bulk ciphers and MACs that the rows of the cipher suite table combine.
interface CipherSuiteConstants {

    // key exchanges: name, authenticated
    KeyExchange KEY_NULL = new KeyExchange("NULL", false);
    KeyExchange KEY_RSA = new KeyExchange("RSA", true);
    KeyExchange KEY_RSA_EXPORT = new KeyExchange("RSA_EXPORT", true);
    KeyExchange KEY_DHE_DSS = new KeyExchange("DHE_DSS", true);
    KeyExchange KEY_DHE_RSA = new KeyExchange("DHE_RSA", true);
    KeyExchange KEY_DH_ANON = new KeyExchange("DH_anon", false);
    KeyExchange KEY_KRB5 = new KeyExchange("KRB5", true);
    KeyExchange KEY_KRB5_EXPORT = new KeyExchange("KRB5_EXPORT", true);

    // bulk ciphers: JCE transformation, key bytes, IV bytes, checkable
    BulkCipher BULK_NULL = new BulkCipher("NULL", 0, 0, true);
    BulkCipher BULK_RC4_40 = new BulkCipher("RC4", 5, 0, true);
    BulkCipher BULK_RC2_40 = new BulkCipher("RC2/CBC/NoPadding", 5, 8, true);
    BulkCipher BULK_DES_40 = new BulkCipher("DES/CBC/NoPadding", 5, 8, true);
    BulkCipher BULK_RC4_128 = new BulkCipher("RC4", 16, 0, true);
    BulkCipher BULK_DES = new BulkCipher("DES/CBC/NoPadding", 8, 8, true);
    BulkCipher BULK_3DES = new BulkCipher("DESede/CBC/NoPadding", 24, 8, true);
    BulkCipher BULK_AES_128 = new BulkCipher("AES/CBC/NoPadding", 16, 16, true);
    BulkCipher BULK_AES_256 = new BulkCipher("AES/CBC/NoPadding", 32, 16, true);

    // hashes: name, key, MAC and hash lengths
    HashAlgorithm HASH_NULL = new HashAlgorithm("NULL", 0, 0, 0);
    HashAlgorithm HASH_MD5 = new HashAlgorithm("MD5", 16, 16, 16);
    HashAlgorithm HASH_SHA = new HashAlgorithm("SHA1", 20, 20, 20);
}
