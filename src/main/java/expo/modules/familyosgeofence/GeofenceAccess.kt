/*
 * Reports whether location work can run: the needed permissions are granted and location services
 * are on. Each check returns false, rather than throwing, on any error.
 */
package expo.modules.familyosgeofence

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

internal object GeofenceAccess {
  fun permitted(context: Context): Boolean = try {
    // Background location is required only from API 29 onward, where it is a separate permission.
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
  } catch (_: Throwable) { false }

  fun servicesEnabled(context: Context): Boolean = try {
    // A missing LocationManager counts as disabled.
    (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let(LocationManagerCompat::isLocationEnabled) == true
  } catch (_: Throwable) { false }
}
