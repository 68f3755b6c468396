/*
 * Stand-in for the fingerprint module (SM8YM / SM92MS / SM93M families: sensor, firmware and
 * template store) that FingerApiFactory reaches over USB-VC, UART or SPI. The three buses carry one
 * framing (MxVcProtocolImpl, MxUartProtocolImpl, MxSpiProtocolImpl):
 *   request  02 | split(LEN(BE16 = 4 + n) CMD R1 00 00 body XOR) | 03
 *   reply    02 | split(LEN(BE16 = 2 + n) SW1 00 body XOR) | 03
 *   image    02 FF FF SW1 00 W(BE16) H(BE16) pixels XOR 03   (not split; SPI sends images split)
 * where split sends each byte as 0x30 + high nibble, 0x30 + low nibble. One adapter per bus
 * (ShadowModuleUsbConnection, ShadowMxUartConnector, ShadowMxSpiDriver) moves the bytes.
 * The module keeps what it is given: the finger a test lays on its sensor, templates in slots
 * (flag, id); templates, scores and the finger's area come from the algorithm stand-in (ShadowISOANSI).
 */
package com.lanmelix.driver;

import com.ixtavex.fingerprint.ShadowISOANSI;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FingerModule {

    /** Modules by where they are plugged in: USB device name, UART port path or SPI device. */
    public static final Map<String, FingerModule> BUS = new HashMap<>();

    public static final int SW_NO_FINGER = 0x3C;
    public static final int SW_NOT_MATCHED = 0x08;
    public static final int SW_EMPTY_SLOT = 0x0C;
    public static final int SW_BAD_COMMAND = 0x0F;
    static final int MATCH_SCORE = 50;
    static final int CAPACITY = 1000;

    final String version;
    final String info;
    final int width;
    final int height;
    /** What lies on the sensor: width * height grey pixels, null when no finger is on it. */
    public byte[] finger;
    /** Set by the SPI adapter: 0x00 is idle on that bus, so images go split like every reply. */
    public boolean splitImages;
    int featureType = 1;
    boolean lamp;
    private byte[] captured;
    private final Map<Integer, byte[]> templates = new HashMap<>();
    private final Map<Integer, KeyPair> keys = new HashMap<>();
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private byte[] out = new byte[0];
    private int outPos;

    public FingerModule(String version, String info, int width, int height) {
        this.version = version;
        this.info = info;
        this.width = width;
        this.height = height;
    }

    public FingerModule plugInto(String where) {
        BUS.put(where, this);
        return this;
    }

    /** Host to module. A request ends at ETX; its reply is queued at once. */
    public synchronized void write(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (b[i] == 0x02) {
                in.reset();
            } else if (in.size() == 0) {
                continue;
            }
            in.write(b[i]);
            if (b[i] == 0x03) {
                byte[] reply = answer(in.toByteArray());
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

    private byte[] answer(byte[] frame) {
        byte[] p = new byte[(frame.length - 2) / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) (((frame[1 + 2 * i] & 0x0F) << 4) | (frame[2 + 2 * i] & 0x0F));
        }
        int cmd = p[2] & 0xFF;
        ByteBuffer body = ByteBuffer.wrap(p, 6, p.length - 7).slice();
        switch (cmd) {
            case 0xA6:
                return reply(0, cString(version));
            case 0x09:
                return reply(0, cString(info));
            case 0x2D:
                return reply(0, new byte[]{(byte) featureType});
            case 0x3B:
                featureType = body.get(0);
                return reply(0, new byte[0]);
            case 0x99:
                return reply(0, ByteBuffer.allocate(12).putInt(width * height).putInt(width).putInt(height).array());
            case 0x47:
                try {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(1024);
                    keys.put(body.get(0) & 0xFF, generator.generateKeyPair());
                } catch (NoSuchAlgorithmException e) {
                    return reply(SW_BAD_COMMAND, new byte[0]);
                }
                return reply(0, new byte[0]);
            case 0x3C:
                lamp = body.get(0) != 0;
                return reply(0, new byte[0]);
            case 0x21:
                return reply(finger == null ? SW_NO_FINGER : 0, new byte[0]);
            case 0x22:
                if (finger == null) {
                    return reply(SW_NO_FINGER, new byte[0]);
                }
                captured = finger.clone();
                return reply(0, new byte[]{(byte) ShadowISOANSI.area(captured, width, height)});
            case 0x1F:
                return captured == null ? reply(SW_EMPTY_SLOT, new byte[0]) : image(captured);
            case 0x31:
                return image(finger != null ? finger : blank());
            case 0x97:
                return finger == null ? reply(SW_NO_FINGER, new byte[0]) : image(finger);
            case 0x68: {
                if (finger == null) {
                    return reply(SW_NO_FINGER, new byte[0]);
                }
                templates.put(slot(body.getShort(0), body.getShort(2)), ShadowISOANSI.template(finger, width, height));
                return reply(0, new byte[0]);
            }
            case 0x62: {
                byte[] a = templates.get(slot(body.getShort(0), body.getShort(2)));
                byte[] b = templates.get(slot(body.getShort(4), body.getShort(6)));
                if (a == null || b == null) {
                    return reply(SW_EMPTY_SLOT, new byte[0]);
                }
                return reply(ShadowISOANSI.score(a, b) >= MATCH_SCORE ? 0 : SW_NOT_MATCHED, new byte[0]);
            }
            case 0x69:
                return search(slot(0, body.getShort(0)), body.getShort(2), body.getShort(4));
            case 0x6C: {
                byte[] template = templates.get(slot(body.getShort(0), body.getShort(2)));
                return template == null ? reply(SW_EMPTY_SLOT, new byte[0]) : reply(0, template);
            }
            case 0x6D:
                templates.put(slot(body.getShort(0), body.getShort(2)),
                        Arrays.copyOfRange(p, 10, p.length - 1));
                return reply(0, new byte[0]);
            case 0x6E:
                return reply(0, ByteBuffer.allocate(4).putShort((short) CAPACITY)
                        .putShort((short) (CAPACITY - templates.size())).array());
            default:
                return reply(SW_BAD_COMMAND, new byte[0]);
        }
    }

    /** Best match of the probe among the other slots whose id lies in [start, start + count). */
    private byte[] search(int probeSlot, int start, int count) {
        byte[] probe = templates.get(probeSlot);
        if (probe == null) {
            return reply(SW_EMPTY_SLOT, new byte[0]);
        }
        int best = -1;
        int bestScore = MATCH_SCORE - 1;
        for (Map.Entry<Integer, byte[]> entry : templates.entrySet()) {
            int id = entry.getKey() & 0xFFFF;
            if (entry.getKey() != probeSlot && id >= start && id < start + count) {
                int score = ShadowISOANSI.score(probe, entry.getValue());
                if (score > bestScore) {
                    best = id;
                    bestScore = score;
                }
            }
        }
        return best < 0 ? reply(SW_NOT_MATCHED, new byte[0])
                : reply(0, ByteBuffer.allocate(2).putShort((short) best).array());
    }

    private static int slot(int flag, int id) {
        return (flag & 0xFFFF) << 16 | (id & 0xFFFF);
    }

    private byte[] blank() {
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
        if (splitImages) {
            return reply(0, pixels);
        }
        byte[] wire = new byte[pixels.length + 11];
        ByteBuffer.wrap(wire).put((byte) 0x02).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0).put((byte) 0)
                .putShort((short) width).putShort((short) height).put(pixels);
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
