/*
 * Reads two PEM files into certificate lists with read, one holding the trusted set and one the
 * chain, and hands both to the validator variant named by the first argument. It prints either the
 * path the validator returns or the refusal reason. Whatever the chain's outcome, main then goes
 * on to the export check and prints its own verdict, so one run always reports on both steps.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import com.ibm.jsse2.ExportControl;
import com.ibm.jsse2.util.CertChainValidatorException;
import com.ibm.jsse2.util.CertPathValidatorBase;

// Validates a chain against trusted certificates, then runs the export check on the runtime's
// default SSL socket factory.
// Usage: CheckChain VARIANT TRUSTED.pem CHAIN.pem
public class CheckChain {

    public static void main(String[] args) throws IOException, CertificateException {
        // A wrong argument count ends the run with status 2 before any file is opened.
        if (args.length != 3) {
            System.err.println("usage: CheckChain VARIANT TRUSTED.pem CHAIN.pem");
            System.exit(2);
        }
        List<X509Certificate> trusted = read(args[1]);
        List<X509Certificate> chain = read(args[2]);
        try {
            // The returned path can be longer than the chain given: a chain of leaf and CA checked
            // against a trusted root prints three subjects, the root appended.
            X509Certificate[] path = CertPathValidatorBase.getInstance(args[0], trusted)
                    .validate(chain.toArray(new X509Certificate[0]));
            System.out.println("path:");
            for (X509Certificate cert : path) {
                System.out.println("  " + cert.getSubjectX500Principal());
            }
        } catch (CertChainValidatorException e) {
            // The certificate is null when the exception was built from a reason alone, and then
            // the " at " suffix is left off.
            X509Certificate cert = e.getCertificate();
            System.out.println("refused: " + e.getMessage() + (cert == null ? "" : " at " + cert.getSubjectX500Principal()));
        } catch (CertificateException e) {
            System.out.println("refused: " + e.getMessage());
        }

        try {
            // Any RuntimeException counts as a refusal. Checked exceptions are not caught.
            ExportControl.checkCipherSuites((SSLSocketFactory) SSLSocketFactory.getDefault());
            System.out.println("export check: passed");
        } catch (RuntimeException e) {
            System.out.println("export check: refused");
        }
    }

    /**
     * Reads every certificate in the file, in file order. The cast holds because the factory is
     * X.509. A missing file throws IOException out of main.
     */
    private static List<X509Certificate> read(String file) throws IOException, CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> certs = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            Collection<? extends java.security.cert.Certificate> all = factory.generateCertificates(in);
            for (java.security.cert.Certificate cert : all) {
                certs.add((X509Certificate) cert);
            }
        }
        return certs;
    }
}
