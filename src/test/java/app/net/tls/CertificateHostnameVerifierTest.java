/*
 * Unit tests for CertificateHostnameVerifier, run on certificates that TestCerts builds in memory.
 * The first test checks matching against subject alternative names: one-label DNS wildcards,
 * tolerance of case and a trailing dot, exact IP matches, and no fallback to the subject common
 * name. The second test calls the pattern matcher directly with malformed wildcard patterns.
 */
package app.net.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.Test;

public class CertificateHostnameVerifierTest {
    /**
     * The shared singleton instance, used with no extra setup.
     */
    private final CertificateHostnameVerifier verifier = CertificateHostnameVerifier.INSTANCE;

    @Test
    public void checksDnsAndIpAltNames() throws Exception {
        KeyPair keys = TestCerts.keys();
        // The leaf's own key signs for "CN=CA"; these tests check only names, not the chain of
        // trust.
        X509Certificate cert = TestCerts.cert("CN=www.example.test", keys, "CN=CA", keys.getPrivate(),
                new GeneralName(GeneralName.dNSName, "*.example.test"), new GeneralName(GeneralName.iPAddress, "10.0.0.1"));
        // The expected list gives the IP address before the DNS name, even though the certificate
        // is built with the DNS name first.
        assertEquals(Arrays.asList("10.0.0.1", "*.example.test"), CertificateHostnameVerifier.allSubjectAltNames(cert));

        assertTrue(verifier.verifyCertificate("api.example.test", cert));
        // Mixed case and a trailing dot on the host still match.
        assertTrue(verifier.verifyCertificate("API.Example.Test.", cert));
        assertFalse(verifier.verifyCertificate("example.test", cert));       // the wildcard needs a label
        assertFalse(verifier.verifyCertificate("a.b.example.test", cert));   // ... and covers only one
        assertFalse(verifier.verifyCertificate("www.example.tes", cert));
        assertFalse(verifier.verifyCertificate("www.example.test", TestCerts.selfSigned("CN=www.example.test", keys))); // no CN fallback

        assertTrue(verifier.verifyCertificate("10.0.0.1", cert));
        assertFalse(verifier.verifyCertificate("10.0.0.2", cert));
        // An IPv6 loopback address matches no entry.
        assertFalse(verifier.verifyCertificate("::1", cert));
    }

    @Test
    public void wildcardPatterns() {
        assertTrue(verifier.verifyHostnamePattern("a.example.test", "*.Example.test."));
        // Partial-label wildcards, a wildcard past the first label, a bare "*." and an empty first
        // label are all rejected.
        assertFalse(verifier.verifyHostnamePattern("a.example.test", "a*.example.test"));
        assertFalse(verifier.verifyHostnamePattern("a.example.test", "*.*.test"));
        assertFalse(verifier.verifyHostnamePattern("a.example.test", "*."));
        assertFalse(verifier.verifyHostnamePattern("a.example.test", ".example.test"));
    }
}
