// A stand-in for Adyen Drop-in's DropInService base class, for runs and tests; the stand-in
// drop-in (DropIn) never binds it.
package com.adyen.checkout.dropin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DropInService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, unlike Adyen's service.
        return null;
    }
}
