package com.elmelio.fap10_20.activity;

import android.view.View;

import com.brivetec.finger.FingerSDK;

/**
 * A click that runs only on a supported device: with the check on, onPassClick runs when
 * FingerSDK.licenceDevice() accepts the model, onRejectClick otherwise. With the check off,
 * onPassClick always runs.
 */
public abstract class OnDeviceCheckClickListener implements View.OnClickListener {

    private final boolean checkDevice;

    public OnDeviceCheckClickListener(boolean checkDevice) {
        this.checkDevice = checkDevice;
    }

    @Override
    public void onClick(View v) {
        if (!checkDevice || FingerSDK.licenceDevice()) {
            onPassClick(v);
        } else {
            onRejectClick();
        }
    }

    public abstract void onPassClick(View v);

    public abstract void onRejectClick();
}
