package com.fentetro.bapp.main;

/**
 * Runs on the UI thread after UiUpdateRunnable posts it, and passes the stored activity, device
 * and position on to MainActivity.connectDeviceStatic.
 */
public class UiUpdateDelegate implements Runnable {
    public final UiUpdateRunnable runnable;

    public UiUpdateDelegate(UiUpdateRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        MainActivity.connectDeviceStatic(runnable.activity, runnable.device, runnable.position);
    }
}
