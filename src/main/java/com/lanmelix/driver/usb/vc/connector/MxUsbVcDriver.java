/*
 * Uses MxUsbDriver's whole open, read and write path, but claims interface 1 instead of 0.
 */
package com.lanmelix.driver.usb.vc.connector;

import android.content.Context;

public class MxUsbVcDriver extends MxUsbDriver {
    public MxUsbVcDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    @Override
    protected int getUsbInterfaceIndex() {
        return 1;
    }
}
