/*
 * Service connection whose connect and disconnect callbacks are both implemented in native code.
 */
package com.lanmelix.license;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MxAdConnection implements ServiceConnection {
    @Override
    public native void onServiceConnected(ComponentName name, IBinder service);

    @Override
    public native void onServiceDisconnected(ComponentName name);
}
