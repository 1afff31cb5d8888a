// A stand-in for Adyen Checkout's Logger, for runs and tests: it only keeps the logcat level.
package com.adyen.checkout.core.log;

public final class Logger {

    private static int logcatLevel;

    private Logger() {
    }

    public static void setLogcatLevel(int level) {
        // The level is only stored; nothing here logs with it.
        logcatLevel = level;
    }
}
