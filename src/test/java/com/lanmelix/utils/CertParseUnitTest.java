/*
 * Reads the build's certificate both as a PEM file and through its PKCS12 keystore. It checks that
 * CertParseUnit turns the certificate into its DER encoding and into the same encoded public key
 * the keystore reports. Unparsable bytes and null give null or an error code instead.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmelix.common.MxErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

/** A module's X.509 certificate to its DER encoding and its public key, as the drivers read it. */
@RunWith(RobolectricTestRunner.class)
public class CertParseUnitTest {

    @Test
    public void givesTheCertificatesDerAndPublicKey() throws Exception {
        // the keytool-made certificate of the build (target/test-tls), PEM
        Path p12 = Path.of(System.getProperty("stub.tls.keystore"));
        // server.crt sits beside the keystore named by the stub.tls.keystore property.
        byte[] pem = Files.readAllBytes(p12.resolveSibling("server.crt"));
        // Stripping the armour lines and MIME-decoding, which skips line breaks, yields the DER to
        // compare against.
        byte[] der = Base64.getMimeDecoder().decode(new String(pem).replaceAll("-----[^-]+-----", ""));
        assertArrayEquals(der, CertParseUnit.getEncoded(pem, pem.length));

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        // The key is written into this caller-supplied buffer and its length into keyLen[0], so
        // only the first keyLen[0] bytes are compared.
        byte[] key = new byte[5120];
        int[] keyLen = new int[1];
        assertEquals(0, CertParseUnit.X509Certificate2RsaPublicKey(der, key, keyLen));
        assertArrayEquals(store.getCertificate("server").getPublicKey().getEncoded(),
                Arrays.copyOf(key, keyLen[0]));
    }

    @Test
    public void unparsableOrMissingCertificatesGiveNoKey() {
        byte[] garbage = new byte[64];
        assertNull(CertParseUnit.getEncoded(garbage, garbage.length));
        // 64 zero bytes do not parse: getEncoded gives null and key extraction gives -1, while a
        // null certificate gives the X509_EXCEPTION code.
        assertEquals(-1, CertParseUnit.X509Certificate2RsaPublicKey(garbage, new byte[5120], new int[1]));
        assertEquals(MxErrorCode.X509_EXCEPTION.getCode(),
                CertParseUnit.X509Certificate2RsaPublicKey(null, new byte[5120], new int[1]));
    }
}
