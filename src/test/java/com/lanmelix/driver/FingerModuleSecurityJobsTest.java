/*
 * Exercises FingerApi's security jobs against a FingerModule: RSA key pairs made in slots, SHA-256
 * digests, signing, signed device info, the signed and encrypted capture package, the
 * elliptic-curve handshake, and the AES-GCM, random-data and base64 jobs. Results are checked with
 * the standard Java crypto classes. Exported keys rebuilt with KeyFactory verify the module's
 * signatures, the host's own keys decrypt session keys, and AES/GCM plus inflate recover the image
 * or template that was sent. Tokens are header.payload.signature strings whose payload may carry
 * another token signed by the slot 0 key, so most tests make keys in slots 0 and 1 first.
 * unplugAll resets the factory's static state before each test.
 */
package com.lanmelix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtavex.fingerprint.ShadowISOANSI;
import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.bean.PidOptions;
import com.lanmelix.bean.RdsInfo;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.usb.FingerApiUsbWrapper;
import com.lanmelix.driver.usb.vc.connector.ShadowModuleUsbConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, digest and signing, device info, secure capture and the handshake's key exchange on the
 * module, over USB-VC, UART and SPI (and mass storage), run on the module stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerModuleSecurityJobsTest {

    private static final int[] BUSES = {FingerApiFactory.USB, FingerApiFactory.UART, FingerApiFactory.SPI};
    /** USB, an SM92M mass-storage module. */
    private static final int MASS_STORAGE = -1;
    /** DER DigestInfo prefix of a SHA-256 digest, as the drivers put it before the digest they have signed. */
    private static final byte[] SHA256_PREFIX = {0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
    private static final byte[] MESSAGE = "transaction 42, operator 7".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The module last plugged in, set by open or by the test itself, so tests can put a frame on
     * its sensor.
     */
    private FingerModule module;

    @Before
    public void unplugAll() {
        FingerModule.BUS.clear();
        FingerApiFactory.mHardwareType = 0;
        // The same reset as in FingerModuleJobsTest; without it, static factory state would carry
        // from one test to the next.
        ReflectionHelpers.setStaticField(FingerApiFactory.class, "sensor", null);
    }

    /** FingerApiFactory's FingerApi for the bus, opened on an SM8YM module plugged in where its wrapper looks. */
    private FingerApi open(int bus) throws IOException {
        module = new FingerModule("SM-811-V1.2", "SM8YM fingerprint module", 120, 150);
        // A new temporary file on each call gives each UART module its own port.
        FingerApi api = FingerModuleJobsTest.connect(context, folder.newFile().getPath(), bus, module);
        assertEquals(0, api.openDevice());
        return api;
    }

    /** An exported key's modulus and public exponent: the first two of its equally long parts. */
    private static PublicKey publicKey(byte[] export, int parts) throws Exception {
        // The export is cut into parts of k bytes, read unsigned: part 0 is the modulus and part 1
        // the public exponent. For example, a three-part export of 768 bytes gives k = 256, so the
        // modulus is bytes 0..255 and the exponent 256..511.
        int k = export.length / parts;
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOf(export, k)), new BigInteger(1, Arrays.copyOfRange(export, k, 2 * k))));
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // SHA256withRSA hashes the data itself, so it accepts a signature the module made over the
        // DigestInfo of the same data's SHA-256.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** A token header.payload.signature signed by the key: its payload. */
    private static JSONObject signedPayload(String token, PublicKey key) throws Exception {
        // split takes a regex, hence the escaped dot.
        String[] parts = token.split("\\.");
        // The signature covers the header and payload joined by the dot, exactly as sent. The
        // signature and payload are both URL-safe Base64, and the payload is parsed as JSON only
        // after the signature holds.
        assertTrue(verifies(key, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
                Base64.getUrlDecoder().decode(parts[2])));
        return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }

    /** A key pair made in the slot: its public key. */
    private static PublicKey makeKey(FingerApi api, int slot) throws Exception {
        assertTrue(api.genRSAKeyPair(slot).isSuccess());
        // outRSAKeyPair exports three equal parts, and publicKey reads the first two.
        return publicKey(api.outRSAKeyPair(slot).getData(), 3);
    }

    private static MXDigitalid digitalId() {
        MXDigitalid id = new MXDigitalid();
        id.setTimeStamp("2026-12-16T13:00:00Z");
        id.setDeviceSubType("Single");
        id.setType("Finger");
        id.setDeviceProvider("Elmelio");
        id.setDeviceProviderID("EL-1");
        id.setDigitalIDHeader("eyJhbGciOiJSUzI1NiJ9");
        return id;
    }

    @Test
    public void keyMadeInASlotSignsAndItsExportedPublicKeyVerifies() throws Exception {
        for (int bus : BUSES) {
            FingerApi api = open(bus);
            assertTrue(api.genRSAKeyPair(1).isSuccess());
            // the pair (modulus, public and private exponent): the private exponent undoes the public one
            byte[] pair = api.outRSAKeyPair(1).getData();
            // Three parts of k bytes each: modulus, public exponent, private exponent.
            int k = pair.length / 3;
            BigInteger n = new BigInteger(1, Arrays.copyOf(pair, k));
            BigInteger m = BigInteger.valueOf(123456789);
            // Raising m to the public exponent and then to the private one, mod n, must give m
            // back for the two to be a matching pair.
            assertEquals(m, m.modPow(new BigInteger(1, Arrays.copyOfRange(pair, k, 2 * k)), n)
                    .modPow(new BigInteger(1, Arrays.copyOfRange(pair, 2 * k, 3 * k)), n));
            PublicKey key = publicKey(pair, 3);
            // outRSAPublicKey is checked on the USB wrapper only; it exports two parts.
            if (bus == FingerApiFactory.USB) {
                assertEquals(key, publicKey(api.outRSAPublicKey(1).getData(), 2));
            }

            byte[] digest = api.digest(1, MESSAGE.length, MESSAGE).getData();
            // The module's digest of MESSAGE is wrapped as a DigestInfo, SHA256_PREFIX followed by
            // the digest bytes, before it is signed.
            byte[] digestInfo = Arrays.copyOf(SHA256_PREFIX, SHA256_PREFIX.length + digest.length);
            System.arraycopy(digest, 0, digestInfo, SHA256_PREFIX.length, digest.length);
            // The signature must then verify as SHA256withRSA over MESSAGE itself.
            assertTrue(verifies(key, MESSAGE, api.signData(1, digestInfo.length, digestInfo).getData()));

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
            // Digest type 0 returns the same bytes as the JDK's SHA-256.
            assertArrayEquals(sha256, api.digest(0, MESSAGE.length, MESSAGE).getData());
            byte[] digest = new byte[100];
            int[] digestLength = new int[1];
            // This call fills a 100-byte caller buffer and reports the used length in
            // digestLength[0], so only that many bytes are compared.
            assertEquals(0, api.tmfGenerateDigestForJni((byte) 0, MESSAGE, MESSAGE.length, digest, digestLength));
            assertArrayEquals(sha256, Arrays.copyOf(digest, digestLength[0]));
            // Type 7 is rejected as a bad parameter.
            assertEquals(FingerModule.SW_BAD_PARAMETER, api.digest(7, MESSAGE.length, MESSAGE).getSw1());
        }
    }

    @Test
    public void deviceInfoIsSignedWithTheDeviceKeyAndCarriesTheSignedDigitalId() throws Exception {
        MXDeviceInfo info = new MXDeviceInfo();
        info.setDeviceInfoHeader("eyJhbGciOiJSUzI1NiJ9");
        for (int bus : BUSES) {
            FingerApi api = open(bus);
            assertTrue(api.setDeviceSerialNumber("SN-2042").isSuccess());
            // the module holds no digital-id or device key yet
            assertFalse(api.mxGetDeviceInfo(info, digitalId()).isSuccess());
            // The slot 0 key signs the inner digital id; the slot 1 key signs the device info
            // itself.
            PublicKey ftmKey = makeKey(api, 0);
            PublicKey deviceKey = makeKey(api, 1);

            JSONObject payload = signedPayload(new String(api.mxGetDeviceInfo(info, digitalId()).getData(),
                    StandardCharsets.UTF_8), deviceKey);
            // The outer token verifies with the slot 1 key and carries serialNo. Its digitalId
            // field is a token of its own that verifies with the slot 0 key and carries the same
            // serial number.
            assertEquals("SN-2042", payload.getString("serialNo"));
            assertEquals("SN-2042", signedPayload(payload.getString("digitalId"), ftmKey).getString("serialNo"));
        }
    }

    @Test
    public void deviceInfoKeepsNonAsciiFieldsWholeOnEveryBus() throws Exception {
        MXDeviceInfo info = new MXDeviceInfo();
        info.setDeviceInfoHeader("eyJhbGciOiJSUzI1NiJ9");
        // An accented letter in a field at each level: it takes two bytes in UTF-8, so this checks
        // that the whole text comes through.
        info.setEnvironment("Développement");
        MXDigitalid id = digitalId();
        id.setDeviceProvider("Elmélio");
        // Parallel arrays: entry i pairs a version with a bus, covering UART three times, SPI once
        // and USB three times.
        String[] versions = {"SM-92MS-V1.0", "SM-93M-V3.0", "SM-811-V1.2", "SM-811-V1.2", "SM-92MS-V1.0", "SM-93M-V3.0", "SM-811-V1.2"};
        int[] buses = {FingerApiFactory.UART, FingerApiFactory.UART, FingerApiFactory.UART, FingerApiFactory.SPI,
                FingerApiFactory.USB, FingerApiFactory.USB, FingerApiFactory.USB};
        for (int i = 0; i < buses.length; i++) {
            module = new FingerModule(versions[i], "SM", 120, 150);
            FingerApi api = FingerModuleJobsTest.connect(context, folder.newFile().getPath(), buses[i], module);
            assertEquals(0, api.openDevice());
            PublicKey ftmKey = makeKey(api, 0);
            PublicKey deviceKey = makeKey(api, 1);
            JSONObject payload = signedPayload(new String(api.mxGetDeviceInfo(info, id).getData(),
                    StandardCharsets.UTF_8), deviceKey);
            assertEquals("Développement", payload.getString("env"));
            assertEquals("Elmélio", signedPayload(payload.getString("digitalId"), ftmKey).getString("deviceProvider"));
        }
    }

    @Test
    public void secureCapturePackageIsSignedAndItsImageDecryptsWithTheHostsKey() throws Exception {
        // the host's encryption certificate and key: the build's keytool-made pair (target/test-tls)
        Path p12 = Path.of(System.getProperty("stub.tls.keystore"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12.toFile())) {
            // The certificate under the alias server is sent, Base64 encoded, as the encryption
            // certificate.
            store.load(in, "changeit".toCharArray());
        }
        byte[] certificate = store.getCertificate("server").getEncoded();
        CaptureRequest request = new CaptureRequest();
        request.setMosipEncryptCert(Base64.getEncoder().encodeToString(certificate));
        request.setDeviceCertHeader("eyJ4NWMiOltdfQ");
        request.setTransactionId("T-77");
        byte[] finger = new byte[120 * 150];
        for (int i = 0; i < finger.length; i++) {
            // Vertical stripes: the value depends only on x = i % 120, with a period of about 18.8
            // px, on the 120 x 150 frame the module from open uses.
            finger[i] = (byte) (128 + 100 * Math.sin(i % 120 / 3.0));
        }
        CaptureDetail detail = new CaptureDetail();
        detail.setBioSubType("Left IndexFinger");
        detail.setPreviousHash("");
        for (int bus : BUSES) {
            FingerApi api = open(bus);
            assertTrue(api.setDeviceSerialNumber("SN-2042").isSuccess());
            // Set after open, because open makes a new module.
            module.finger = finger;
            // no device keys yet: refused
            assertFalse(api.mxCaptureCompressEncryptAndSign(context, request, detail, digitalId()).isSuccess());
            PublicKey ftmKey = makeKey(api, 0);
            PublicKey deviceKey = makeKey(api, 1);

            // The package is JSON with a biometrics array; its first entry holds the error,
            // thumbprint, session key and data.
            JSONObject biometric = new JSONObject(new String(api.mxCaptureCompressEncryptAndSign(context, request,
                    detail, digitalId()).getData(), StandardCharsets.UTF_8)).getJSONArray("biometrics").getJSONObject(0);
            assertEquals("0", biometric.getJSONObject("error").getString("errorCode"));
            // thumbprint is the Base64 SHA-256 of the DER certificate the request sent.
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate)),
                    biometric.getString("thumbprint"));
            // data is a token signed with the slot 1 key, and its digitalId is a token signed with
            // the slot 0 key.
            JSONObject data = signedPayload(biometric.getString("data"), deviceKey);
            assertEquals("T-77", data.getString("transactionId"));
            assertEquals("SN-2042", signedPayload(data.getString("digitalId"), ftmKey).getString("serialNo"));
            // the session key opens with the host's private key, and the image with the session key
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, store.getKey("server", "changeit".toCharArray()));
            byte[] sessionKey = rsa.doFinal(Base64.getUrlDecoder().decode(biometric.getString("sessionKey")));
            byte[] bioValue = Base64.getUrlDecoder().decode(data.getString("bioValue"));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            // bioValue starts with a 12-byte IV, followed by ciphertext ending in a 128-bit tag.
            // It decrypts and then inflates back to the frame.
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
                    new GCMParameterSpec(128, bioValue, 0, 12));
            byte[] deflated = aes.doFinal(bioValue, 12, bioValue.length - 12);
            assertArrayEquals(finger,
                    new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes());

            module.finger = null;
            // With no finger a package is still returned, but its entry reports Capture Failed.
            JSONObject failed = new JSONObject(new String(api.mxCaptureCompressEncryptAndSign(context, request,
                    detail, digitalId()).getData(), StandardCharsets.UTF_8)).getJSONArray("biometrics").getJSONObject(0);
            assertEquals("Capture Failed", failed.getJSONObject("error").getString("errorInfo"));
        }
    }

    @Test
    public void handshakeKeyExchangeGivesBothSidesTheSameKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A fresh P-256 host pair is made for each bus.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        for (int bus : new int[]{FingerApiFactory.USB, FingerApiFactory.UART, FingerApiFactory.SPI, MASS_STORAGE}) {
            FingerApi api;
            // MASS_STORAGE is no factory bus. It plugs in a mass-storage module and opens it
            // through the factory's USB path.
            if (bus == MASS_STORAGE) {
                ShadowModuleUsbConnection.plugIn(context, new FingerModule("SM-92M-V1.0.8", "SM-92M", 120, 150), true);
                api = FingerApiFactory.getInstance(context, FingerApiFactory.USB);
                assertEquals(0, api.openDevice());
            } else {
                api = open(bus);
            }
            // unregistered, nothing goes to the module
            byte[] reply = new byte[80];
            // Before algHandshakeInit, AlgHandshake returns Error_AlgHandshakeNoInit.
            assertEquals(AlgHandshake.Error_AlgHandshakeNoInit.Code, AlgHandshake.AlgHandshake(new byte[64], 64, reply, 3000));
            assertTrue(api.algHandshakeInit().isSuccess());

            KeyPair host = generator.generateKeyPair();
            // the host's point, X | Y: the end of its X.509 encoding
            byte[] encoded = host.getPublic().getEncoded();
            // For secp256r1, the X.509 encoding ends with the uncompressed point's 32-byte X and
            // 32-byte Y, so the last 64 bytes are X | Y.
            byte[] point = Arrays.copyOfRange(encoded, encoded.length - 64, encoded.length);
            // The 80-byte reply is the module's point, X in bytes 0..31 and Y in 32..63, followed
            // by 16 key bytes.
            assertEquals(80, AlgHandshake.AlgHandshake(point, 64, reply, 3000));

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(host.getPrivate());
            // ECDH between the host's private key and the module's point, on the host key's curve.
            // The first 16 bytes of the SHA-256 of the shared secret must equal reply bytes
            // 64..79.
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                    new BigInteger(1, Arrays.copyOf(reply, 32)), new BigInteger(1, Arrays.copyOfRange(reply, 32, 64))),
                    ((ECPublicKey) host.getPublic()).getParams())), true);
            assertArrayEquals(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 16),
                    Arrays.copyOfRange(reply, 64, 80));
            assertTrue(api.algHandshakeFree().isSuccess());
        }
    }

    @Test
    public void sm92msGivesRandomDataAndEncryptsWithAesGcm() throws Exception {
        ShadowModuleUsbConnection.plugIn(context, new FingerModule("SM-92MS-V1.0", "SM92MS", 120, 150), false);
        FingerApiUsbWrapper api = (FingerApiUsbWrapper) FingerApiFactory.getInstance(context, FingerApiFactory.USB);
        assertEquals(0, api.openDevice());
        // Thirty-two random bytes, used below as an AES-256 key; a second call must give different
        // bytes.
        byte[] key = api.getRandomData(32, false).getData();
        assertEquals(32, key.length);
        assertFalse(Arrays.equals(key, api.getRandomData(32, false).getData()));

        // The IV is the key's first 12 bytes, the usual GCM nonce size.
        byte[] iv = Arrays.copyOf(key, 12);
        byte[] aad = "2026-12-16T13:00:00Z".getBytes(StandardCharsets.UTF_8);
        // sealed is ciphertext followed by the 128-bit tag, in the form the JDK decrypts with the
        // same AAD.
        byte[] sealed = api.aesGcmNoPaddingEncryption(key, key.length, MESSAGE, MESSAGE.length, iv, iv.length, aad,
                aad.length).getData();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        aes.updateAAD(aad);
        assertArrayEquals(MESSAGE, aes.doFinal(sealed));
        assertArrayEquals(MESSAGE, api.aesGcmNoPaddingDecryption(key, key.length, sealed, sealed.length, iv, iv.length,
                aad, aad.length).getData());
        // Flipping one bit makes the tag check fail, and the module reports it as
        // SW_BAD_PARAMETER.
        sealed[0] ^= 1;
        assertEquals(FingerModule.SW_BAD_PARAMETER, api.aesGcmNoPaddingDecryption(key, key.length, sealed,
                sealed.length, iv, iv.length, aad, aad.length).getSw1());
        // base64Encode must match the JDK's standard Base64 encoding.
        assertEquals(Base64.getEncoder().encodeToString(MESSAGE),
                new String(api.base64Encode(MESSAGE, MESSAGE.length).getData(), StandardCharsets.UTF_8));
    }

    /** An SM92MS plugged in over USB, opened through FingerApiFactory. */
    private FingerApiUsbWrapper openSm92ms() {
        module = new FingerModule("SM-92MS-V1.0", "SM92MS", 120, 150);
        ShadowModuleUsbConnection.plugIn(context, module, false);
        FingerApiUsbWrapper api = (FingerApiUsbWrapper) FingerApiFactory.getInstance(context, FingerApiFactory.USB);
        assertEquals(0, api.openDevice());
        return api;
    }

    @Test
    public void sm92msCaptureExtractPackageIsSignedAndItsTemplateDecryptsWithTheHostsKey() throws Exception {
        FingerApiUsbWrapper api = openSm92ms();
        // The slot 1 key signs the data token. The host makes its own 2048-bit RSA pair, whose
        // X.509-encoded public key goes into the PidOptions.
        PublicKey deviceKey = makeKey(api, 1);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair host = generator.generateKeyPair();
        PidOptions pid = new PidOptions();
        pid.setPidVersion("2.0".getBytes(StandardCharsets.US_ASCII));
        pid.setSzTimeStamp("2026-12-16T13:00:00".getBytes(StandardCharsets.US_ASCII));
        pid.setfCount(1);
        pid.setTimeout(10000);
        pid.setRsaPublicKey514(host.getPublic().getEncoded());
        pid.setRsaPublicKey514Len(host.getPublic().getEncoded().length);
        RdsInfo rds = new RdsInfo();
        rds.setDpId("EL.DP".getBytes(StandardCharsets.US_ASCII));
        rds.setModelId("SM92MS-L1".getBytes(StandardCharsets.US_ASCII));
        byte[] finger = new byte[120 * 150];
        for (int i = 0; i < finger.length; i++) {
            finger[i] = (byte) (128 + 100 * Math.sin(i % 120 / 3.0));
        }
        module.finger = finger;

        JSONObject pack = new JSONObject(new String(api.captureExtractSignEncrypt(pid, rds).getData(),
                StandardCharsets.UTF_8));
        // The data token verifies with the slot 1 key. Its ts, dpId and mi fields echo the
        // PidOptions timestamp and the RdsInfo ids.
        JSONObject data = signedPayload(pack.getString("data"), deviceKey);
        assertEquals("2026-12-16T13:00:00", data.getString("ts"));
        assertEquals("EL.DP", data.getString("dpId"));
        assertEquals("SM92MS-L1", data.getString("mi"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, host.getPrivate());
        // The session key decrypts with the host's private key under PKCS#1 v1.5 padding.
        byte[] sessionKey = rsa.doFinal(Base64.getUrlDecoder().decode(pack.getString("sessionKey")));
        byte[] bioValue = Base64.getUrlDecoder().decode(data.getString("bioValue"));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The same 12-byte IV and GCM layout as the capture package, but what inflates back is the
        // template ShadowISOANSI makes from the frame, not the frame itself.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, bioValue, 0, 12));
        byte[] deflated = aes.doFinal(bioValue, 12, bioValue.length - 12);
        assertArrayEquals(ShadowISOANSI.template(finger, 120, 150),
                new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes());

        module.finger = null;
        MxResult<byte[]> none = api.captureExtractSignEncrypt(pid, rds);
        // With no finger, SW1 reports SW_NO_FINGER and no package data comes back.
        assertEquals(FingerModule.SW_NO_FINGER, none.getSw1());
        assertNull(none.getData());
    }

    @Test
    public void sm92msCancelCaptureIsDone() {
        // cancelCapture succeeds right after open.
        assertTrue(openSm92ms().cancelCapture().isSuccess());
    }
}
