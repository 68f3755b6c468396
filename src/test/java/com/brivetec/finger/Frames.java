package com.brivetec.finger;

/** Frames to put on the sensor stand-in: 8-bit grey, WIDTH x HEIGHT, ridges 9 px apart. */
public final class Frames {
    public static final int WIDTH = 256, HEIGHT = 360;

    /** A whorl (rings round the middle) or an arch (ridges across, bowed up in the middle). */
    public static byte[] finger(boolean whorl) {
        byte[] raw = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double d = whorl ? Math.hypot(x - WIDTH / 2, y - HEIGHT / 2) : y + 40 * Math.sin(Math.PI * x / WIDTH);
                raw[y * WIDTH + x] = (byte) (128 + 100 * Math.sin(2 * Math.PI * d / 9));
            }
        }
        return raw;
    }
}
