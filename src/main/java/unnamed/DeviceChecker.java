package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Tells whether the app runs on an emulator rather than on a real phone.
 */
public class DeviceChecker {

    /**
     * True when the Build fields name an emulator, or when the device id is the emulator's
     * all-zero id.
     */
    public static boolean check(Context context, String deviceId) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || (deviceId != null && deviceId.matches("0+"));
    }
}
