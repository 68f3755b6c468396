/*
 * Runs FingerprintLicenseAPI against a local server reached through the license.server.port system
 * property, and against licence files written by the test. The server refuses both requests, so
 * licensing by account and by activation code both fail with the server error base. Afterwards, no
 * file at the path verifies.
 */
package com.lanmelix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** The licence API against the licence-server stand-in (through the setting); it stays refused. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLicenseAPITest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FingerprintLicenseAPI api = new FingerprintLicenseAPI();

    @Test
    public void theLicenceServerRefusesAnAccountAndAnActivationCode() throws Exception {
        String path = new File(context.getFilesDir(), "license.txt").getAbsolutePath();
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            // Points the API at the local server; the finally block clears the property so later
            // tests cannot reach this closed port.
            System.setProperty("license.server.port", String.valueOf(server.port()));
            FingerprintLicense.LicenceResult byAccount = api.licenseByAccount(context, path, "acme", "secret");
            // The refusal comes back as the server error base, with the server's own code 1 and
            // its message in errorMsg.
            assertEquals(FingerprintLicenseAPI.ERROR_LIC_SERVER_BASE, byAccount.code);
            assertEquals("Error code : 1 , msg : refused", byAccount.errorMsg);
            FingerprintLicense.LicenceResult byCode = api.licenseByActivationCode(context, path, "ABCD-1234");
            assertEquals(FingerprintLicenseAPI.ERROR_LIC_SERVER_BASE, byCode.code);
        } finally {
            System.clearProperty("license.server.port");
        }
        // The refused requests left no valid licence at this path.
        assertFalse(api.checkLicense(context, path));
    }

    @Test
    public void checkLicenseIsFalseForAMissingAShortOrAnUnverifiedFile() throws Exception {
        File file = new File(context.getFilesDir(), "lic/license.txt");
        assertFalse(api.checkLicense(context, file.getAbsolutePath()));
        // Checking a missing file creates it, together with its lic directory.
        assertTrue(file.exists());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("short");
        }
        // Five characters are too few to hold a licence.
        assertFalse(api.checkLicense(context, file.getAbsolutePath()));
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("a licence text that does not verify");
        }
        assertFalse(api.checkLicense(context, file.getAbsolutePath()));
    }
}
