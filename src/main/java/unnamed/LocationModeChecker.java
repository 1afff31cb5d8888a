/*
 * Reports whether device location is switched on. It reads the secure LOCATION_MODE setting and,
 * if that setting is missing, falls back to whether the network or GPS provider is enabled.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.location.LocationManager;
import android.provider.Settings;

@TargetApi(19)
public class LocationModeChecker {
  public final ContentResolver resolver;
  public final LocationManager locationManager;

  public LocationModeChecker(ContentResolver resolver, LocationManager locationManager) {
    this.resolver = resolver;
    this.locationManager = locationManager;
  }

  public boolean isLocationEnabled() {
    try {
      int mode = Settings.Secure.getInt(resolver, Settings.Secure.LOCATION_MODE);
      // Any mode other than off, such as sensors-only or battery-saving, counts as enabled.
      return mode != Settings.Secure.LOCATION_MODE_OFF;
    } catch (Settings.SettingNotFoundException e) {
      AppLog.warn(e, "Could not use LOCATION_MODE check. Falling back to legacy method.");
      return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
          || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
  }
}
