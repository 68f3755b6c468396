/*
 * Checks that SigningInfoUtils.getAppSignSHA1 hashes the app's first signature to lower-case SHA-1
 * hex, and returns an empty string when the package has no signing info.
 */
package com.lanmelix.license;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** The app's signer as the licence request sends it, SHA-1 in lower-case hex. */
@RunWith(RobolectricTestRunner.class)
public class SigningInfoUtilsTest {

    @Test
    public void hashesTheFirstSignerAndGivesEmptyWithoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        // The test application starts with no signing info, hence the empty result.
        assertEquals("", SigningInfoUtils.getAppSignSHA1(app));

        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {
                new Signature("fap10_20 signer".getBytes(StandardCharsets.US_ASCII))});
        // Writing into the shadow package info is what lets the next call see a signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signingInfo;
        // python3: hashlib.sha1(b'fap10_20 signer').hexdigest()
        assertEquals("b36bf0301266b6b7b429f2e5f9e1e2d1429ea1bb", SigningInfoUtils.getAppSignSHA1(app));
    }
}
