/*
 * load either reads the stored PKCS#8 key and DER certificate back, or, when either file is
 * missing, generates both and writes them. Both paths return the same AdbIdentity shape.
 * MainActivity calls it on its worker thread before every connect and every pairing.
 */
package app.setup;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The phone's ADB identity: an RSA 2048 key and its self-signed certificate. Made once and kept
 * in the app's private files, so a board that paired with the phone keeps trusting it.
 */
public final class AdbIdentity {
    public final PrivateKey privateKey;
    public final X509Certificate certificate;

    public AdbIdentity(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    /**
     * synchronized on the class, so two concurrent first calls cannot each generate and write a
     * different key pair.
     */
    public static synchronized AdbIdentity load(Context context) throws IOException, GeneralSecurityException {
        File keyFile = new File(context.getFilesDir(), "adb_identity.pk8");
        File certificateFile = new File(context.getFilesDir(), "adb_identity.der");
        // Both files must exist. If only one does, a new pair is made and both files are
        // overwritten, which gives the phone a new identity that boards have not yet paired with.
        if (keyFile.exists() && certificateFile.exists()) {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certificateFile.toPath())));
            return new AdbIdentity(key, certificate);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Obsarel Board Setup");
        long now = System.currentTimeMillis();
        X509Certificate certificate;
        try {
            // Self-signed: issuer and subject are the same name, and the current millisecond time
            // is the serial. Validity runs from one day before now to 20 years of 365 days after
            // now. Example: now = 1000000000000 gives notBefore 999913600000 and notAfter
            // 1630720000000. Parsing the builder's encoding through CertificateFactory yields a
            // standard X509Certificate.
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                            new Date(now + 20L * 365 * 86400000L), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded()));
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
        // The key is written before the certificate. A failure between the two leaves only the key
        // file, which the next load treats as missing, so it regenerates both.
        try (FileOutputStream output = new FileOutputStream(keyFile)) {
            output.write(pair.getPrivate().getEncoded());
        }
        try (FileOutputStream output = new FileOutputStream(certificateFile)) {
            output.write(certificate.getEncoded());
        }
        return new AdbIdentity(pair.getPrivate(), certificate);
    }
}
