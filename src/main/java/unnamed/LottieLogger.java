/*
 * Writes Lottie log messages to Android's log under the LOTTIE tag. Debug messages pass only when
 * LottieConfig.debugLogging is set. Warnings are logged once per distinct message text, tracked in
 * a static set that all instances share for the life of the process.
 */
package unnamed;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class LottieLogger implements LogWriter {

    private static final String TAG = "LOTTIE";
    
    public static final Set<String> loggedWarnings = new HashSet<>();
    
    @Override
    public void debug(String message) {
        logDebugDetail(message, null);
    }
    
    @Override
    public void warning(String message) {
        logWarning(message, null);
    }
    
    @Override
    public void logDebug(String message, Throwable exception) {
        if (LottieConfig.debugLogging) {
            Log.d(TAG, message, exception);
        }
    }
    
    public void logDebugDetail(String msg, Throwable exception) {
        if (LottieConfig.debugLogging) {
            Log.d(TAG, msg, exception);
        }
    }
    
    @Override
    public void logWarning(String msg, Throwable exception) {
        if (loggedWarnings.contains(msg)) {
            return;
        }
        Log.w(TAG, msg, exception);
        loggedWarnings.add(msg);
    }
}
