/*
 * Reports changes in the device's charger plug state to one listener and switches USB host mode on
 * or off through CommonApi. startListener registers a battery-changed receiver and stopListener
 * unregisters it, so the two calls must be paired and stop must follow a start. The receiver
 * remembers the last plug value in mPlugged and, whenever it differs, posts the new value to the
 * main-thread handler for delivery 1.5 s later. The receiver, the handler and the listener all use
 * the main thread.
 */
package android.hibory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

public class HFUsb {
    private Context context;
    private CommonApi commonApi;
    /**
     * Last seen plug value. It starts at 0, so a first broadcast that reports 0 (on battery)
     * raises no event.
     */
    private int mPlugged;

    public interface OnHFUsbStateListener{
        void onChange(int plugged);
    }

    private OnHFUsbStateListener usbStateListener;
    /**
     * Tied to the main looper so delayed deliveries run on the main thread; stopListener clears
     * its queue so nothing is delivered after stopping.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public HFUsb(Context context) {
        this.context = context;
        commonApi = new CommonApi();
    }

    /**
     * Blocks the calling thread for 1.5 s after switching, but only when getUsbState() is not 2;
     * otherwise it returns at once without changes.
     */
    public void openUsbHost(){
        if (commonApi.getUsbState() != 2) {
            commonApi.setUsbHost(1);
            try {
                Thread.sleep(1500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeUsbHost(){
        if (commonApi != null)
            commonApi.setUsbHost(0);
    }

    public void startListener(OnHFUsbStateListener listener){
        this.usbStateListener = listener;
        IntentFilter batteryChangedFilter = new IntentFilter();
        batteryChangedFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering hands the receiver the current battery
        // intent right away; a nonzero plug value then fires an event without any cable change.
        context.registerReceiver(mBatteryReceiver, batteryChangedFilter, Context.RECEIVER_EXPORTED);
    }

    public void stopListener(){
        handler.removeCallbacksAndMessages(null);
        if (context != null)
            context.unregisterReceiver(mBatteryReceiver);
    }

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY); 
                // Only transitions count: 0 to 2 (USB) posts onChange(2), and a repeated 2 posts
                // nothing. The switch has only a default branch, so every changed value is passed
                // on.
                if(mPlugged != plugged){
                    mPlugged = plugged;
                    switch (plugged) {
                    default:
                        if(usbStateListener != null){
                            // Delivery waits 1.5 s without holding up the receiver's thread, which
                            // is the main thread here.
                            handler.postDelayed(() -> usbStateListener.onChange(plugged), 1500);
                        }
                        break;
                    }
                }
            }
        }
    };
}
