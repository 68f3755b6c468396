/*
 * Stand-in for the fingerprint module (SM8YM / SM92MS / SM93M families: sensor, firmware and
 * template store) that FingerApiFactory reaches over USB-VC, UART or SPI. The three buses carry one
 * framing (MxVcProtocolImpl, MxUartProtocolImpl, MxSpiProtocolImpl):
 *   request  02 | split(LEN(BE16 = 4 + n) CMD R1 00 00 body XOR) | 03
 *   reply    02 | split(LEN(BE16 = 2 + n) SW1 00 body XOR) | 03
 *   image    02 FF FF SW1 00 W(BE16) H(BE16) pixels XOR 03   (not split; SPI sends images split;
 *            an FPR220 leaves out W and H)
 * where split sends each byte as 0x30 + high nibble, 0x30 + low nibble. SM92M modules on USB speak
 * mass storage instead (MxMscProtocolImpl): a request CMD(LE16) | LEN(LE16) | body, an answer
 * SW(LE16, 0x3000 = done) | 00 00 | body, carried in SCSI commands 0x71 / 0x72. SM228 modules on SPI
 * speak their own (MxSpiProtocolImplSM228): a request CMD | LEN | body | SUM, an answer
 * CMD | LEN(2 + n) | STATE(0x3000 = done) | body | SUM, all BE16, SUM the sum of the bytes before it.
 * An FPR220 on UART takes its firmware upgrade (MxUartProtocolFPR220) in frames of their own:
 * 88 | 01 00 | LEN(LE16 = 1 + n) | CMD (reply: SW) | body | SUM(LE16 sum of LEN, CMD and body).
 * One adapter per bus
 * (ShadowModuleUsbConnection, ShadowMxUartConnector, ShadowMxSpiDriver) moves the bytes.
 * Encrypted frames: the module gives its RSA public key (70, MSC E062: size in bits (LE16) | modulus |
 * public exponent, 128 bytes each | CRC-CCITT of those (LE16)) and opens the session key the host seals
 * with it (72, MSC E063: the key, over MSC followed by its CRC). A frame the host marks (R1 = 02, MSC CDB
 * byte 1 = 01) then carries its body under that key (AES/ECB/PKCS5) both ways; an image keeps W and H in
 * the clear. An SM228 host on mass storage reads the frame on the sensor as it is, with SCSI 0x70.
 * The module keeps what it is given: the finger a test lays on its sensor, templates in slots
 * (flag, id), files by id, its serial number and factory fields; templates, scores and the finger's
 * area come from the algorithm stand-in (ShadowISOANSI).
 * It makes RSA key pairs in slots on request (java.security), exports them and signs with them, packs
 * a secure capture (signed, encrypted), and on an SM92MS over USB a signed, encrypted template (90),
 * answers the algorithm handshake's key exchange (ECDH), gives random data, Base64 and AES-GCM on
 * request and keeps the UART baud rate it is set to. In upgrade mode it keeps the firmware it is sent
 * (firmware), refusing one that does not match the size announced.
 */
package com.lanmelix.driver;

