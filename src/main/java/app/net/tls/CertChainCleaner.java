/*
 * Abstract cleaner that takes a peer certificate chain and a hostname and returns a cleaned chain,
 * failing with SSLPeerUnverifiedException; get obtains the Platform's implementation for a trust
 * manager.
 */
package app.net.tls;

import app.net.platform.Platform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertChainCleaner {
    public static CertChainCleaner get(X509TrustManager trustManager) {
        return Platform.get().buildCertificateChainCleaner(trustManager);
    }

    public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;
}
