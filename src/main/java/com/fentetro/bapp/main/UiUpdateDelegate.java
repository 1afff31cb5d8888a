package com.fentetro.bapp.main;

/**
 * Runs on the UI thread after UiUpdateRunnable posts it, and passes the stored device and position
 * on to the stored activity's connectDevice.
 */
public class UiUpdateDelegate implements Runnable {
    public final UiUpdateRunnable runnable;

    public UiUpdateDelegate(UiUpdateRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.activity.connectDevice(runnable.device, runnable.position);
    }
}