import com.ixtavex.fingerprint.ShadowISOANSI;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.CRC16;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FingerModule {

    /** Modules by where they are plugged in: USB device name, UART port path or SPI device. */
    public static final Map<String, FingerModule> BUS = new HashMap<>();

    public static final int SW_NO_FINGER = 0x3C;
    public static final int SW_NOT_MATCHED = 0x08;
    public static final int SW_EMPTY_SLOT = 0x0C;
    public static final int SW_BAD_COMMAND = 0x0F;
    public static final int SW_BAD_PARAMETER = 0x0B;
    /** A cancel (91) with no capture running: the driver takes it as done. */
    public static final int SW_NO_CAPTURE = 0x26;
    static final int MATCH_SCORE = 50;
    static final int CAPACITY = 1000;
    /** RSA key slots: 0 signs the digital id, 1 the device's data, 3 holds the key the drivers make on open. */
    static final int KEY_SLOTS = 4;
    /** The UART rates the drivers open their ports at (SM92MS, SM93M: 57600; SM8YM, FPR220: 115200). */
    static final int[] BAUD_RATES = {57600, 115200};
    /** The PidOptions struct's length: the RdsInfo struct follows it in a capture-extract request (90). */
    static final int PID_OPTIONS = 2766;
    /** The SM92M sensor's raw frame, which the host reads in pieces and converts (SM92MImageUtils). */
    static final short MID_WIDTH = 440, MID_HEIGHT = 348;
    static final int RAW_CHUNK = 60000;
    /** The pieces in which MSC (E013) and SM228 over SPI (E011) hosts read the captured image. */
    static final int MSC_IMAGE_PIECE = 46080, SM228_IMAGE_PIECE = 4088;
    /** The firmware piece an FPR220 takes in upgrade mode (F8). */
    static final int UPGRADE_PIECE = 256;
    /** MSC command codes and the VC command of the same job. */
    private static final Map<Integer, Integer> MSC_COMMANDS = new HashMap<>(Map.of(0xE003, 0x09, 0xE034, 0x2D,
            0xE033, 0x3B, 0xE010, 0x21, 0xE018, 0x68, 0xE01B, 0x62, 0xE01C, 0x69, 0xE019, 0x6C, 0xE01A, 0x6D,
            0xE01D, 0x6E));
    static {
        MSC_COMMANDS.putAll(Map.of(0xE0A2, 0x0E, 0xE0A1, 0x0D, 0xE01E, 0x6A, 0xE01F, 0x6B, 0xE011, 0x22));
    }
    /** SM228 command codes and the VC command of the same job; the data bytes its host reads back. */
    private static final Map<Integer, Integer> SM228_COMMANDS = Map.of(0xE104, 0x09, 0xE10B, 0x21, 0xE1A2, 0x0E,
            0xE1A1, 0x0D, 0xE10C, 0x22);
    private static final Map<Integer, Integer> SM228_DATA = Map.of(0xE104, 20, 0xE1A2, 32, 0xE10C, 0);
    private static final byte[] NONE = new byte[0];
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    private static final String RS256 = B64URL.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8));

    final String version;
    final String info;
    /** The chip's identity, as the host reads it (40). */
    final String uuid = UUID.randomUUID().toString();
    final int width;
    final int height;
    /** FPR220 firmware sends images bare, with no width and height: its driver reads a fixed 46080 bytes. */
    final boolean bareImages;
    /** What lies on the sensor: width * height grey pixels, null when no finger is on it. */
    public byte[] finger;
    /** Set by the SPI adapter: 0x00 is idle on that bus, so images go split like every reply. */
    public boolean splitImages;
    int featureType = 1;
    boolean lamp;
    boolean autoExposure;
    /** The UART rate that 3E last set; 0 until then. */
    int baudRate;
    private int sw;
    private byte[] captured;
    private byte[] raw;
    private byte[] mscAnswer = NONE;
    private int mscStatus;
    private final Map<Integer, byte[]> templates = new HashMap<>();
    /** Make and model, 20 bytes each (the model is the module's info until A1 writes them), and serial number. */
    private final byte[] factoryInfo = new byte[40];
    private byte[] serialNumber = NONE;
    /** Files by id (42 / 43; the factory writes the FTM file, id 9) and SM92MS data by location (9C / 9B). */
    public final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, byte[]> locations = new HashMap<>();
    private final Map<Integer, KeyPair> keys = new HashMap<>();
    /** FPR220 over UART: in upgrade mode (F6), the size announced (F7), the pieces received (F8); the firmware taken (F9). */
    private boolean upgrading;
    private int firmwareSize;
    private final ByteArrayOutputStream pieces = new ByteArrayOutputStream();
    public byte[] firmware = NONE;
    /** The RSA key that session keys come sealed with (made when first asked for), and the session key. */
    private KeyPair transportKey;
    private SecretKeySpec sessionKey;
    /** The last MSC request was marked encrypted: its answer goes under the session key. */
    private boolean mscSealed;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private boolean upgradeFrame;
    private byte[] out = new byte[0];
    private int outPos;

    public FingerModule(String version, String info, int width, int height) {
        this.version = version;
        this.info = info;
        this.width = width;
        this.height = height;
        this.bareImages = version.startsWith("FPR220");
        byte[] model = info.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(model, 0, factoryInfo, 20, Math.min(20, model.length));
    }

    public FingerModule plugInto(String where) {
        BUS.put(where, this);
        return this;
    }

    /** Host to module. A request ends at ETX, an upgrade frame after its length; its reply is queued at once. */
    public synchronized void write(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (in.size() == 0) {
                upgradeFrame = b[i] == (byte) 0x88;
            }
            if (b[i] == 0x02 && !upgradeFrame) {
                in.reset();
            } else if (in.size() == 0 && !upgradeFrame) {
                continue;
            }
            in.write(b[i]);
            byte[] frame = upgradeFrame && in.size() >= 5 ? in.toByteArray() : null;
            if (upgradeFrame ? frame != null && frame.length == (frame[3] & 0xFF | (frame[4] & 0xFF) << 8) + 7
                    : b[i] == 0x03) {
                byte[] reply = upgradeFrame ? upgrade(frame) : answer(in.toByteArray());
                in.reset();
                out = concat(Arrays.copyOfRange(out, outPos, out.length), reply);
                outPos = 0;
            }
        }
    }

    /** Module to host: up to len queued reply bytes, 0 when nothing waits. */
    public synchronized int read(byte[] b, int off, int len) {
        int n = Math.min(len, out.length - outPos);
        System.arraycopy(out, outPos, b, off, n);
        outPos += n;
        return n;
    }

    public synchronized int available() {
        return out.length - outPos;
    }

    /** A VC / UART / SPI request frame: its reply frame, images raw unless splitImages. */
    private byte[] answer(byte[] frame) {
        byte[] p = new byte[(frame.length - 2) / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) (((frame[1 + 2 * i] & 0x0F) << 4) | (frame[2 + 2 * i] & 0x0F));
        }
        int cmd = p[2] & 0xFF;
        boolean sealed = p[3] == 0x02;
        byte[] request = Arrays.copyOfRange(p, 6, p.length - 1);
        request = sealed && request.length > 0 ? aes(Cipher.DECRYPT_MODE, request) : request;
        byte[] body = request == null ? fail(SW_BAD_PARAMETER) : run(cmd, ByteBuffer.wrap(request));
        boolean isImage = cmd == 0x31 || cmd == 0x97 || cmd == 0x1F;
        if (sw == 0 && cmd == 0x6E && bareImages) {
            // an FPR220's UART driver reads the store count as one number, little-endian: the pages still free
            body = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(free()).array();
        }
        if (sealed && sw == 0 && body.length > 0) {
            body = aes(Cipher.ENCRYPT_MODE, body);
        }
        if (sw == 0 && cmd == 0xAB && !splitImages && !bareImages || cmd == 0x90 || cmd == 0x91) {
            // the capture package goes whole, after its length (an FPR220's driver reads only images whole);
            // so do 90's and 91's answers, a refusal too (MxVcProtocolImpl reads them as extract data)
            return unsplit(sw, ByteBuffer.allocate(4).putInt(body.length).array(), body);
        }
        return sw == 0 && isImage && !splitImages ? image(body) : reply(sw, body);
    }

    /** An upgrade frame (88 | 01 00 | LEN(LE16 = 1 + n) | CMD | body | SUM(LE16)): its reply, SW in CMD's place. */
    private byte[] upgrade(byte[] frame) {
        byte[] body = run(frame[5] & 0xFF, ByteBuffer.wrap(frame, 6, frame.length - 8).slice());
        ByteBuffer reply = ByteBuffer.allocate(body.length + 8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x88)
                .putShort((short) 1).putShort((short) (body.length + 1)).put((byte) sw).put(body);
        return reply.putShort((short) BytesUtils.sum(reply.array(), 3, body.length + 6)).array();
    }

    /** An MSC request packet (CMD LE16 | LEN LE16 | body), sealed if marked: runs it, its answer waits for mscResponse. */
    public synchronized void mscRequest(byte[] packet, boolean sealed) {
        ByteBuffer request = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = request.getShort(0) & 0xFFFF;
        byte[] body = Arrays.copyOfRange(packet, 4, packet.length);
        body = sealed && body.length > 0 ? aes(Cipher.DECRYPT_MODE, body) : body;
        mscSealed = sealed;
        mscAnswer = body == null ? fail(SW_BAD_PARAMETER)
                : run(MSC_COMMANDS.getOrDefault(cmd, cmd), ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
        if (cmd == 0xE003) {
            // over MSC the vendor id comes after 0x0000
            mscAnswer = ByteBuffer.allocate(2 + mscAnswer.length).position(2).put(mscAnswer).array();
        }
        mscStatus = sw == 0 ? 0x3000 : sw == SW_NO_FINGER ? 0x3010 : 0x3000 | sw;
    }

    /** An SM228 request frame: runs it, its answer (no finger: state 2) waits to be read. */
    public synchronized void sm228Request(byte[] frame) {
        int cmd = (frame[0] & 0xFF) << 8 | (frame[1] & 0xFF);
        byte[] body = run(SM228_COMMANDS.getOrDefault(cmd, cmd), ByteBuffer.wrap(frame, 4, frame.length - 6).slice());
        body = Arrays.copyOf(body, SM228_DATA.getOrDefault(cmd, body.length));
        int state = sw == 0 ? 0x3000 : sw == SW_NO_FINGER ? 2 : 0x3000 | sw;
        ByteBuffer answer = ByteBuffer.allocate(body.length + 8).putShort((short) cmd)
                .putShort((short) (body.length + 2)).putShort((short) state).put(body);
        answer.putShort((short) BytesUtils.sum(answer.array(), 0, body.length + 6));
        out = concat(Arrays.copyOfRange(out, outPos, out.length), answer.array());
        outPos = 0;
    }

    /**
     * The MSC answer as the host reads it: status LE16 | 00 00 | body, cut or zero-filled to length.
     * Sealed, the body fills length: the host reads the padded length, its plain text a block shorter.
     */
    public synchronized byte[] mscResponse(int length) {
        byte[] body = mscSealed && mscStatus == 0x3000 && length > 4
                ? aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(mscAnswer, length - 20)) : mscAnswer;
        ByteBuffer response = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) mscStatus);
        response.position(4);
        return response.put(body, 0, Math.min(body.length, length - 4)).array();
    }

    /** SM228 on mass storage (SCSI 0x70): piece index of the frame on the sensor, in pieces of 64000 bytes. */
    public synchronized byte[] mscFrame(int index, int length) {
        byte[] frame = finger != null ? finger : blank(width, height);
        int from = Math.min(index * 64000, frame.length);
        return Arrays.copyOfRange(frame, from, from + length);
    }

    /** The firmware: runs one command on its body (numbers in the body's byte order), sets sw. */
    private byte[] run(int cmd, ByteBuffer body) {
        sw = 0;
        switch (cmd) {
            case 0xA6:
                return cString(version);
            case 0x09:
                return cString(info);
            case 0xA3:
                return factoryInfo.clone();
            case 0xA1:
                body.duplicate().get(factoryInfo);
                return NONE;
            case 0x0E:
                return concat(serialNumber, new byte[1]);
            case 0x0D: {
                // the serial number ends at the first zero of the (zero-padded) body
                byte[] number = bytes(body);
                serialNumber = untilZero(number, 0, number.length);
                return NONE;
            }
            case 0xE0A0:
                // the host sends back the device info it read (E003): the module takes only its own
                return StandardCharsets.US_ASCII.decode(body.duplicate()).toString().equals(info) ? NONE
                        : fail(SW_BAD_PARAMETER);
            case 0xF6:
                upgrading = true;
                return NONE;
            case 0xBB:
                return cString(version);
            case 0xF7:
            case 0xF8:
            case 0xF9:
                return upgrading ? firmwareStep(cmd, body) : fail(SW_BAD_COMMAND);
            case 0x2D:
                return new byte[]{(byte) featureType};
            case 0x3B:
                featureType = body.get(0);
                return NONE;
            case 0x99:
                return ByteBuffer.allocate(12).putInt(width * height).putInt(width).putInt(height).array();
            case 0xE040:
                return numbers(body, 16).putShort(MID_WIDTH).putShort(MID_HEIGHT).putShort(12, (short) width)
                        .putShort(14, (short) height).array();
            case 0xE058:
                // how the host's converter turns the raw frame into the image: raw, plain, size, no turn
                return numbers(body, 10).putShort((short) 3).putShort((short) 0).putShort((short) width)
                        .putShort((short) height).array();
            case 0x40:
                return cString(uuid);
            case 0xAB:
                try {
                    return secureCapture(body);
                } catch (GeneralSecurityException | JSONException | IOException e) {
                    return fail(SW_BAD_PARAMETER);
                }
            case 0x90:
                try {
                    return captureExtract(body);
                } catch (GeneralSecurityException | JSONException | IOException e) {
                    return fail(SW_BAD_PARAMETER);
                }
            case 0x91:
                // a capture runs to its end when it is asked for: none is left to cancel
                return fail(SW_NO_CAPTURE);
            case 0x3E: {
                // the host sends the rate's low 16 bits (LE16)
                int low = (body.get(0) & 0xFF) | (body.get(1) & 0xFF) << 8;
                for (int rate : BAUD_RATES) {
                    if ((rate & 0xFFFF) == low) {
                        baudRate = rate;
                        return NONE;
                    }
                }
                return fail(SW_BAD_PARAMETER);
            }
            case 0x41: {
                // as many random bytes as the body asks (LE16)
                byte[] random = new byte[(body.get(0) & 0xFF) | (body.get(1) & 0xFF) << 8];
                RANDOM.nextBytes(random);
                return random;
            }
            case 0x57:
                return Base64.getEncoder().encode(bytes(body));
            case 0x58:
            case 0x59:
                // AES-GCM (128-bit tag after the ciphertext) on the fields key | data | IV | additional data
                try {
                    List<byte[]> f = fields(body);
                    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
                    aes.init(cmd == 0x58 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(f.get(0), "AES"),
                            new GCMParameterSpec(128, f.get(2)));
                    aes.updateAAD(f.get(3));
                    return lengthPrefixed(aes.doFinal(f.get(1)));
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    return fail(SW_BAD_PARAMETER);
                }
            case 0x70:
            case 0xE062:
                try {
                    return transportPublicKey();
                } catch (GeneralSecurityException e) {
                    return fail(SW_BAD_COMMAND);
                }
            case 0x72:
            case 0xE063:
                try {
                    return openSessionKey(cmd, body);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    return fail(SW_BAD_PARAMETER);
                }
            case 0xA5:
            case 0xE0A6:
                try {
                    return keyExchange(body);
                } catch (GeneralSecurityException e) {
                    return fail(SW_BAD_PARAMETER);
                }
            case 0x47:
                if ((body.get(0) & 0xFF) >= KEY_SLOTS) {
                    return fail(SW_BAD_PARAMETER);
                }
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(1024);
                    keys.put(body.get(0) & 0xFF, generator.generateKeyPair());
                    return NONE;
                } catch (NoSuchAlgorithmException e) {
                    return fail(SW_BAD_COMMAND);
                }
            case 0x48:
            case 0x53: {
                // modulus | public exponent (| private exponent for the pair), each as long as the modulus
                KeyPair pair = keyPair(body);
                if (pair == null) {
                    return NONE;
                }
                RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
                int k = (key.getModulus().bitLength() + 7) / 8;
                ByteBuffer export = ByteBuffer.allocate(k * (cmd == 0x48 ? 3 : 2)).put(unsigned(key.getModulus(), k))
                        .put(unsigned(((RSAPublicKey) pair.getPublic()).getPublicExponent(), k));
                return lengthPrefixed(cmd == 0x48 ? export.put(unsigned(key.getPrivateExponent(), k)).array()
                        : export.array());
            }
            case 0x46:
                // the digests the drivers ask for (types 0 and 1) are SHA-256
                if (body.get(0) != 0 && body.get(0) != 1) {
                    return fail(SW_BAD_PARAMETER);
                }
                try {
                    return lengthPrefixed(MessageDigest.getInstance("SHA-256").digest(dataOf(body)));
                } catch (NoSuchAlgorithmException e) {
                    return fail(SW_BAD_COMMAND);
                }
            case 0x54: {
                // PKCS#1 v1.5 over what the host sends: its DigestInfo (prefix and digest)
                KeyPair pair = keyPair(body);
                if (pair == null) {
                    return NONE;
                }
                try {
                    Signature signature = Signature.getInstance("NONEwithRSA");
                    signature.initSign(pair.getPrivate());
                    signature.update(dataOf(body));
                    return lengthPrefixed(signature.sign());
                } catch (GeneralSecurityException e) {
                    return fail(SW_BAD_COMMAND);
                }
            }
            case 0x3C:
                lamp = body.get(0) != 0;
                return NONE;
            case 0xF008:
                lamp = body.getShort(2) != 0;
                return NONE;
            case 0xE04A:
                autoExposure = body.getShort(0) != 0;
                return NONE;
            case 0x21:
                return finger == null ? fail(SW_NO_FINGER) : NONE;
            case 0x22:
                if (finger == null) {
                    return fail(SW_NO_FINGER);
                }
                captured = finger.clone();
                return new byte[]{(byte) ShadowISOANSI.area(captured, width, height)};
            case 0x1F:
                return captured == null ? fail(SW_EMPTY_SLOT) : captured;
            case 0x31:
                return finger != null ? finger : blank(width, height);
            case 0x97:
                return finger == null ? fail(SW_NO_FINGER) : finger;
            case 0xE043:
                return rawChunk(body.get(0) & 0xFF);
            case 0xE013:
                // MSC: the captured image in two pieces, 0xFF asks for the second
                return imagePiece(body.get(0) == 0 ? 0 : 1, MSC_IMAGE_PIECE);
            case 0xE011:
                // SM228 over SPI (over MSC, E011 is the capture, 0x22): pieces 1 to 15 of the captured image
                return imagePiece(body.getShort(0) - 1, SM228_IMAGE_PIECE);
            case 0x68:
                if (finger == null) {
                    return fail(SW_NO_FINGER);
                }
                templates.put(slot(body.getShort(0), body.getShort(2)), ShadowISOANSI.template(finger, width, height));
                return NONE;
            case 0x62: {
                byte[] a = templates.get(slot(body.getShort(0), body.getShort(2)));
                byte[] b = templates.get(slot(body.getShort(4), body.getShort(6)));
                if (a == null || b == null) {
                    return fail(SW_EMPTY_SLOT);
                }
                return ShadowISOANSI.score(a, b) >= MATCH_SCORE ? NONE : fail(SW_NOT_MATCHED);
            }
            case 0x69:
                return search(slot(0, body.getShort(0)), body.getShort(2), body.getShort(4), body);
            case 0x6C: {
                byte[] template = templates.get(slot(body.getShort(0), body.getShort(2)));
                return template == null ? fail(SW_EMPTY_SLOT) : template;
            }
            case 0x6D: {
                byte[] template = new byte[body.remaining() - 4];
                body.duplicate().position(4).get(template);
                templates.put(slot(body.getShort(0), body.getShort(2)), template);
                return NONE;
            }
            case 0x6A:
                return templates.remove(slot(body.getShort(0), body.getShort(2))) == null ? fail(SW_EMPTY_SLOT) : NONE;
            case 0x6B:
                templates.keySet().removeIf(FingerModule::stored);
                return NONE;
            case 0x6E:
                return numbers(body, 4).putShort((short) CAPACITY).putShort(free()).array();
            case 0x42:
            case 0x9C:
                return writeFile(cmd == 0x42 ? files : locations, body);
            case 0x43:
            case 0x9B: {
                byte[] file = (cmd == 0x43 ? files : locations).get(body.get(0) & 0xFF);
                return file == null ? fail(SW_EMPTY_SLOT) : lengthPrefixed(file);
            }
            default:
                return fail(SW_BAD_COMMAND);
        }
    }

    private byte[] fail(int status) {
        sw = status;
        return NONE;
    }

    /**
     * In upgrade mode: the firmware's size (F7, BE32), its pieces (F8: number LE16 | UPGRADE_PIECE
     * bytes, the last piece padded with 0xFF), and the end (F9), which takes the firmware when what
     * came holds the size announced with no more after it than the last piece's padding.
     */
    private byte[] firmwareStep(int cmd, ByteBuffer body) {
        if (cmd == 0xF7) {
            firmwareSize = body.getInt(0);
            pieces.reset();
        } else if (cmd == 0xF8) {
            pieces.write(body.array(), body.arrayOffset() + 2, body.remaining() - 2);
        } else if (pieces.size() < firmwareSize || pieces.size() >= firmwareSize + UPGRADE_PIECE) {
            return fail(SW_BAD_PARAMETER);
        } else {
            firmware = Arrays.copyOf(pieces.toByteArray(), firmwareSize);
            upgrading = false;
        }
        return NONE;
    }

    /**
     * The secure capture (AB). The request's fields (LEN(BE32) | value each, in the order the host
     * sends them) make the package {"biometrics": [{specVersion, data, hash, sessionKey, thumbprint,
     * error}]}: data is a token signed with key 1 whose payload holds the digital id (a token signed
     * with key 0), the request's fields and bioValue, the finger's image deflated under AES-GCM (IV
     * first) with a random session key; sessionKey is that key under the host's RSA public key; hash
     * is the SHA-256 of the previous hash and the image's SHA-256. No finger: error 502, no data.
     */
    private byte[] secureCapture(ByteBuffer body) throws GeneralSecurityException, JSONException, IOException {
        if (!keys.containsKey(0) || !keys.containsKey(1)) {
            return fail(SW_EMPTY_SLOT);
        }
        List<byte[]> fields = fields(body);
        String[] f = fields.stream().map(v -> new String(v, StandardCharsets.UTF_8)).toArray(String[]::new);
        JSONObject biometric = new JSONObject().put("specVersion", f[2]).put("thumbprint", f[24]);
        if (finger == null) {
            biometric.put("data", "").put("hash", "").put("sessionKey", "")
                    .put("error", new JSONObject().put("errorCode", "502").put("errorInfo", "No finger"));
            return new JSONObject().put("biometrics", new JSONArray().put(biometric)).toString().getBytes(StandardCharsets.UTF_8);
        }
        JSONObject digitalId = new JSONObject().put("serialNo", new String(serialNumber, StandardCharsets.US_ASCII))
                .put("make", text(factoryInfo, 0, 20)).put("model", text(factoryInfo, 20, 40)).put("type", f[19])
                .put("deviceSubType", f[18]).put("deviceProvider", f[20]).put("deviceProviderId", f[21])
                .put("dateTime", f[17]);
        String[] sealed = seal(finger, fields.get(23));
        JSONObject payload = new JSONObject().put("digitalId", token(f[22], digitalId, 0)).put("bioType", f[11])
                .put("bioSubType", f[12]).put("purpose", f[1]).put("env", f[0]).put("domainUri", f[6])
                .put("bioValue", sealed[0])
                .put("transactionId", f[5]).put("timestamp", f[7])
                .put("requestedScore", ByteBuffer.wrap(fields.get(13)).getInt())
                .put("qualityScore", ShadowISOANSI.area(finger, width, height));
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] imageHash = sha256.digest(finger);
        sha256.update(f[16].getBytes(StandardCharsets.UTF_8));
        biometric.put("data", token(f[9], payload, 1))
                .put("hash", String.format("%064x", new BigInteger(1, sha256.digest(imageHash))))
                .put("sessionKey", sealed[1])
                .put("error", new JSONObject().put("errorCode", "0").put("errorInfo", "Success"));
        return new JSONObject().put("biometrics", new JSONArray().put(biometric)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Capture, extract, sign and encrypt (90) on the host's PidOptions and RdsInfo structs, at the
     * offsets their getStructPoint writes (ints LE32). The finger's template is sealed as the secure
     * capture seals its image, under the RSA public key (X.509) in PidOptions' key field, and rides in
     * a token signed with key 1 beside the request's fields: the package {data, sessionKey, ci}.
     */
    private byte[] captureExtract(ByteBuffer body) throws GeneralSecurityException, JSONException, IOException {
        if (!keys.containsKey(1)) {
            return fail(SW_EMPTY_SLOT);
        }
        if (finger == null) {
            return fail(SW_NO_FINGER);
        }
        byte[] r = bytes(body);
        ByteBuffer ints = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
        String[] sealed = seal(ShadowISOANSI.template(finger, width, height),
                Arrays.copyOfRange(r, 2248, 2248 + ints.getInt(2762)));
        int rds = PID_OPTIONS;
        JSONObject payload = new JSONObject().put("ver", text(r, 68, 84)).put("ts", text(r, 2196, 2228))
                .put("fCount", ints.getInt(16)).put("fType", text(r, 20, 36)).put("format", text(r, 36, 52))
                .put("posh", text(r, 52, 68)).put("wadh", text(r, 148, 1172)).put("dpId", text(r, rds, rds + 64))
                .put("rdsId", text(r, rds + 64, rds + 128)).put("rdsVer", text(r, rds + 128, rds + 144))
                .put("dc", text(r, rds + 144, rds + 208)).put("mi", text(r, rds + 208, rds + 272))
                .put("serialNo", new String(serialNumber, StandardCharsets.US_ASCII))
                .put("qScore", ShadowISOANSI.area(finger, width, height)).put("bioValue", sealed[0]);
        return new JSONObject().put("data", token(RS256, payload, 1)).put("sessionKey", sealed[1])
                .put("ci", text(r, 2232, 2248)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The content deflated under AES-GCM (IV first) with a random session key, and that key under the
     * host's RSA public key (X.509): both in Base64url.
     */
    private static String[] seal(byte[] content, byte[] hostKey) throws GeneralSecurityException, IOException {
        byte[] sessionKey = new byte[32];
        byte[] iv = new byte[12];
        RANDOM.nextBytes(sessionKey);
        RANDOM.nextBytes(iv);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
            deflater.write(content);
        }
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(hostKey)));
        return new String[]{B64URL.encodeToString(concat(iv, aes.doFinal(deflated.toByteArray()))),
                B64URL.encodeToString(rsa.doFinal(sessionKey))};
    }

    /** The body's fields, LEN(BE32) | value each. */
    private static List<byte[]> fields(ByteBuffer body) {
        List<byte[]> fields = new ArrayList<>();
        for (ByteBuffer request = body.duplicate(); request.remaining() >= 4; ) {
            fields.add(new byte[request.getInt()]);
            request.get(fields.get(fields.size() - 1));
        }
        return fields;
    }

    /** header.payload.signature: the payload in Base64url, signed (SHA256withRSA) with the key in the slot. */
    private String token(String header, JSONObject payload, int slot) throws GeneralSecurityException {
        String signed = header + "." + B64URL.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.get(slot).getPrivate());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + B64URL.encodeToString(signature.sign());
    }

    /**
     * The handshake's key exchange (A5, MSC E0A6): the host's EC P-256 point (X | Y, 32 bytes each) in;
     * out the module's own point and the first 16 bytes of the SHA-256 of their ECDH secret, by which
     * the host sees that both hold the same key.
     */
    private byte[] keyExchange(ByteBuffer body) throws GeneralSecurityException {
        if (body.remaining() != 64) {
            return fail(SW_BAD_PARAMETER);
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec curve = parameters.getParameterSpec(ECParameterSpec.class);
        byte[] point = new byte[64];
        body.duplicate().get(point);
        PublicKey host = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOf(point, 32)), new BigInteger(1, Arrays.copyOfRange(point, 32, 64))), curve));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(curve);
        KeyPair own = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own.getPrivate());
        agreement.doPhase(host, true);
        ECPoint w = ((ECPublicKey) own.getPublic()).getW();
        return ByteBuffer.allocate(80).put(unsigned(w.getAffineX(), 32)).put(unsigned(w.getAffineY(), 32))
                .put(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), 0, 16).array();
    }

    /** The record of the RSA public key that session keys come sealed with (70, MSC E062). */
    private byte[] transportPublicKey() throws GeneralSecurityException {
        if (transportKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            transportKey = generator.generateKeyPair();
        }
        RSAPublicKey key = (RSAPublicKey) transportKey.getPublic();
        ByteBuffer record = ByteBuffer.allocate(260).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1024)
                .put(unsigned(key.getModulus(), 128)).put(unsigned(key.getPublicExponent(), 128));
        return record.putShort((short) CRC16.calcCCITT(record.array(), 0, 258, 0)).array();
    }

    /**
     * Opens the session key sealed (RSA, PKCS#1 v1.5) with the transport key; over MSC its CRC
     * (LE16) follows it. One that does not open, or that AES does not take, is refused.
     */
    private byte[] openSessionKey(int cmd, ByteBuffer body) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, transportKey == null ? null : transportKey.getPrivate());
        byte[] key = rsa.doFinal(bytes(body));
        if (cmd == 0xE063) {
            int n = key.length - 2;
            if (n < 1 || (short) CRC16.calcCCITT(key, 0, n, 0) != BytesUtils.bytes2Short(key, n)) {
                return fail(SW_BAD_PARAMETER);
            }
            key = Arrays.copyOf(key, n);
        }
        SecretKeySpec spec = new SecretKeySpec(key, "AES");
        Cipher.getInstance("AES/ECB/PKCS5Padding").init(Cipher.ENCRYPT_MODE, spec);
        sessionKey = spec;
        return NONE;
    }

    /** data under the session key (AES/ECB/PKCS5), as the host seals a marked body; null when it does not open. */
    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(mode, sessionKey);
            return aes.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The key pair in the slot that the body's first byte names; null (and sw set) for an unknown or empty slot. */
    private KeyPair keyPair(ByteBuffer body) {
        int slot = body.hasRemaining() ? body.get(0) & 0xFF : KEY_SLOTS; // none named: as an unknown slot
        if (!keys.containsKey(slot)) {
            fail(slot < KEY_SLOTS ? SW_EMPTY_SLOT : SW_BAD_PARAMETER);
        }
        return keys.get(slot);
    }

    /** The body's bytes, from its position to its end. */
    private static byte[] bytes(ByteBuffer body) {
        byte[] b = new byte[body.remaining()];
        body.duplicate().get(b);
        return b;
    }

    /** A body's data as the host sends it: after the slot or type byte, LEN(BE32) | data. */
    private static byte[] dataOf(ByteBuffer body) {
        byte[] data = new byte[body.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(1)];
        body.duplicate().position(5).get(data);
        return data;
    }

    /** An answer of data as the host reads it: LEN(BE32) | data. */
    private static byte[] lengthPrefixed(byte[] data) {
        return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
    }

    /** The text in b[from, to), up to its first zero. */
    private static String text(byte[] b, int from, int to) {
        return new String(untilZero(b, from, to), StandardCharsets.US_ASCII);
    }

    /** b[from, to) up to its first zero. */
    private static byte[] untilZero(byte[] b, int from, int to) {
        int end = from;
        while (end < to && b[end] != 0) {
            end++;
        }
        return Arrays.copyOfRange(b, from, end);
    }

    /** n big-endian in length bytes. */
    private static byte[] unsigned(BigInteger n, int length) {
        byte[] b = n.toByteArray();
        int m = Math.min(b.length, length);
        byte[] r = new byte[length];
        System.arraycopy(b, b.length - m, r, length - m, m);
        return r;
    }

    private static ByteBuffer numbers(ByteBuffer body, int size) {
        return ByteBuffer.allocate(size).order(body.order());
    }

    /**
     * A piece of the sensor's raw frame (MID_WIDTH x MID_HEIGHT, the finger's image in its middle)
     * as the host reads it in RAW_CHUNK pieces: piece 0 takes the frame, 0xFF is the last piece.
     */
    private byte[] rawChunk(int index) {
        if (index == 0) {
            raw = blank(MID_WIDTH, MID_HEIGHT);
            for (int y = 0; finger != null && y < height; y++) {
                System.arraycopy(finger, y * width, raw, (y + (MID_HEIGHT - height) / 2) * MID_WIDTH
                        + (MID_WIDTH - width) / 2, width);
            }
        }
        int from = index == 0xFF ? raw.length - raw.length % RAW_CHUNK : index * RAW_CHUNK;
        return Arrays.copyOfRange(raw, from, Math.min(from + RAW_CHUNK, raw.length));
    }

    /** Piece index of the captured image cut in pieces of size bytes. */
    private byte[] imagePiece(int index, int size) {
        if (captured == null) {
            return fail(SW_EMPTY_SLOT);
        }
        int from = Math.min(index * size, captured.length);
        return Arrays.copyOfRange(captured, from, Math.min(from + size, captured.length));
    }

    /** A file written as id | length (BE32) | content; length 0 deletes it. */
    private static byte[] writeFile(Map<Integer, byte[]> store, ByteBuffer body) {
        byte[] content = dataOf(body);
        if (content.length == 0) {
            store.remove(body.get(0) & 0xFF);
        } else {
            store.put(body.get(0) & 0xFF, content);
        }
        return NONE;
    }

    /** Best match of the probe among the stored pages start to end. */
    private byte[] search(int probeSlot, int start, int end, ByteBuffer body) {
        byte[] probe = templates.get(probeSlot);
        if (probe == null) {
            return fail(SW_EMPTY_SLOT);
        }
        int best = -1;
        int bestScore = MATCH_SCORE - 1;
        for (Map.Entry<Integer, byte[]> entry : templates.entrySet()) {
            int id = entry.getKey() & 0xFFFF;
            if (stored(entry.getKey()) && id >= start && id <= end) {
                int score = ShadowISOANSI.score(probe, entry.getValue());
                if (score > bestScore) {
                    best = id;
                    bestScore = score;
                }
            }
        }
        return best < 0 ? fail(SW_NOT_MATCHED) : numbers(body, 2).putShort((short) best).array();
    }

    private static int slot(int flag, int id) {
        return (flag & 0xFFFF) << 16 | (id & 0xFFFF);
    }

    /** The store's pages still free: CAPACITY less the stored templates. */
    private short free() {
        return (short) (CAPACITY - templates.keySet().stream().filter(FingerModule::stored).count());
    }

    /** Flag 0 holds the scratch buffers (a live finger's template); the other flags are the store's pages. */
    private static boolean stored(int slot) {
        return slot >>> 16 != 0;
    }

    private static byte[] blank(int width, int height) {
        byte[] frame = new byte[width * height];
        Arrays.fill(frame, (byte) 0xFF);
        return frame;
    }

    private static byte[] cString(String s) {
        return concat(s.getBytes(StandardCharsets.US_ASCII), new byte[1]);
    }

    private byte[] reply(int sw1, byte[] body) {
        byte[] p = new byte[body.length + 5];
        p[0] = (byte) ((body.length + 2) >> 8);
        p[1] = (byte) (body.length + 2);
        p[2] = (byte) sw1;
        System.arraycopy(body, 0, p, 4, body.length);
        p[p.length - 1] = xor(p, 0, p.length - 1);
        byte[] wire = new byte[p.length * 2 + 2];
        wire[0] = 0x02;
        for (int i = 0; i < p.length; i++) {
            wire[1 + 2 * i] = (byte) (0x30 + ((p[i] >> 4) & 0x0F));
            wire[2 + 2 * i] = (byte) (0x30 + (p[i] & 0x0F));
        }
        wire[wire.length - 1] = 0x03;
        return wire;
    }

    private byte[] image(byte[] pixels) {
        return unsplit(0, bareImages ? NONE
                : ByteBuffer.allocate(4).putShort((short) width).putShort((short) height).array(), pixels);
    }

    /** An answer not split: 02 FF FF SW1 00 | size | body | XOR 03. */
    private static byte[] unsplit(int sw1, byte[] size, byte[] pixels) {
        byte[] wire = new byte[pixels.length + size.length + 7];
        ByteBuffer.wrap(wire).put((byte) 0x02).put((byte) 0xFF).put((byte) 0xFF).put((byte) sw1).put((byte) 0)
                .put(size).put(pixels);
        wire[wire.length - 2] = xor(wire, 1, wire.length - 2);
        wire[wire.length - 1] = 0x03;
        return wire;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
