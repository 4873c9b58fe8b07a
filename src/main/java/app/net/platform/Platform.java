/*
 * Hands out one shared Platform, which builds a certificate chain cleaner bound to the trust
 * manager passed in; each call builds a new cleaner.
 */
package app.net.platform;

import app.net.tls.CertChainCleaner;
import app.net.tls.PlainCertChainCleaner;

import javax.net.ssl.X509TrustManager;

/** The runtime the TLS helpers run on; there is one, the plain JVM/Android one. */
public class Platform {
    private static final Platform PLATFORM = new Platform();

    public static Platform get() {
        return PLATFORM;
    }

    public CertChainCleaner buildCertificateChainCleaner(X509TrustManager trustManager) {
        return new PlainCertChainCleaner(trustManager);
    }
}
