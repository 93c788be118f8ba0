/*
 * Builds a small PKI in memory with Bouncy Castle: a self-signed Root, a CA signed by Root with
 * path length 0, and a Leaf signed by the CA. It then checks how the validator from
 * CertPathValidatorBase.getInstance completes, trims or refuses chains built on it. Keys are fresh
 * 256-bit EC pairs on each run, and validity is given in days relative to the current clock, so
 * nothing expires between runs. assertRefused and assertInvalidExtension check the message as well
 * as the reason, which pins down which exception constructor the validator uses.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    /**
     * Milliseconds in a day, used to turn day offsets into dates.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private static final KeyPair ROOT_KEYS = keyPair();
    private static final KeyPair CA_KEYS = keyPair();
    private static final KeyPair LEAF_KEYS = keyPair();
    private static final KeyPair OTHER_KEYS = keyPair();

    /**
     * Root is self-signed: its subject equals its issuer and it is signed with its own key. Its
     * basic constraints carry no path length bound, and it is valid from one day ago to 30 days
     * ahead.
     */
    private static final X509Certificate ROOT = cert("CN=Root", ROOT_KEYS.getPublic(), "CN=Root", ROOT_KEYS.getPrivate(), -1, 30, ca(-1));
    /**
     * Path length 0 lets this CA issue only end-entity certificates. The sub-CA case below depends
     * on this.
     */
    private static final X509Certificate CA = cert("CN=CA", CA_KEYS.getPublic(), "CN=Root", ROOT_KEYS.getPrivate(), -1, 30, ca(0));
    private static final X509Certificate LEAF = leaf("CN=CA", CA_KEYS.getPrivate(), -1, 30);

    /**
     * Checked exceptions are wrapped so the static initializers can call this.
     */
    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // a CA's basic constraints, its path length unbounded when negative
    private static Extension ca(int pathLength) {
        return extension(Extension.basicConstraints,
                pathLength < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLength));
    }

    /**
     * Every extension built here is marked critical.
     */
    private static Extension extension(ASN1ObjectIdentifier oid, ASN1Object value) {
        try {
            return new Extension(oid, true, value.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer,
            int fromDays, int toDays, Extension... extensions) {
        try {
            long now = System.currentTimeMillis();
            // The serial comes from nanoTime, so certificates differ within a run. fromDays times
            // DAY is computed as a long, so -1 gives one day before now with no int overflow.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(System.nanoTime()),
                    new Date(now + fromDays * DAY), new Date(now + toDays * DAY), new X500Name(subject), key);
            for (Extension extension : extensions) {
                builder.addExtension(extension);
            }
            return new JcaX509CertificateConverter()
                    .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Subject and key are always CN=Leaf and LEAF_KEYS, with no extensions. Callers vary the
     * issuer name, signing key and validity to cause each refusal.
     */
    private static X509Certificate leaf(String issuer, PrivateKey signer, int fromDays, int toDays) {
        return cert("CN=Leaf", LEAF_KEYS.getPublic(), issuer, signer, fromDays, toDays);
    }

    /**
     * The trusted set is Root alone, under the variant "".
     */
    private static X509Certificate[] validate(X509Certificate... chain) throws CertificateException {
        return CertPathValidatorBase.getInstance("", List.of(ROOT)).validate(chain);
    }

    /**
     * The message must be the reason's table text, as built by the reason-only constructor.
     */
    private static void assertRefused(int reason, X509Certificate... chain) {
        CertChainValidatorException e = assertThrows(CertChainValidatorException.class, () -> validate(chain));
        assertEquals(reason, e.getReason());
        assertEquals(new CertChainValidatorException(reason).getMessage(), e.getMessage());
    }

    /**
     * INVALID_EXTENSION refusals carry an empty message instead of the table text.
     */
    private static void assertInvalidExtension(X509Certificate... chain) {
        CertChainValidatorException e = assertThrows(CertChainValidatorException.class, () -> validate(chain));
        assertEquals(CertChainValidatorException.INVALID_EXTENSION, e.getReason());
        assertEquals("", e.getMessage());
    }

    @Test
    void completesAChainWithTheTrustedRoot() throws Exception {
        // The chain stops at the CA, and the validator appends the trusted Root it points to.
        assertArrayEquals(new X509Certificate[] {LEAF, CA, ROOT}, validate(LEAF, CA));
    }

    @Test
    void endsAChainAtItsTrustedCertificate() throws Exception {
        // Stray is expired and unrelated to the others. The expected path stops at the trusted CA,
        // so a certificate after it does not cause a refusal.
        X509Certificate stray = cert("CN=Stray", OTHER_KEYS.getPublic(), "CN=Stray", OTHER_KEYS.getPrivate(), -10, -1);
        assertArrayEquals(new X509Certificate[] {LEAF, CA},
                CertPathValidatorBase.getInstance("", List.of(CA)).validate(new X509Certificate[] {LEAF, CA, stray}));
    }

    @Test
    void refusesValidityIssuerSignatureAndUntrustedRoot() {
        // Each case changes one thing about the leaf. Here validity runs from 10 days ago to 1 day
        // ago.
        assertRefused(CertChainValidatorException.EXPIRED, leaf("CN=CA", CA_KEYS.getPrivate(), -10, -1), CA);
        // Validity starts 1 day ahead.
        assertRefused(CertChainValidatorException.NOT_YET_VALID, leaf("CN=CA", CA_KEYS.getPrivate(), 1, 10), CA);
        // The leaf names CN=Other as its issuer but is still signed with the CA key.
        assertRefused(CertChainValidatorException.ISSUER_MISMATCH, leaf("CN=Other", CA_KEYS.getPrivate(), -1, 30), CA);
        // The leaf names the CA as issuer, but its signature comes from an unrelated key.
        assertRefused(CertChainValidatorException.SIGNATURE_FAILURE, leaf("CN=CA", OTHER_KEYS.getPrivate(), -1, 30), CA);
        X509Certificate otherRoot = cert("CN=Other Root", OTHER_KEYS.getPublic(), "CN=Other Root",
                OTHER_KEYS.getPrivate(), -1, 30, ca(-1));
        X509Certificate otherCa = cert("CN=CA", CA_KEYS.getPublic(), "CN=Other Root", OTHER_KEYS.getPrivate(), -1, 30, ca(0));
        // otherCa has the CA's subject and key but leads to Other Root, which is not trusted, so
        // no path reaches Root.
        assertRefused(CertChainValidatorException.NO_TRUSTED_PATH, LEAF, otherCa, otherRoot);
    }

    @Test
    void refusesCaExtensionsThatDoNotAllowThePath() {
        // Without basic constraints, this certificate cannot act as the leaf's issuer.
        X509Certificate notCa = cert("CN=CA", CA_KEYS.getPublic(), "CN=Root", ROOT_KEYS.getPrivate(), -1, 30);
        assertInvalidExtension(LEAF, notCa);

        KeyPair subCaKeys = keyPair();
        // The sub-CA sits below a CA limited to path length 0, so the path exceeds that bound.
        X509Certificate subCa = cert("CN=Sub CA", subCaKeys.getPublic(), "CN=CA", CA_KEYS.getPrivate(), -1, 30, ca(-1));
        assertInvalidExtension(leaf("CN=Sub CA", subCaKeys.getPrivate(), -1, 30), subCa, CA);

        // Key usage allows only digitalSignature, not certificate signing.
        X509Certificate signOnly = cert("CN=CA", CA_KEYS.getPublic(), "CN=Root", ROOT_KEYS.getPrivate(), -1, 30,
                ca(0), extension(Extension.keyUsage, new KeyUsage(KeyUsage.digitalSignature)));
        assertInvalidExtension(LEAF, signOnly);
    }

    @Test
    void refusesAnEmptyChainAndAnUnknownVariant() {
        // An empty chain, and an unknown variant below, must throw exactly CertificateException,
        // not the validator's subclass.
        assertThrowsExactly(CertificateException.class, () -> validate());
        assertThrowsExactly(CertificateException.class,
                () -> CertPathValidatorBase.getInstance("unknown", List.of(ROOT)).validate(new X509Certificate[] {LEAF, CA}));
    }
}
