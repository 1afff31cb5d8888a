/*
 * Binder proxy for the sign-in service interface named in the constructor. sendSignInRequest
 * writes the request and then the callback binder into a parcel and sends it as transaction code
 * 12.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInClient extends BinderProxy {
    public SignInClient(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void sendSignInRequest(SignInRequest signInRequest, SignInCallback signInCallback) throws RemoteException {
        Parcel data = obtainData();
        ParcelUtils.writeParcelable(data, signInRequest);
        ParcelUtils.writeStrongBinder(data, signInCallback);
        transact(12, data);
    }
}
