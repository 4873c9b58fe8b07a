/*
 * Decides whether a TLS peer certificate covers the host a connection was made to, using only its
 * subject alternative names. verify takes the first peer certificate from the session, and
 * verifyCertificate sends IP literals (as judged by AddressUtil) to IP matching and everything
 * else to hostname matching. IP matching compares the host against IP-type entries. Hostname
 * matching lowercases the host and tries each DNS-type entry through verifyHostnamePattern, which
 * accepts an exact name or a single leading wildcard label. The class holds no state, so the one
 * shared INSTANCE serves all callers.
 */
package app.net.tls;

import app.net.AddressUtil;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    private CertificateHostnameVerifier() {
    }

    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // Index 0 is the peer's own certificate. An unverified peer makes getPeerCertificates
            // throw SSLPeerUnverifiedException, a subclass of SSLException, which is caught below
            // and reported as a mismatch.
            return verifyCertificate(host, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }

    public boolean verifyCertificate(String host, X509Certificate certificate) {
        return AddressUtil.isIpAddress(host) ? verifyIpAddress(host, certificate) : verifyHostname(host, certificate);
    }

    // Subject alternative name types: 7 = IP address, 2 = DNS name
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        List<String> ipAddresses = getSubjectAltNames(certificate, 7);
        List<String> dnsNames = getSubjectAltNames(certificate, 2);
        // Sized for both lists. IP entries come first and DNS names after them, in certificate
        // order within each group.
        List<String> result = new ArrayList<>(ipAddresses.size() + dnsNames.size());
        result.addAll(ipAddresses);
        result.addAll(dnsNames);
        return result;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        List<String> ipAddresses = getSubjectAltNames(certificate, 7);

        for (int i = 0; i < ipAddresses.size(); ++i) {
            // The comparison is textual, so the same address written in a different notation does
            // not match.
            if (ipAddress.equalsIgnoreCase(ipAddresses.get(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyHostname(String hostname, X509Certificate certificate) {
        // Locale.US keeps case folding independent of the device locale, for example the Turkish
        // dotless i. verifyHostnamePattern relies on this, because it lowercases only the pattern.
        hostname = hostname.toLowerCase(Locale.US);
        for (String pattern : getSubjectAltNames(certificate, 2)) {
            if (verifyHostnamePattern(hostname, pattern)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            // Returns null when the certificate has no subject alternative name extension.
            // Otherwise each entry is a list whose element 0 is the Integer type and element 1 the
            // value.
            Collection subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List subjectAltName : (Collection<List>) subjectAltNames) {
                // Entries that are null or too short are skipped rather than failing the whole
                // lookup.
                if (subjectAltName != null && subjectAltName.size() >= 2) {
                    Integer altNameType = (Integer) subjectAltName.get(0);
                    if (altNameType == null || altNameType.intValue() != type) {
                        continue;
                    }
                    String altName = (String) subjectAltName.get(1);
                    if (altName != null) {
                        result.add(altName);
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            // An unparsable extension counts as having no names, so verification then fails.
            return Collections.emptyList();
        }
    }

    public boolean verifyHostnamePattern(String hostname, String pattern) {
        // Empty names, names with a leading dot and names ending in ".." are rejected outright.
        // The same rules apply to the pattern on the next check.
        if (hostname != null && hostname.length() != 0 && !hostname.startsWith(".") && !hostname.endsWith("..")) {
            if (pattern != null && pattern.length() != 0 && !pattern.startsWith(".") && !pattern.endsWith("..")) {
                // Both sides are made absolute with a trailing dot, so "example.com" and
                // "example.com." compare equal.
                if (!hostname.endsWith(".")) {
                    hostname = hostname + '.';
                }

                if (!pattern.endsWith(".")) {
                    pattern = pattern + '.';
                }

                pattern = pattern.toLowerCase(Locale.US);
                if (!pattern.contains("*")) {
                    return hostname.equals(pattern);
                } else if (pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1 && hostname.length() >= pattern.length() && !"*.".equals(pattern)) {
                    String suffix = pattern.substring(1);
                    if (!hostname.endsWith(suffix)) {
                        return false;
                    } else {
                        // The wildcard may only cover a single label
                        int suffixStartIndexInHostname = hostname.length() - suffix.length();
                        // Example: "a.example.com." has 14 characters and the suffix
                        // ".example.com." has 13, so the index is 1 and there is no dot before it,
                        // which is a match. With "a.b.example.com." the index is 3 and a dot sits
                        // at 1, so it is rejected.
                        return suffixStartIndexInHostname <= 0 || hostname.lastIndexOf('.', suffixStartIndexInHostname - 1) == -1;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
