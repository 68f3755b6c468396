package com.lanmelix.encryption;

import com.lanmelix.common.MxErrorCode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * SHA-256 of the first srcLen bytes of src into out, its length (32) in outLen[0]. Callers pass
     * type 0x29 (SHA-256) only. Returns 0, or SHA256_ENCRYPT_FAILED's code.
     */
    public static int digest(byte[] out, int[] outLen, byte[] src, int srcLen, int type) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(src, 0, srcLen);
            byte[] hash = sha256.digest();
            System.arraycopy(hash, 0, out, 0, hash.length);
            outLen[0] = hash.length;
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return MxErrorCode.SHA256_ENCRYPT_FAILED.getCode();
        }
    }
}
