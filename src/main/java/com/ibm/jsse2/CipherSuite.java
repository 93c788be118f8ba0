/*
 * Keeps a registry of TLS/SSL cipher suites keyed both by two-byte wire code and by name, filled
 * once by the static block through register and registerCode. Each implemented suite combines a
 * key exchange, a bulk cipher and a MAC hash chosen from the end of its name. A suite is enabled
 * only when its allowed flag, the key exchange's authenticated flag and the cipher's checkable
 * flag are all true, plus its FIPS flag while FIPS mode is on. forName returns only enabled
 * suites, while fromCode falls back to a fresh disabled placeholder for unknown codes.
 * BulkCipher.isUsable adds a provider probe, cached per cipher, and the name and message strings
 * are built at class load by position-based XOR helpers.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

final class CipherSuite implements Comparable, CipherSuiteConstants {

    /**
     * Read once at class load, so the enabled flags fixed in the constructor reflect the mode in
     * force then; forName asks SecurityUtil again only to choose its error text.
     */
    private final static boolean fipsMode = SecurityUtil.isFipsMode();

    final static int PROTOCOL_FLAG = 0x1;
    final static int SIZE_LIMIT = 300;
    final static boolean ALWAYS_OFF = false;

    /**
     * byCode holds every registered code, implemented or placeholder, under an Integer key; byName
     * holds only enabled suites, so disabled suites can be found by code but never by name.
     */
    private final static Map byCode = new HashMap();
    private final static Map byName = new HashMap();


    final String name;
    final int code;
    /**
     * Ranking used by compareTo, where higher sorts first; placeholders get 0 and so sort after
     * every registered suite, whose strengths run from 1 to 950.
     */
    final int strength;

    final KeyExchange keyExchange;
    final BulkCipher bulkCipher;
    final HashAlgorithm hashAlgorithm;
    final boolean aead;
    final boolean enabled;

    /**
     * Both are assigned by fromCode at the end of the static block, so they are the instances
     * registered for codes 0x0000 and 0x00FF, not synthesized placeholders.
     */
    static final CipherSuite NULL_SUITE;
    static final CipherSuite EMPTY_RENEGOTIATION_SCSV;

    /**
     * Built before the static block runs, because static initializers run in textual order and
     * register calls the constructor, which already reads messages[0] to messages[4].
     */
    private static String[] messages = {xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
            xorString(xorChars("")), xorString(xorChars("")),
            xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")),
            xorString(xorChars(""))};


    static {

        // Arguments are name, wire code, strength, key exchange, bulk cipher, allowed and
        // FIPS-approved; every strength in this list is distinct, so compareTo gives these suites
        // a strict order.
        register(xorString(xorChars("")), 0x0000, 1, KEY_NULL, BULK_NULL, false, false);
        register(xorString(xorChars("")), 0x00FF, 2, KEY_NULL, BULK_NULL, false, false);
        // From here the allowed flag is true, while the two suites above pass false and so are
        // never enabled or reachable through forName, only through fromCode.
        register(xorString(xorChars("")), 0x0004, 950, KEY_RSA, BULK_RC4_128, true, false);
        register(xorString(xorChars("")), 0x0005, 940, KEY_RSA, BULK_RC4_128, true, false);
        register(xorString(xorChars("")), 0x002F, 830, KEY_RSA, BULK_AES_128, true, true);
        register(xorString(xorChars("")), 0x0035, 828, KEY_RSA, BULK_AES_256, true, true);
        register(xorString(xorChars("")), 0x0033, 825, KEY_DHE_RSA, BULK_AES_128, true, true);
        register(xorString(xorChars("")), 0x0039, 823, KEY_DHE_RSA, BULK_AES_256, true, true);
        register(xorString(xorChars("")), 0x0032, 820, KEY_DHE_DSS, BULK_AES_128, true, true);
        register(xorString(xorChars("")), 0x0038, 818, KEY_DHE_DSS, BULK_AES_256, true, true);
        register(xorString(xorChars("")), 0x000A, 650, KEY_RSA, BULK_3DES, true, true);
        register(xorString(xorChars("")), 0xFEFF, 645, KEY_RSA, BULK_3DES, true, true);
        register(xorString(xorChars("")), 0x0016, 640, KEY_DHE_RSA, BULK_3DES, true, true);
        register(xorString(xorChars("")), 0x0013, 630, KEY_DHE_DSS, BULK_3DES, true, true);
        register(xorString(xorChars("")), 0x0066, 600, KEY_DHE_DSS, BULK_RC4_128, true, false);
        register(xorString(xorChars("")), 0x0009, 550, KEY_RSA, BULK_DES, true, false);
        register(xorString(xorChars("")), 0xFEFE, 545, KEY_RSA, BULK_DES, true, false);
        register(xorString(xorChars("")), 0x0015, 540, KEY_DHE_RSA, BULK_DES, true, false);
        register(xorString(xorChars("")), 0x0012, 530, KEY_DHE_DSS, BULK_DES, true, false);
        register(xorString(xorChars("")), 0x0003, 350, KEY_RSA_EXPORT, BULK_RC4_40, true, false);
        register(xorString(xorChars("")), 0x0008, 340, KEY_RSA_EXPORT, BULK_DES_40, true, false);
        register(xorString(xorChars("")), 0x0006, 337, KEY_RSA_EXPORT, BULK_RC2_40, true, false);
        register(xorString(xorChars("")), 0x0014, 335, KEY_DHE_RSA, BULK_DES_40, true, false);
        register(xorString(xorChars("")), 0x0011, 330, KEY_DHE_DSS, BULK_DES_40, true, false);
        register(xorString(xorChars("")), 0x0020, 100, KEY_KRB5, BULK_RC4_128, true, false);
        register(xorString(xorChars("")), 0x0024, 90, KEY_KRB5, BULK_RC4_128, true, false);
        register(xorString(xorChars("")), 0x001F, 80, KEY_KRB5, BULK_3DES, true, false);
        register(xorString(xorChars("")), 0x0023, 75, KEY_KRB5, BULK_3DES, true, false);
        register(xorString(xorChars("")), 0x001E, 70, KEY_KRB5, BULK_DES, true, false);
        register(xorString(xorChars("")), 0x0022, 65, KEY_KRB5, BULK_DES, true, false);
        register(xorString(xorChars("")), 0x0028, 60, KEY_KRB5_EXPORT, BULK_RC4_40, true, false);
        register(xorString(xorChars("")), 0x002B, 50, KEY_KRB5_EXPORT, BULK_RC4_40, true, false);
        register(xorString(xorChars("")), 0x0026, 40, KEY_KRB5_EXPORT, BULK_DES_40, true, false);
        register(xorString(xorChars("")), 0x0029, 30, KEY_KRB5_EXPORT, BULK_DES_40, true, false);
        register(xorString(xorChars("")), 0x0001, 250, KEY_RSA, BULK_NULL, true, false);
        register(xorString(xorChars("")), 0x0002, 240, KEY_RSA, BULK_NULL, true, false);
        register(xorString(xorChars("")), 0x0034, 190, KEY_DH_ANON, BULK_AES_128, true, true);
        register(xorString(xorChars("")), 0x003A, 185, KEY_DH_ANON, BULK_AES_256, true, true);
        register(xorString(xorChars("")), 0x0018, 182, KEY_DH_ANON, BULK_RC4_128, true, false);
        register(xorString(xorChars("")), 0x001B, 180, KEY_DH_ANON, BULK_3DES, true, true);
        register(xorString(xorChars("")), 0x001A, 150, KEY_DH_ANON, BULK_DES, true, false);
        register(xorString(xorChars("")), 0x0017, 130, KEY_DH_ANON, BULK_RC4_40, true, false);
        register(xorString(xorChars("")), 0x0019, 120, KEY_DH_ANON, BULK_DES_40, true, false);

        // known codes without an implementation
        registerCode(xorString(xorChars("")), 0x0007);
        registerCode(xorString(xorChars("")), 0x000B);
        registerCode(xorString(xorChars("")), 0x000C);
        registerCode(xorString(xorChars("")), 0x000D);
        registerCode(xorString(xorChars("")), 0x000E);
        registerCode(xorString(xorChars("")), 0x000F);
        registerCode(xorString(xorChars("")), 0x0010);
        registerCode(xorString(xorChars("")), 0x001C);
        registerCode(xorString(xorChars("")), 0x001D);
        registerCode(xorString(xorChars("")), 0x0062);
        registerCode(xorString(xorChars("")), 0x0063);
        registerCode(xorString(xorChars("")), 0x0064);
        registerCode(xorString(xorChars("")), 0x0065);
        registerCode(xorString(xorChars("")), 0xFFE0);
        registerCode(xorString(xorChars("")), 0xFFE1);
        registerCode(xorString(xorChars("")), 0x0021);
        registerCode(xorString(xorChars("")), 0x0025);
        registerCode(xorString(xorChars("")), 0x0027);
        registerCode(xorString(xorChars("")), 0x002A);

        // Must run after all registration so fromCode finds the registered entries; a duplicate
        // code above would already have thrown a RuntimeException and failed class initialization.
        NULL_SUITE = fromCode(0x00, 0x00);
        EMPTY_RENEGOTIATION_SCSV = fromCode(0x00, 0xFF);
    }


    /**
     * An unrecognized name suffix throws IllegalArgumentException, which, raised inside the static
     * block, makes the whole class fail to initialize.
     */
    private CipherSuite(String name, int code, int strength,
            KeyExchange keyExchange, BulkCipher bulkCipher,
                boolean allowed, boolean fipsApproved) {

        this.name = name;
        this.code = code;
        this.strength = strength;
        this.keyExchange = keyExchange;
        this.bulkCipher = bulkCipher;
        // Copied from the bulk cipher, so only suites built with the five-argument BulkCipher
        // constructor report AEAD.
        this.aead = bulkCipher.aead;

        // the MAC is chosen by the suffix of the suite name
        if (name.endsWith(messages[2]))
            hashAlgorithm = HASH_MD5;
        else if (name.endsWith(messages[0]))
            hashAlgorithm = HASH_SHA;
        else if (name.endsWith(messages[3]))
            hashAlgorithm = HASH_NULL;
        else if (name.endsWith(messages[1]))
            hashAlgorithm = HASH_NULL;
        else
            throw new IllegalArgumentException(messages[4] + name);

        // Uses non-short-circuit & on booleans, and all three operands must be true; for example
        // code 0x0000 passes allowed=false and stays disabled whatever its key exchange and cipher
        // are.
        boolean usable = allowed & keyExchange.authenticated & bulkCipher.checkable;
        if (fipsMode) {
            // FIPS mode can only switch a suite off: a suite registered with fipsApproved=false,
            // such as 0x0004, is disabled here even when all other flags are true.
            usable &= fipsApproved;
        }
        this.enabled = usable;
    }

    // placeholder for a known suite code that has no implementation
    private CipherSuite(String name, int code) {
        this.name = name;
        this.code = code;
        // Because enabled is false, isUsable short-circuits before it would dereference the null
        // bulkCipher.
        this.enabled = false;
        this.strength = 0; // see Comparable	

        // undefined for unsupported suites:
        this.keyExchange = null;
        this.bulkCipher = null;
        this.hashAlgorithm = null;
        this.aead = false;
    }



    /**
     * Combines the flag fixed at construction with a runtime provider check, which for one cipher
     * may trigger a one-time probe in BulkCipher.isSupported.
     */
    boolean isUsable() {
        return enabled && bulkCipher.isUsable();
    }

    /**
     * Any version ranked at or above TLS10 accepts every suite; below it only the two AES bulk
     * ciphers are refused, so code 0x002F is rejected there while 0x000A is accepted.
     */
    boolean isAllowed(ProtocolVersion version) {

        if (version.rank >= ProtocolVersion.TLS10.rank) {
            return true;
        }

        // below TLS 1.0 these two ciphers are not allowed
        if ((bulkCipher == BULK_AES_128) || (bulkCipher == BULK_AES_256)) {
            return false;
        }

        return true;

    }

    /**
     * Sorts by descending strength: comparing strength 950 with 830 gives 830 - 950 = -120, so the
     * stronger suite comes first, and with strengths between 0 and 950 the subtraction cannot
     * overflow. A non-CipherSuite argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        // high before low
        return ((CipherSuite)o).strength - strength;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Names starting with messages[9] have their first three characters replaced by messages[7]
     * before the lookup. Only enabled suites are returned; a missing or disabled name throws
     * IllegalArgumentException.
     */
    static CipherSuite forName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(messages[6]);
        }

        if (name.startsWith(messages[9])) {
            name = messages[7] + name.substring(3);
        }

        CipherSuite suite = (CipherSuite)byName.get(name);
        if (suite != null && suite.enabled) {
            return suite;
        } else {
            String fipsMsg = "";
            // Queries the current mode rather than the fipsMode field captured at class load.
            if (SecurityUtil.isFipsMode()) {
                fipsMsg = messages[8];
            }

            throw new IllegalArgumentException(messages[5] + name + fipsMsg);
        }
    }

    /**
     * Masking to the low byte lets callers pass signed Java bytes: (byte)0xFF arrives as -1,
     * becomes 255, and (0x00, -1) yields id 0x00FF.
     */
    static CipherSuite fromCode(int byte1, int byte2) {
        byte1 &= 0xFF;
        byte2 &= 0xFF;
        int id = (byte1 << 8) | byte2;
        CipherSuite suite = (CipherSuite)byCode.get(new Integer(id));

        if (suite == null) {
            // synthesize a placeholder for an unknown code
            String hex1 = Integer.toString(byte1, 16);
            String hex2 = Integer.toString(byte2, 16);
            suite = new CipherSuite(messages[13] + hex1 + messages[12] + hex2, id);
        }

        return suite;
    }

    /**
     * Returns the map's values view, so it holds only enabled suites.
     */
    static Collection values() {
        return byName.values();
    }

    /**
     * The suite is always added under its code but added under its name only if enabled, so two
     * disabled suites may share a name while a duplicate code or enabled name throws
     * RuntimeException.
     */
    private static void register(String name, int id, int strength,
            KeyExchange keyExchange, BulkCipher bulkCipher, boolean allowed, boolean fipsApproved) {

        CipherSuite suite = new CipherSuite(name, id, strength,
                                            keyExchange, bulkCipher, allowed, fipsApproved);

        Object old = byCode.put(new Integer(id), suite);

        if (old != null) {
            throw new RuntimeException(messages[11] + id + messages[10] + name);
        }

        if (suite.enabled) {

            if (byName.put(name, suite) != null) {
                throw new RuntimeException(messages[11] + id + messages[10] + name);
            }
        }
    }

    /**
     * Adds only a byCode entry, so fromCode returns this named, disabled suite instead of
     * synthesizing one, while forName still rejects the name.
     */
    private static void registerCode(String name, int id) {

        CipherSuite suite = new CipherSuite(name, id);

        Object old = byCode.put(new Integer(id), suite);

        if (old != null) {
            throw new RuntimeException(messages[11] + id + messages[10] + name);
        }

    }


    /**
     * The authenticated flag is one of the three conditions the CipherSuite constructor combines
     * into enabled.
     */
    static final class KeyExchange  {

        final String name;
        final boolean authenticated;

        KeyExchange(String name, boolean authenticated) {
            this.name = name;
            this.authenticated = authenticated;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class HashAlgorithm {
        final String name;
        final int keyLength;
        final int macLength;
        final int hashLength;

        HashAlgorithm(String name, int keyLength, int macLength, int hashLength) {
            this.name = name;
            this.keyLength = keyLength;
            this.macLength = macLength;
            this.hashLength = hashLength;
        }

        /**
         * Returns a new HashEngine bound to this algorithm, the given version and key on each
         * call.
         */
        HashEngine createMac(ProtocolVersion version, byte[] key) throws NoSuchAlgorithmException {
            return new HashEngine(this, version, key);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class BulkCipher {

        /**
         * Decoded at class load. isSupported passes [0] to Cipher.getMaxAllowedKeyLength, compares
         * [1] with the algorithm, and feeds the bytes of [2] to the probe engine.
         */
        private static String[] probeStrings = {decode(""), decode(""), decode("")};

        /**
         * Maps each BulkCipher to a Boolean probe result. BulkCipher does not override equals or
         * hashCode, so keys match by identity; access goes through synchronized static methods.
         */
        private final static Map availableCache = new HashMap(8);

        final String algorithm;
        final boolean checkable;

        final int keySize;
        final int nonceLength;
        final int tagLength;
        final boolean aead;

        /**
         * Stores keySize in nonceLength as well and ivSize in tagLength, the two fields
         * isSupported uses as the probe key and IV lengths.
         */
        BulkCipher(String algorithm, int keySize, int ivSize, boolean checkable) {
            this.algorithm = algorithm;
            this.keySize = keySize;
            this.nonceLength = keySize;
            this.tagLength = ivSize;
            this.checkable = checkable;
            this.aead = false;
        }

        BulkCipher(String algorithm, int keySize, int nonceLength, int tagLength, boolean checkable) {
            this.algorithm = algorithm;
            this.keySize = keySize;
            this.nonceLength = nonceLength;
            this.tagLength = tagLength;
            this.checkable = checkable;
            this.aead = true;
        }

        CipherEngine createEngine(ProtocolVersion version, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            return CipherEngine.create(version, this, key, iv, encrypt);
        }

        /**
         * Only BULK_AES_256 is probed against the provider; any other checkable cipher counts as
         * usable without a probe.
         */
        boolean isUsable() {
            if (!checkable) {
                return false;
            }

            // this cipher needs a probe of the underlying provider
            if (BULK_AES_256 == this) {
                return isSupported(this);
            }

            return true;
        }

        synchronized static void clearCache() {
        }

        // probes a cipher once and caches the result
        private static synchronized boolean isSupported(BulkCipher cipher) {

            Boolean available = (Boolean)availableCache.get(cipher);
            CipherEngine engine = null;

            if (available == null) {

                // larger keys need an unrestricted crypto policy
                int keySize = cipher.keySize * 8;
                if (keySize > 128 && cipher.algorithm.equalsIgnoreCase(probeStrings[1])) {
                    try {
                        // The crypto policy's maximum key length in bits; a limit below the
                        // cipher's size, or any exception from the query, marks the cipher
                        // unavailable without building an engine.
                        int max = Cipher.getMaxAllowedKeyLength(probeStrings[0]);
                        if (max < keySize) {

                            available = Boolean.FALSE;
                        }
                    }
                    catch (Exception e) {

                        available = Boolean.FALSE;

                    }
                }

                if (available == null) { // still undecided
                    try {
                        // Probes by building an encrypting engine with zero-filled key and IV;
                        // only NoSuchAlgorithmException is turned into false, so other exceptions
                        // propagate and nothing is cached.
                        byte[] key = new byte[cipher.nonceLength];
                        byte[] iv = new byte[cipher.tagLength];
                        engine = cipher.createEngine(ProtocolVersion.CURRENT, key, iv, true);

                        available = Boolean.TRUE;
                    }
                    catch (NoSuchAlgorithmException e) {

                        available = Boolean.FALSE;

                    }

                    if (engine != null) {
                        // Runs one operation on the fresh engine and discards the result; if it
                        // throws, the put below is skipped and the next call probes again.
                        engine.process(probeStrings[2].getBytes());
                    }

                }

                availableCache.put(cipher, available);

            }

            return available.booleanValue();

        }

        /**
         * XORs each character with a five-character key chosen by its index mod 5 and interns the
         * result; applying it twice returns the original characters.
         */
        private static String decode(String st) {

            char[] chars = st.toCharArray();
            for (int i = 0, n = chars.length; i < n; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] ^= '`';
                        break;
                    case 1:
                        chars[i] ^= ' ';
                        break;
                    case 2:
                        chars[i] ^= 'S';
                        break;
                    case 3:
                        chars[i] ^= '*';
                        break;
                    default:
                        chars[i] ^= 'L';
                }
            }
            return new String(chars).intern();

        }

        @Override
        public String toString() {
            return algorithm;
        }


    }


    /**
     * Masks the only character of a one-character string with '@' before xorString applies its own
     * key, so such strings get two masks while longer ones get one.
     */
    private static char[] xorChars(String st) {

        char[] chars = st.toCharArray();
        // single-character strings get an extra mask on their only character
        if (chars.length == 1) {
            chars[0] ^= '@';
        }
        return chars;

    }

    /**
     * Changes the given array in place by XOR with a five-character key cycled by index mod 5, so
     * index 6 uses '\b'; the result is interned.
     */
    private static String xorString(char[] chars) {

        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= '%';
                    break;
                case 1:
                    chars[i] ^= '\b';
                    break;
                case 2:
                    chars[i] ^= '_';
                    break;
                case 3:
                    chars[i] ^= 'U';
                    break;
                default:
                    chars[i] ^= '@';
            }
        }
        return new String(chars).intern();

    }


}
