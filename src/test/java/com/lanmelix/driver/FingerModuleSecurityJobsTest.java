package com.lanmelix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.driver.spi.FingerApiSpiWrapper;
import com.lanmelix.driver.uart.FingerApiUartWrapper;
import com.lanmelix.driver.usb.vc.connector.ShadowModuleUsbConnection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/** S3: keys, digest and signing on the module, over USB-VC, UART and SPI, run on the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerModuleSecurityJobsTest {

    private static final int[] BUSES = {FingerApiFactory.USB, FingerApiFactory.UART, FingerApiFactory.SPI};
    /** DER DigestInfo prefix of a SHA-256 digest, as the drivers put it before the digest they have signed. */
    private static final byte[] SHA256_PREFIX = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final byte[] MESSAGE = "transaction 42, operator 7".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void unplugAll() {
        FingerModule.BUS.clear();
        FingerApiFactory.mHardwareType = 0;
        ReflectionHelpers.setStaticField(FingerApiFactory.class, "sensor", null);
    }

    /** FingerApiFactory's FingerApi for the bus, opened on an SM8YM module plugged in where its wrapper looks. */
    private FingerApi open(int bus) throws IOException {
        FingerModule module = new FingerModule("SM-811-V1.2", "SM8YM fingerprint module", 120, 150);
        FingerApi api = FingerApiFactory.getInstance(context, bus);
        if (bus == FingerApiFactory.USB) {
            ShadowModuleUsbConnection.plugIn(context, module, false);
        } else if (bus == FingerApiFactory.UART) {
            String port = folder.newFile().getPath();
            ((FingerApiUartWrapper) api).setComPath(port);
            module.plugInto(port);
        } else {
            module.plugInto(((FingerApiSpiWrapper) api).getCom());
        }
        assertEquals(0, api.openDevice());
        return api;
    }

    /** An exported key's modulus and public exponent: the first two of its equally long parts. */
    private static PublicKey publicKey(byte[] export, int parts) throws Exception {
        int k = export.length / parts;
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOf(export, k)), new BigInteger(1, Arrays.copyOfRange(export, k, 2 * k))));
    }

    @Test
    public void keyMadeInASlotSignsAndItsExportedPublicKeyVerifies() throws Exception {
        for (int bus : BUSES) {
            FingerApi api = open(bus);
            assertTrue(api.genRSAKeyPair(1).isSuccess());
            // the pair (modulus, public and private exponent): the private exponent undoes the public one
            byte[] pair = api.outRSAKeyPair(1).getData();
            int k = pair.length / 3;
            BigInteger n = new BigInteger(1, Arrays.copyOf(pair, k));
            BigInteger m = BigInteger.valueOf(123456789);
            assertEquals(m, m.modPow(new BigInteger(1, Arrays.copyOfRange(pair, k, 2 * k)), n)
                    .modPow(new BigInteger(1, Arrays.copyOfRange(pair, 2 * k, 3 * k)), n));
            PublicKey key = publicKey(pair, 3);
            if (bus == FingerApiFactory.USB) {
                assertEquals(key, publicKey(api.outRSAPublicKey(1).getData(), 2));
            }

            byte[] digest = api.digest(1, MESSAGE.length, MESSAGE).getData();
            byte[] digestInfo = Arrays.copyOf(SHA256_PREFIX, SHA256_PREFIX.length + digest.length);
            System.arraycopy(digest, 0, digestInfo, SHA256_PREFIX.length, digest.length);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(MESSAGE);
            assertTrue(verifier.verify(api.signData(1, digestInfo.length, digestInfo).getData()));

            // no key in slot 2; no slot 4
            assertEquals(FingerModule.SW_EMPTY_SLOT, api.signData(2, digestInfo.length, digestInfo).getSw1());
            assertEquals(FingerModule.SW_EMPTY_SLOT, api.outRSAKeyPair(2).getSw1());
            assertEquals(FingerModule.SW_BAD_PARAMETER, api.genRSAKeyPair(4).getSw1());
        }
    }

    @Test
    public void digestIsTheModulesSha256OfTheData() throws Exception {
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        for (int bus : BUSES) {
            FingerApi api = open(bus);
            assertArrayEquals(sha256, api.digest(0, MESSAGE.length, MESSAGE).getData());
            byte[] digest = new byte[100];
            int[] digestLength = new int[1];
            assertEquals(0, api.tmfGenerateDigestForJni((byte) 0, MESSAGE, MESSAGE.length, digest, digestLength));
            assertArrayEquals(sha256, Arrays.copyOf(digest, digestLength[0]));
            assertEquals(FingerModule.SW_BAD_PARAMETER, api.digest(7, MESSAGE.length, MESSAGE).getSw1());
        }
    }
}
