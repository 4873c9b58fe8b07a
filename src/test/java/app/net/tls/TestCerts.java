/*
 * Builds key pairs and X.509 certificates in memory for the TLS tests, so no certificate files are
 * needed. keys() makes a 256-bit EC pair, and cert() signs a subject's public key with an issuer's
 * private key, adding subject alternative names when they are given. selfSigned() routes through
 * cert() with the subject acting as its own issuer.
 */
package app.net.tls;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes EC certificates for the tests (JDK certificate objects, signed with BouncyCastle). */
final class TestCerts {
    /**
     * Incremented for every certificate built, so each certificate in a test run gets its own
     * serial number.
     */
    private static long serial = 1;

    static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, GeneralName... altNames) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
                new Date(now - 60000), new Date(now + 3600000), new X500Name(subject), keys.getPublic());
        if (altNames.length > 0) {
            // Marked non-critical and added only when names are passed; selfSigned never adds one.
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(altNames));
        }
        // SHA256withECDSA needs issuerKey to be an EC private key. The BouncyCastle certificate
        // holder is converted into a JDK X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    static X509Certificate selfSigned(String subject, KeyPair keys) throws Exception {
        // Issuer and subject are the same name, and the certificate's own private key signs it.
        return cert(subject, keys, subject, keys.getPrivate());
    }
}
