/*
 * Turns X.509 certificate bytes into either an extracted public key copied into a caller buffer or
 * the certificate's re-encoded DER form. Key extraction is delegated to
 * GetX509PubKey.ExtractPubKey and reported through an int code plus a one-element length array,
 * while encoding uses the platform X.509 CertificateFactory and returns null on failure.
 */
package com.lanmelix.utils;

import android.util.Log;

import com.lanmelix.cipher.GetX509PubKey;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CertParseUnit {

    /**
     * Returns 0 with the key length in mosipX509PubLen[0], the X509_EXCEPTION code for null input,
     * or -1 when nothing is extracted; rsaPublicKey must hold the whole key and mosipX509PubLen
     * needs at least one element.
     */
    public static int X509Certificate2RsaPublicKey(byte [] x509CertificateData, byte []rsaPublicKey, int[]mosipX509PubLen )
    {
        byte []X509Tempbuffer;

        if (x509CertificateData == null)
        {
            return MxErrorCode.X509_EXCEPTION.getCode();
        }

        X509Tempbuffer = GetX509PubKey.ExtractPubKey(x509CertificateData,x509CertificateData.length);
        Log.e("X509Tempbuffer","X509Tempbuffer"+(X509Tempbuffer == null ? 0 : X509Tempbuffer.length));
        if (X509Tempbuffer != null && X509Tempbuffer.length > 0) {
            mosipX509PubLen[0] = X509Tempbuffer.length;
            // arraycopy throws if rsaPublicKey is shorter than the extracted key, and that is not
            // caught here.
            System.arraycopy(X509Tempbuffer,0,rsaPublicKey,0,X509Tempbuffer.length);
            return 0;
        }
        return -1;
    }

    public static byte[] getEncoded(byte[] mosipX509Data, int mosipX509DataLen) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate c = null;
            // Only the first mosipX509DataLen bytes are parsed; a length beyond the array pads the
            // copy with zeros.
            InputStream fis1 = new ByteArrayInputStream(Arrays.copyOf(mosipX509Data, mosipX509DataLen));
            c = cf.generateCertificate(fis1);
            byte[] encoded = null;
            X509Certificate t = (X509Certificate) c;
            fis1.close();
            encoded = t.getEncoded();
            LogUtils.d("MOSIP", "X509 encoded:  %s", encoded);
            LogUtils.d("MOSIP", "X509 encoded.length:  %s", encoded.length);
            return encoded;
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
