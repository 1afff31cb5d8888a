package com.fentetro.bapp.main;

import unnamed.BtDevice;

/**
 * May run on any thread. It only posts a UiUpdateDelegate to the activity's UI thread, which makes
 * the call using the activity, device and position captured here.
 */
public class UiUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final BtDevice device;
    public final int position;

    public UiUpdateRunnable(MainActivity activity, BtDevice device, int position) {
        this.activity = activity;
        this.device = device;
        this.position = position;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new UiUpdateDelegate(this));
    }
}
