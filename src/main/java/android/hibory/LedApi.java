/*
 * Switches device LEDs through GPIO lines: each call sets the pin's direction to 1 through
 * CommonApi and then writes LED_ON or LED_OFF to it. The GPIO_LED_* constants are the pin numbers
 * that callers pass in.
 */
package android.hibory;

public class LedApi {

    private static final String TAG = "LedApi";

    public static final int LED_OFF = 0;
    public static final int LED_ON = 1;
    public static final int GPIO_LED_WHITE = 108;
    public static final int GPIO_LED_RED = 76;
    public static final int GPIO_LED_GREED = 77;


    private CommonApi commonApi = new CommonApi();


    public LedApi() {

    }

    public void ledControl(int gpioPort, int onoff){
        if (commonApi == null)
            return;

        // The direction is set on every call before the write, so a pin needs no separate setup
        // step.
        commonApi.setGpioDir(gpioPort, 1);
        commonApi.setGpioOut(gpioPort,onoff);
    }

    /**
     * Works only on the white LED's pin, mapping true to LED_ON and false to LED_OFF, through a
     * new CommonApi rather than the field.
     */
    public void FillLedControl(boolean onoff){
        CommonApi commonApi = new CommonApi();
        commonApi.setGpioDir(GPIO_LED_WHITE, 1);
        if(onoff){
            commonApi.setGpioOut(GPIO_LED_WHITE, LED_ON);
        }
        else{
            commonApi.setGpioOut(GPIO_LED_WHITE, LED_OFF);
        }
    }
}
