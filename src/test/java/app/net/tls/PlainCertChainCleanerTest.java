/*
 * Tests CertChainCleaner with a stub trust manager whose only real behaviour is listing the
 * accepted issuers. TestCerts builds a root, an intermediate, a second intermediate with the same
 * name but another key, a leaf and an unrelated self-signed certificate. clean() must pick the
 * chain that is linked by signatures, add the trusted root when the peer leaves it out, and throw
 * SSLPeerUnverifiedException when no trusted root can be reached.
 */
package app.net.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class PlainCertChainCleanerTest {
    /**
     * The check methods accept every chain, so only getAcceptedIssuers affects the cleaner.
     */
    private static X509TrustManager trusting(X509Certificate... roots) {
        return new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return roots; }
        };
    }

    @Test
    public void ordersChainUpToTrustedRoot() throws Exception {
        KeyPair rootKeys = TestCerts.keys(), interKeys = TestCerts.keys(), otherKeys = TestCerts.keys();
        X509Certificate root = TestCerts.selfSigned("CN=Root", rootKeys);
        X509Certificate inter = TestCerts.cert("CN=Inter", interKeys, "CN=Root", rootKeys.getPrivate());
        X509Certificate impostor = TestCerts.cert("CN=Inter", otherKeys, "CN=Root", rootKeys.getPrivate()); // same name, other key
        X509Certificate leaf = TestCerts.cert("CN=www.example.test", TestCerts.keys(), "CN=Inter", interKeys.getPrivate());
        X509Certificate unrelated = TestCerts.selfSigned("CN=Other", otherKeys);

        CertChainCleaner cleaner = CertChainCleaner.get(trusting(root));
        List<Certificate> shuffled = Arrays.asList(leaf, unrelated, root, impostor, inter);
        // Input order does not matter, and the impostor is left out: its key did not sign the
        // leaf, though its name matches the leaf's issuer.
        assertEquals(Arrays.asList(leaf, inter, root), cleaner.clean(shuffled, "www.example.test"));
        // Here the root is missing from the input and comes from the trust manager's accepted
        // issuers.
        assertEquals(Arrays.asList(leaf, inter, root), cleaner.clean(Arrays.asList(leaf, inter), "www.example.test"));

        try {
            // With only the unrelated certificate trusted, no chain from the leaf reaches a
            // trusted root.
            CertChainCleaner.get(trusting(unrelated)).clean(shuffled, "www.example.test");
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
    }
}
