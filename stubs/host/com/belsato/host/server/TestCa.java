// Stand-in for the certificate authority behind the hub's server: a test CA made at run time. Its
// certificate stands in for the root and intermediate certificates the client loads as resources
// (written under the names ProtobufClient loads, read from its class file); it signs the server's
// certificate (CN=localhost) and the client certificates the server issues. No real certificate
// is recreated.
package com.belsato.host.server;

import com.belsato.vh.client.ProtobufClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

final class TestCa {
    private static final String NAME = "CN=Hub Test CA";
    private static long serial = 1;

    final KeyPair keys = newKeys();
    final X509Certificate cert = issue(NAME, keys.getPublic(), -1, 3650, true);

    /** Writes the CA certificate, DER, under each name the client loads from its cert folder. */
    void install() throws Exception {
        byte[] classFile;
        try (InputStream in = ProtobufClient.class.getResourceAsStream("ProtobufClient.class")) {
            classFile = in.readAllBytes();
        }
        File classes = new File(TestCa.class.getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
        File dir = new File(classes, "com/belsato/vh/comm/certs");
        dir.mkdirs();
        Matcher m = Pattern.compile("\\w+\\.der").matcher(new String(classFile, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            Files.write(new File(dir, m.group()).toPath(), cert.getEncoded());
        }
    }

    static KeyPair newKeys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate for subject, valid from fromDays to toDays around now, signed by this CA. */
    X509Certificate issue(String subject, PublicKey key, long fromDays, long toDays) {
        return issue(subject, key, fromDays, toDays, false);
    }

    private X509Certificate issue(String subject, PublicKey key, long fromDays, long toDays, boolean ca) {
        try {
            long day = 24L * 3600 * 1000;
            long now = System.currentTimeMillis();
            AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serial++)));
            tbs.setIssuer(new X500Name(NAME));
            tbs.setSubject(new X500Name(subject));
            tbs.setStartDate(new Time(new Date(now + fromDays * day)));
            tbs.setEndDate(new Time(new Date(now + toDays * day)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            tbs.setSignature(alg);
            if (ca) {
                tbs.setExtensions(new Extensions(new Extension(Extension.basicConstraints, true,
                        new BasicConstraints(true).getEncoded())));
            }
            TBSCertificate t = tbs.generateTBSCertificate();
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(keys.getPrivate());
            s.update(t.getEncoded());
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(t);
            v.add(alg);
            v.add(new DERBitString(s.sign()));
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
