/*
 * Validates an X.509 certificate chain against a fixed collection of certificates that serve as
 * trust anchors. The constructor indexes that collection by subject name. validate first calls
 * buildChain, which either cuts the given path at the first certificate found in the collection or
 * extends it by one collection certificate that issued the top certificate. validate then checks
 * each link from the top of the chain down: validity period at checkDate (or the current time),
 * issuer and subject name match, and signature. Certificates above the end entity also get basic
 * constraints, key usage and certificate type checks, and failures are thrown as
 * CertChainValidatorException with a reason code.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertChainValidator extends CertPathValidatorBase {

    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String unusedOid;
    /**
     * The same certificate type extension as netscapeCertTypeOid, but as an object identifier, for
     * lookups through X509CertImpl.getExtension.
     */
    static final ObjectIdentifier netscapeCertTypeObjectId;

    private static final String caCertType;
    private static final String alternateCaCertType;

    private static final Debug debug;

    /**
     * Maps each subject name to every certificate in the collection with that subject, so issuer
     * and anchor lookups need no scan of the whole collection; filled once in the constructor and
     * only read afterwards.
     */
    private Map<X500Principal, Collection<X509Certificate>> certsBySubject;
    private Collection<X509Certificate> certificates;

    /**
     * Twenty strings built in the static initializer, used as exception messages, debug output and
     * the values that checkCertType compares with variant.
     */
    private static String[] decodedStrings;

    static {
        // Each constant is produced by xorChars and then decodeString, so its text comes only from
        // those two steps.
        decodedStrings = new String[20];
        extendedKeyUsageOid = decodeString(xorChars(""));
        alternateCaCertType = decodeString(xorChars(""));
        unusedOid = decodeString(xorChars(""));
        keyUsageOid = decodeString(xorChars(""));
        basicConstraintsOid = decodeString(xorChars(""));
        netscapeCertTypeOid = decodeString(xorChars(""));
        caCertType = decodeString(xorChars(""));
        decodedStrings[0] = decodeString(xorChars(""));
        decodedStrings[1] = decodeString(xorChars(""));
        decodedStrings[2] = decodeString(xorChars(""));
        decodedStrings[3] = decodeString(xorChars(""));
        decodedStrings[4] = decodeString(xorChars(""));
        decodedStrings[5] = decodeString(xorChars(""));
        decodedStrings[6] = decodeString(xorChars(""));
        decodedStrings[7] = decodeString(xorChars(""));
        decodedStrings[8] = decodeString(xorChars(""));
        decodedStrings[9] = decodeString(xorChars(""));
        decodedStrings[10] = decodeString(xorChars(""));
        decodedStrings[11] = decodeString(xorChars(""));
        decodedStrings[12] = decodeString(xorChars(""));
        decodedStrings[13] = decodeString(xorChars(""));
        decodedStrings[14] = decodeString(xorChars(""));
        decodedStrings[15] = decodeString(xorChars(""));
        decodedStrings[16] = decodeString(xorChars(""));
        decodedStrings[17] = decodeString(xorChars(""));
        decodedStrings[18] = decodeString(xorChars(""));
        decodedStrings[19] = decodeString(xorChars(""));
        netscapeCertTypeObjectId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debug = Debug.getInstance(decodeString(xorChars("")));
    }

    CertChainValidator(String id, Collection<X509Certificate> certificates) {
        // Each subject gets its own list, so certificates that share a subject are all kept and
        // tried in iteration order; the ArrayList values are what let buildChain and
        // findTrustAnchor cast lookups to List.
        super(decodedStrings[2], id);
        this.certificates = certificates;
        certsBySubject = new HashMap<X500Principal, Collection<X509Certificate>>();
        Iterator<X509Certificate> iter = certificates.iterator();
        while (iter.hasNext()) {
            X509Certificate cert = iter.next();
            X500Principal subject = cert.getSubjectX500Principal();

            Collection<X509Certificate> certs = certsBySubject.get(subject);
            if (certs == null) {
                certs = new ArrayList<X509Certificate>(2);
                certsBySubject.put(subject, certs);
            }
            certs.add(cert);
        }
    }

    @Override
    public Collection<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * A null or empty path is rejected before anything else. The checked chain may be shorter than
     * pathCerts when a trusted certificate appears early, or one longer when buildChain adds an
     * issuer, and that built chain is what is returned.
     */
    @Override
    X509Certificate[] validate(X509Certificate[] pathCerts, Collection trustedCerts, Object params) throws CertificateException {        
        if (pathCerts == null || pathCerts.length == 0) {
            throw new CertificateException(decodedStrings[1]);
        }
        Date validationDate = checkDate;
        if (validationDate == null) {
            validationDate = new Date();
        }

        X509Certificate[] chainCertificates = buildChain(pathCerts, validationDate);
        // Index 0 is the end entity and each certificate is checked against its successor. For a
        // chain of leaf, intermediate and anchor, i=1 checks the intermediate against the anchor
        // and i=0 checks the leaf against the intermediate.
        for (int i = chainCertificates.length - 2; i >= 0; i--) {
            X509Certificate issuerCert = chainCertificates[i + 1];
            X509Certificate cert = chainCertificates[i];

            //  Verify the validity period.
            try {
                cert.checkValidity(validationDate);
            } catch (CertificateExpiredException e) {
                throw new CertChainValidatorException(CertChainValidatorException.EXPIRED, cert);
            } catch (CertificateNotYetValidException e) {
                throw new CertChainValidatorException(CertChainValidatorException.NOT_YET_VALID, cert);
            }

            //  Verify that the current certs issuer name matches the
            //  previous certs subject name.
            if (!cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                throw new CertChainValidatorException(CertChainValidatorException.ISSUER_MISMATCH, cert);
            }

            //  Verify that the cert is signed by the issuer cert.
            try {
                // Only the issuer's public key is used here, so the signature check is independent
                // of the name match above.
                cert.verify(issuerCert.getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertChainValidatorException(CertChainValidatorException.SIGNATURE_FAILURE, cert, e);
            }

            //  Check that the basic constraints, key usage and cert type
            //  extensions are valid.
            if (i != 0) {
                // The chain index serves as the path position: for index i, i-1 CA certificates
                // lie between this certificate and the end entity.
                checkExtensions(cert, i);
            }
        }

        // The top certificate has no successor to verify its signature against, so only its
        // validity period is checked here.
        int lastIndex = chainCertificates.length - 1;
        X509Certificate current = chainCertificates[lastIndex];
        try {
            current.checkValidity(validationDate);
        } catch (CertificateExpiredException e) {
            throw new CertChainValidatorException(CertChainValidatorException.EXPIRED, current);
        } catch (CertificateNotYetValidException e) {
            throw new CertChainValidatorException(CertChainValidatorException.NOT_YET_VALID, current);
        }

        // A one-element chain is a bare end entity and skips CA checks; otherwise the top
        // certificate gets extension checks only when it is version 3.
        if (lastIndex != 0) {
            if (current.getVersion() == 3) {
                checkExtensions(current, lastIndex);
            }
        }
        return chainCertificates;
    }

    /**
     * A null critical-extension set is replaced by an empty one so the three checks below can
     * remove the OIDs they handle without a null test.
     */
    private void checkExtensions(X509Certificate cert, int pathLen)
            throws CertificateException {
        Set criticalExtensions = cert.getCriticalExtensionOIDs();
        if (criticalExtensions == null) {
            criticalExtensions = Collections.EMPTY_SET;
        }

        checkBasicConstraints(cert, criticalExtensions, pathLen);
        checkKeyUsage(cert, criticalExtensions);
        checkCertType(cert, criticalExtensions);
    }

    private void checkCertType(X509Certificate cert, Set criticalExtensions)
            throws CertificateException {
        // When variant equals decodedStrings[12], no certificate type check is done. Two pairs of
        // variant values select caCertType or alternateCaCertType, and any other variant fails
        // with the variant appended to the message.
        if (!variant.equals(decodedStrings[12])) {
            if (variant.equals(decodedStrings[19]) ||
                    variant.equals(decodedStrings[18])) {
                if (hasNetscapeCertType(cert, caCertType) == false) {
                    throw new CertChainValidatorException(decodedStrings[17], CertChainValidatorException.INVALID_EXTENSION, cert);
                }  
                criticalExtensions.remove(netscapeCertTypeOid);
            } else if (variant.equals(decodedStrings[16]) ||
                    variant.equals(decodedStrings[15])) {
                if (hasNetscapeCertType(cert, alternateCaCertType) == false) {
                    throw new CertChainValidatorException(decodedStrings[14], CertChainValidatorException.INVALID_EXTENSION, cert);
                }
                criticalExtensions.remove(netscapeCertTypeOid);
            } else {
                throw new CertificateException(decodedStrings[13] + variant);
            }
        }
    }

    /**
     * Returns true when the certificate has no certificate type extension at all, so only a
     * present extension can fail the check. A parse failure returns false.
     */
    static boolean hasNetscapeCertType(X509Certificate cert, String type) {
        try {
            NetscapeCertTypeExtension certType;

            //  The specified value is a DER encoded string.
            if (cert instanceof X509CertImpl) {
                X509CertImpl x509cert = (X509CertImpl)cert;
                certType = (NetscapeCertTypeExtension)x509cert.getExtension(netscapeCertTypeObjectId);
                if (certType == null) {
                    return true;
                }
            } else {
                // getExtensionValue gives the DER OCTET STRING wrapper, so the octet string is
                // unwrapped first and its content is then read as a BIT STRING.
                byte[] ext = cert.getExtensionValue(netscapeCertTypeOid);
                if (ext == null) {
                    return true;
                }
                DerInputStream derIn = new DerInputStream(ext);
                byte[] encoded = derIn.getOctetString();
                DerValue derVal = new DerValue(encoded);
                byte[] bitString = derVal.getUnalignedBitString().toByteArray();
                certType = new NetscapeCertTypeExtension(bitString);
            }
            // The extension's get returns the named bit as a Boolean.
            return ((Boolean)certType.get(type)).booleanValue();
        } catch (IOException ex) {
            return false;
        }
    }

    private void checkBasicConstraints(X509Certificate cert,
            Set criticalExtensions,
            int pathLen)
            throws CertificateException {
        // getBasicConstraints returns -1 for a non-CA certificate and otherwise its path length
        // limit, which is Integer.MAX_VALUE when the certificate sets no limit.
        criticalExtensions.remove(basicConstraintsOid);
        int bc = cert.getBasicConstraints();

        //  The basic constraints extension must be supported
        //  by all cA certs.
        if (bc < 0) {
            throw new CertChainValidatorException(decodedStrings[3], CertChainValidatorException.INVALID_EXTENSION, cert);
        }
        //  The path length constraint must not be exceeded.
        if ((pathLen - 1) > bc) {
            throw new CertChainValidatorException(decodedStrings[4], CertChainValidatorException.INVALID_EXTENSION, cert);
        }
    }

    private void checkKeyUsage(X509Certificate cert, Set criticalExtensions)
            throws CertificateException {
        criticalExtensions.remove(keyUsageOid);
        criticalExtensions.remove(extendedKeyUsageOid);

        // getKeyUsage returns null when the extension is absent, and that case passes. Index 5 is
        // the keyCertSign bit in the X.509 key usage order, so a shorter array cannot carry it and
        // fails.
        boolean[] keyUsage = cert.getKeyUsage();
        //  If the key usage extension is present, we validate
        //  that it has the keyCertSign bit set.
        if (keyUsage != null) {
            if (keyUsage.length < 6 || (!keyUsage[5])) {
                throw new CertChainValidatorException(decodedStrings[0], CertChainValidatorException.INVALID_EXTENSION, cert);
            }
        }
    }

    private X509Certificate[] buildChain(X509Certificate[] pathCerts, Date validationDate) throws CertificateException {

        // Debug output is printed only when debug exists and Debug.isOn(decodedStrings[10]) is
        // true.
        List<X509Certificate> chain = new ArrayList<X509Certificate>(pathCerts.length);
        X509Certificate trustAnchor;
        // The first scan checks every given certificate for an equal one in the trusted collection
        // before any extension is tried. On a match, the path is returned up to and including that
        // certificate, and later certificates are dropped.
        for (int i = 0; i < pathCerts.length; i++) {
            //  If any given certificate is trusted, use the given chain up to it.
            if ((trustAnchor = findTrustAnchor(pathCerts[i])) != null) {
                if (debug != null && Debug.isOn(decodedStrings[10])) {
                    System.out.println(decodedStrings[7]);
                    System.out.println(trustAnchor);
                }
                return Arrays.copyOf(pathCerts, i + 1);
            }
        }
        // No given certificate is trusted, so the whole path is kept and the code tries to add one
        // issuer from the collection on top.
        for (int i = 0; i < pathCerts.length; i++) {
            chain.add(pathCerts[i]);
            if (debug != null && Debug.isOn(decodedStrings[10])) {
                System.out.println(decodedStrings[11]
                                               + pathCerts[i].toString());
            }
        }

        X509Certificate topCert = pathCerts[pathCerts.length - 1];
        X500Principal subject = topCert.getSubjectX500Principal();
        X500Principal issuer = topCert.getIssuerX500Principal();

        //  Continue building the path from the last specified X509 certificate.
        if (!subject.equals(issuer)) {
            //  Get certs whose subject name matches the issuer name
            List<X509Certificate> certs = (List<X509Certificate>)certsBySubject.get(issuer);
            if (certs != null) {
                Iterator<X509Certificate> iter = certs.iterator();
                while (iter.hasNext()) {
                    X509Certificate next = iter.next();
                    // The first candidate that is valid at validationDate and whose key verifies
                    // topCert's signature is appended and the chain is returned. Candidates that
                    // fail are logged and skipped, and the next one is tried.
                    try {
                        next.checkValidity(validationDate);
                        topCert.verify(next.getPublicKey());
                        chain.add(next);

                        if (debug != null && Debug.isOn(decodedStrings[10])) {
                            System.out.println(decodedStrings[7]);
                            System.out.println(next);
                        }
                        return chain.toArray(EMPTY_CHAIN);
                    } catch (CertificateExpiredException e) {
                        if (debug != null && Debug.isOn(decodedStrings[10])) {
                            System.out.println(decodedStrings[8]);
                            System.out.println(next);
                        }
                    } catch (CertificateNotYetValidException e) {
                        if (debug != null && Debug.isOn(decodedStrings[10])) {
                            System.out.println(decodedStrings[5]);
                            System.out.println(next);
                        }
                    } catch (GeneralSecurityException e) {
                        if (debug != null && Debug.isOn(decodedStrings[10])) {
                            System.out.println(decodedStrings[9]);
                            System.out.println(next);
                        }
                    }
                }
            }
        }
        if (debug != null && Debug.isOn(decodedStrings[10])) {
            System.out.println(decodedStrings[6]);
        }
        // Reached when no issuer candidate exists or every candidate failed validity or signature
        // checks.
        throw new CertChainValidatorException(CertChainValidatorException.NO_TRUSTED_PATH); 
    }

    /**
     * A match needs an equal certificate, not just an equal subject name, so a different
     * certificate with a trusted subject is not an anchor. On a match, the passed certificate is
     * returned.
     */
    private X509Certificate findTrustAnchor(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        //  Get certs with matching subject name
        List<X509Certificate> list = (List<X509Certificate>)certsBySubject.get(subject);
        if (list == null) {
            return null;
        }
        //  Check if the certs are the same.
        Iterator<X509Certificate> iter = list.iterator();
        while (iter.hasNext()) {
            X509Certificate next = iter.next();
            if (next.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    private static char[] xorChars(String s)
    {
        // A one-character input gets one extra XOR with 0x2a here, in addition to the per-position
        // XOR that decodeString applies to every character.
        char[] chars = s.toCharArray();
        //  Single-character values get an extra xor on their only char.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ (char)0x2a);
        }

        return (chars);
    }

    private static String decodeString(char[] chars)
    {
        // Each character is XORed with one of five values picked by its position modulo 5, cycling
        // 115, 97, 122, 0x3c, 0x2a. The array is changed in place before being turned into a
        // string.
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char)(chars[i] ^ (char)(((i % 5 == 0) ? 115 : (i % 5 == 1) ? 97 : (i % 5 == 2) ?
            122 : (i % 5 == 3) ? 0x3c : 0x2a)));
        }

        // Interning makes equal results share one String instance.
        return (new String(chars).intern());
    }

}
