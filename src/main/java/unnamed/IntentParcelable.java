/*
 * Wraps an Intent so it can be written as a safe-parcel object, with the Intent as field 1.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentParcelable extends SafeParcelBase {
    public static final Parcelable.Creator<IntentParcelable> CREATOR = new IntentCreator();
    public Intent intent;

    public IntentParcelable(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The returned position lets finishObjectHeader go back and record the object's length
        // once field 1 is written.
        int headerPos = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeParcelable(out, 1, intent, flags, false);
        ParcelWriter.finishObjectHeader(out, headerPos);
    }
}
