package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class DeviceUtils {

    /**
     * True when the system is signed with test keys or an su binary is present.
     */
    public static boolean isRooted(Context context, String deviceId) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
