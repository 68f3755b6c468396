package com.lanmelix.cipher;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RSAEncrypt {

    /**
     * The device's public key reply (0x70): a 2-byte header, the modulus, the public exponent (as
     * long as the modulus) and a 2-byte CRC, which is not checked here. Null when it makes no key.
     */
    public static RSAPublicKey DeviceRSAPubKeyToJavaPubKey(byte[] devicePubKey) {
        try {
            int half = (devicePubKey.length - 4) / 2;
            BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(devicePubKey, 2, 2 + half));
            BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(devicePubKey, 2 + half, 2 + 2 * half));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** RSA with PKCS#1 v1.5 padding. */
    public static byte[] encrypt(RSAPublicKey publicKey, byte[] plainData) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(plainData);
    }
}
