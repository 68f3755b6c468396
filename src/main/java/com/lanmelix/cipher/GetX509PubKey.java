package com.lanmelix.cipher;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class GetX509PubKey {

    /** Largest key the callers' buffers hold. */
    private static final int MAX_KEY_LEN = 5120;

    /**
     * The public key (X.509 SubjectPublicKeyInfo, DER) of the certificate in the first len bytes of
     * certDer; null when it does not parse or is longer than MAX_KEY_LEN.
     */
    public static byte[] ExtractPubKey(byte[] certDer, int len) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certDer, 0, len));
            byte[] key = cert.getPublicKey().getEncoded();
            return key != null && key.length <= MAX_KEY_LEN ? key : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
