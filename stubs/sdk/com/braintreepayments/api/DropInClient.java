// A stand-in for Braintree's Drop-in client (com.braintreepayments.api:drop-in), for runs and tests.
// No payment sheet is shown: the drop-in answers "cancelled" unless a test has set the next result
// with setNextResult (the test also registers that nonce with the gateway stand-in).
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

public class DropInClient {

    private static String nextNonce;
    private static String nextDeviceData;

    private DropInListener listener;

    public DropInClient(FragmentActivity activity, String authorization) {
    }

    /** Test hook: the next launchDropIn ends paid, with this nonce and device data. */
    public static void setNextResult(String nonce, String deviceData) {
        nextNonce = nonce;
        nextDeviceData = deviceData;
    }

    public void setListener(DropInListener listener) {
        this.listener = listener;
    }

    public void launchDropIn(DropInRequest request) {
        // Both values are read and cleared, so each setNextResult covers one launch. With no nonce
        // set, the listener gets a cancel failure, and no sheet is shown.
        final String nonce = nextNonce;
        final String deviceData = nextDeviceData;
        nextNonce = null;
        nextDeviceData = null;
        // The result arrives after the launch returns, as it does when the drop-in activity closes.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (nonce != null) {
                listener.onDropInSuccess(new DropInResult(new PaymentMethodNonce(nonce), deviceData));
            } else {
                listener.onDropInFailure(new Exception("User canceled DropIn."));
            }
        });
    }
}
