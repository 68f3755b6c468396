/*
 * Checks HFUsb and LedApi by reading the board state back through a separate CommonApi instance.
 * Opening and closing the USB host move that state to 2 and then to 0. Battery broadcasts reach
 * the listener only after the main looper's clock is moved on by 1.5 s. LED calls set a pin's
 * direction to 1 and its output to the requested level.
 */
package android.hibory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** HFUsb and LedApi set the USB host and the pins on the board (CommonApi stand-in). */
@RunWith(RobolectricTestRunner.class)
public class HFUsbLedApiTest {

    /**
     * A fresh CommonApi sees the state HFUsb and LedApi set, so the board state is shared rather
     * than held per instance.
     */
    private final CommonApi board = new CommonApi();

    @Test
    public void usbHostSwitchesOnTheBoardAndPlugChangesReachTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        HFUsb usb = new HFUsb(context);
        usb.openUsbHost();
        assertEquals(2, board.getUsbState());
        usb.closeUsbHost();
        assertEquals(0, board.getUsbState());

        List<Integer> changes = new ArrayList<>();
        usb.startListener(changes::add);
        // Three broadcasts are sent: USB, USB again, then unplugged (0). The expected list holds
        // only USB then 0, so a repeated plug state reaches the listener once.
        int[] plugs = {BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_USB, 0};
        for (int plugged : plugs) {
            plug(context, plugged);
        }
        // the receiver returns at once on the main thread: the changes reach the listener 1.5 s later
        assertEquals(Collections.emptyList(), changes);
        // idleFor moves the looper clock forward 1.5 s, which runs the delayed deliveries queued
        // by the receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        usb.stopListener();
        // This broadcast comes after stopListener, so AC must never show up in the list even after
        // another 1.5 s.
        plug(context, BatteryManager.BATTERY_PLUGGED_AC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList(BatteryManager.BATTERY_PLUGGED_USB, 0), changes);
    }

    private static void plug(Context context, int plugged) {
        // The main looper is idled after each broadcast so the receiver handles it before the next
        // one is sent.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ledsDriveTheirPinsAsOutputs() {
        LedApi led = new LedApi();
        led.ledControl(LedApi.GPIO_LED_RED, LedApi.LED_ON);
        assertEquals(1, board.getGpioDir(LedApi.GPIO_LED_RED));
        assertEquals(LedApi.LED_ON, board.getGpioOut(LedApi.GPIO_LED_RED));
        led.ledControl(LedApi.GPIO_LED_RED, LedApi.LED_OFF);
        assertEquals(LedApi.LED_OFF, board.getGpioOut(LedApi.GPIO_LED_RED));

        // The fill light is the white LED pin, driven as an output just like the red one.
        led.FillLedControl(true);
        assertEquals(1, board.getGpioDir(LedApi.GPIO_LED_WHITE));
        assertEquals(LedApi.LED_ON, board.getGpioOut(LedApi.GPIO_LED_WHITE));
        led.FillLedControl(false);
        assertEquals(LedApi.LED_OFF, board.getGpioOut(LedApi.GPIO_LED_WHITE));
    }
}
