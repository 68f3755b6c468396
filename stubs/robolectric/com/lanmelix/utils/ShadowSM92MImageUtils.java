/*
 * Stand-in for libSM92M (SM92MImageUtils), the SM92M module's image library on the host:
 * convertImage turns the sensor's raw frame into the exported image (here: the wbuffer x hbuffer
 * middle of the wid x hei raw frame, written over the start of the buffer); imageArea is the
 * finger's area in percent, from the algorithm stand-in.
 */
package com.lanmelix.utils;

import com.ixtavex.fingerprint.ShadowISOANSI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SM92MImageUtils.class)
public class ShadowSM92MImageUtils {

    /** 0 when exported; non-zero for a format other than raw (3) or an image larger than the frame. */
    @Implementation
    protected static int convertImage(byte[] srcByte, int wid, int hei, int fFpType, int fEncodingType, int wbuffer,
                                      int hbuffer, int nTransType) {
        if (fFpType != 3 || wbuffer > wid || hbuffer > hei) {
            return -1;
        }
        byte[] raw = srcByte.clone();
        for (int y = 0; y < hbuffer; y++) {
            System.arraycopy(raw, (y + (hei - hbuffer) / 2) * wid + (wid - wbuffer) / 2, srcByte, y * wbuffer, wbuffer);
        }
        return 0;
    }

    @Implementation
    protected static int imageArea(byte[] byMemBmp, int nWidth, int nHeight) {
        return ShadowISOANSI.area(byMemBmp, nWidth, nHeight);
    }
}
