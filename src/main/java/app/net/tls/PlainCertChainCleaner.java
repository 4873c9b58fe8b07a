/*
 * Rebuilds a server's certificate path for checking against a trust manager. clean starts at the
 * peer's certificate and asks findIssuer for its signer again and again, first among the trust
 * manager's accepted issuers and then among the certificates the server sent. The walk ends when a
 * trusted signer is found, or throws when there is no signer at all. The chain must hold at least
 * one certificate, and hostname is not read.
 */
package app.net.tls;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

/**
 * Orders a server's chain from its own certificate up to one the trust manager trusts, leaving out
 * the certificates that are not on that path.
 */
public final class PlainCertChainCleaner extends CertChainCleaner {
    private final X509TrustManager trustManager;

    public PlainCertChainCleaner(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
        // The peer's own certificate is first; the others may come in any order.
        List<Certificate> rest = new ArrayList<>(chain.subList(1, chain.size()));
        List<Certificate> result = new ArrayList<>();
        X509Certificate current = (X509Certificate) chain.get(0);
        result.add(current);
        while (true) {
            // Trust is checked before the server's own certificates, so the walk stops at the
            // first trusted signer. If the server sends [leaf, root, intermediate] and only root
            // is trusted, the result is [leaf, intermediate, the trust manager's copy of root],
            // and the root that was sent is dropped.
            X509Certificate trusted = findIssuer(Arrays.asList(trustManager.getAcceptedIssuers()), current);
            if (trusted != null) {
                // A trusted self-signed certificate sent by the server is not added twice.
                if (!trusted.equals(current)) {
                    result.add(trusted);
                }
                return result;
            }
            X509Certificate issuer = findIssuer(rest, current);
            if (issuer == null) {
                throw new SSLPeerUnverifiedException("No trusted certificate signed " + current.getSubjectX500Principal());
            }
            // Each certificate is used once, so the walk ends.
            rest.remove(issuer);
            result.add(issuer);
            current = issuer;
        }
    }

    // The candidate whose subject is the certificate's issuer and whose key verifies its signature.
    private static X509Certificate findIssuer(List<? extends Certificate> candidates, X509Certificate certificate) {
        for (Certificate candidate : candidates) {
            X509Certificate issuer = (X509Certificate) candidate;
            if (issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                try {
                    // Matching names alone is not enough. Every failure from verify, whether a
                    // wrong key or an unknown algorithm, is a GeneralSecurityException, and it
                    // skips the candidate.
                    certificate.verify(issuer.getPublicKey());
                    return issuer;
                } catch (GeneralSecurityException e) {
                    // Same name, other key: not this certificate's issuer.
                }
            }
        }
        return null;
    }
}
