/*
 * Turns each connectivity broadcast into one yes-or-no answer, whether the active network is
 * connected, and passes it to every registered NetworkStateListener. Each listener gets exactly
 * one of onNetworkConnected or onNetworkDisconnected per broadcast. The listeners live in a plain
 * list that addListener and removeListener change.
 */
package com.fentetro.bapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for CONNECTIVITY_ACTION. Every broadcast, including the one delivered on
 * registration, tells each listener whether a network is connected now.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public final List<NetworkStateListener> listeners = new ArrayList<>();

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (NetworkStateListener listener : new ArrayList<>(listeners)) {
            if (connected) {
                listener.onNetworkConnected();
            } else {
                listener.onNetworkDisconnected();
            }
        }
    }

    public void addListener(NetworkStateListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice for each
        // broadcast.
        listeners.add(listener);
    }

    public void removeListener(NetworkStateListener listener) {
        // Removes only the first occurrence of the listener.
        listeners.remove(listener);
    }

    public interface NetworkStateListener {
        void onNetworkConnected();

        void onNetworkDisconnected();

        boolean isNetworkConnected();
    }
}
