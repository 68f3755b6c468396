/*
 * Stand-in for libImageProcess (ImageProcess), the vendor's codec library on the host: the Base64
 * natives that the drivers call, handed on to java.util.Base64. Each answers the length it wrote;
 * with no buffer, or one too small, it writes nothing and answers the length needed, negated;
 * input that is not Base64 decodes to 0.
 */
package com.lanmelix.utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Base64;

@Implements(ImageProcess.class)
public class ShadowImageProcess {

    @Implementation
    protected int B64Encode(byte[] pInput, int nInLen, byte[] pOutCode, int bufferLen) {
        return put(Base64.getEncoder().encode(Arrays.copyOf(pInput, nInLen)), pOutCode, bufferLen);
    }

    @Implementation
    protected int B64UrlEncode(byte[] pInput, int nInLen, byte[] pOutCode, int nBufferLen) {
        return put(Base64.getUrlEncoder().withoutPadding().encode(Arrays.copyOf(pInput, nInLen)), pOutCode,
                nBufferLen);
    }

    @Implementation
    protected int B64Decode(byte[] pCode, int nCodeLen, byte[] pRoutput) {
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(Arrays.copyOf(pCode, nCodeLen));
            return put(decoded, pRoutput, pRoutput == null ? 0 : pRoutput.length);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static int put(byte[] result, byte[] out, int bufferLen) {
        if (out == null || Math.min(bufferLen, out.length) < result.length) {
            return -result.length;
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }
}
