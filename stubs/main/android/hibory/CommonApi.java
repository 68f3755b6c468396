/*
 * Stand-in for the tablet board's GPIO / USB-host firmware API (android.hibory.CommonApi, shipped in
 * the board's system image, not here). A plain in-memory board: pin directions, pin levels and the
 * USB-host switch are kept for the process, shared by every instance as one board would be.
 */
package android.hibory;

import java.util.HashMap;
import java.util.Map;

public class CommonApi {

    private static final Map<Integer, Integer> GPIO_DIR = new HashMap<>();
    private static final Map<Integer, Integer> GPIO_OUT = new HashMap<>();
    /** 0 = device (OTG off), 2 = host mode on, as HFUsb reads it. */
    private static int usbState = 0;

    public synchronized void setGpioDir(int gpio, int dir) {
        GPIO_DIR.put(gpio, dir);
    }

    public synchronized void setGpioOut(int gpio, int value) {
        GPIO_OUT.put(gpio, value);
    }

    public synchronized void setUsbHost(int on) {
        usbState = on == 1 ? 2 : 0;
    }

    public synchronized int getUsbState() {
        return usbState;
    }

    /** Level last written to the pin, -1 when never written. */
    public synchronized int getGpioOut(int gpio) {
        return GPIO_OUT.getOrDefault(gpio, -1);
    }

    /** Direction last set on the pin, -1 when never set. */
    public synchronized int getGpioDir(int gpio) {
        return GPIO_DIR.getOrDefault(gpio, -1);
    }
}
