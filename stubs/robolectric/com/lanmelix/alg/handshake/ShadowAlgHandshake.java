package com.lanmelix.alg.handshake;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's secure-algorithm handshake library (libAlgHandshake behind
 * {@link AlgHandshake}): shadowed, the class loads without it. Its own key-exchange test refuses,
 * as no algorithm is ever authorised here.
 */
@Implements(AlgHandshake.class)
public class ShadowAlgHandshake {

    @Implementation
    protected static String GetVersion() {
        return "AlgHandshake stand-in";
    }

    @Implementation
    protected static int mxTest(byte[] sendBuffer, int sendLength, byte[] receiveBuffer, int timeOut) {
        return AlgHandshake.Error_AlgHandshakeNoInit.Code;
    }
}
