/*
 * Wraps a binder and passes a fixed interface descriptor to BinderProxy2.
 */
package unnamed;

import android.os.IBinder;

public final class AuthServiceProxy extends BinderProxy2 {

    public AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }

}
