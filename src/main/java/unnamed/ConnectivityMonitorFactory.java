/*
 * Chooses a connectivity monitor by checking whether the app holds ACCESS_NETWORK_STATE. When it
 * does, the monitor returned is a RegisteredConnectivityMonitor given the context and listener;
 * otherwise it is a NoOpConnectivityMonitor, which never receives the listener. The permission is
 * checked again on every createMonitor call.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class ConnectivityMonitorFactory implements MonitorFactory {

    @Override
    public ConnectivityMonitor createMonitor(Context context, ConnectivityMonitor.MonitorListener monitorListener) {
        boolean permissionGranted = ResourceColors.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;
        // The message is built only when debug logging is enabled for this tag.
        if (Log.isLoggable("ConnectivityMonitor", Log.DEBUG)) {
            Log.d("ConnectivityMonitor", permissionGranted ? "ACCESS_NETWORK_STATE permission granted, registering connectivity monitor" : "ACCESS_NETWORK_STATE permission missing, cannot register connectivity monitor");
        }
        return permissionGranted ? new RegisteredConnectivityMonitor(context, monitorListener) : new NoOpConnectivityMonitor();
    }
}
