// A stand-in for Satispay's SatispayIntent SDK (com.satispay:satispayintent), for runs and tests.
// The Satispay app counts as installed only where the device resolves its Intents, or after a test
// calls setAvailable(true); a payment then ends as the result the test delivers to the activity
// (RESULT_OK is paid, anything else is not).
package com.satispay.satispayintent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class SatispayIntent {

    public static final int RESULT_ERROR_UNKNOWN = 0;
    public static final int RESULT_ERROR_SCHEME_NOT_FOUND = -1;
    public static final int RESULT_OK_VALID_REQUEST = 200;

    private static boolean available;

    private SatispayIntent() {
    }

    /** Test hook: whether the stand-in Satispay app is installed. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static boolean isIntentSafe(Context context, Intent intent) {
        // The test flag makes this true even where no activity resolves the Intent.
        return available || !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isSatispayAvailable(Context context, String scheme) {
        return isIntentSafe(context, new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + ":")));
    }

    public static Uri uriForPayChargeId(String scheme, String appId, String chargeId) {
        return Uri.parse(scheme + "://external/" + Uri.encode(appId) + "/charge?token=" + Uri.encode(chargeId));
    }

    public static Intent payChargeId(String scheme, String appId, String chargeId) {
        return new Intent(Intent.ACTION_VIEW, uriForPayChargeId(scheme, appId, chargeId));
    }

    public static ApiStatus getApiStatus(Context context, String appPackage, Uri uriToCheck) {
        return new ApiStatus(isIntentSafe(context, new Intent(Intent.ACTION_VIEW, uriToCheck))
                ? RESULT_OK_VALID_REQUEST : RESULT_ERROR_SCHEME_NOT_FOUND);
    }

    public static final class ApiStatus {

        private final int code;

        ApiStatus(int code) {
            this.code = code;
        }

        public static ApiStatus from(int resultCode, Intent data) {
            return new ApiStatus(resultCode == Activity.RESULT_OK ? RESULT_OK_VALID_REQUEST : RESULT_ERROR_UNKNOWN);
        }

        public boolean isValidRequest() {
            return code == RESULT_OK_VALID_REQUEST;
        }

        public int getCode() {
            return code;
        }
    }
}
