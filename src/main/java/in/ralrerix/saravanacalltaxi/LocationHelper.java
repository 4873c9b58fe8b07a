/*
 * Reads location without asking for a new fix. getLastLocation compares the fixes that each
 * enabled provider already holds, and reverseGeocode turns a point into one address line, with a
 * fixed fallback text.
 */
package in.ralrerix.saravanacalltaxi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The device's own location services: the last known fix and reverse geocoding.
 */
public class LocationHelper {
    Context context;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * The newest last-known fix of the enabled providers; null without a location permission or
     * when no provider has a fix.
     */
    public Location getLastLocation() {
        // Either permission is enough; null is returned before the location service is touched
        // only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location lastLocation = null;
        // getProviders(true) lists only enabled providers. The newest fix by time wins, so a stale
        // fix can still be picked when no provider has anything newer.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
        return lastLocation;
    }

    /**
     * [0] is the first address line the geocoder has for the point, or "Map pointed location"
     * when it has none; callers look the address up on the map web service in that case.
     */
    public String[] reverseGeocode(double latitude, double longitude, Context context) {
        String address = "Map pointed location";
        try {
            // Only one result is asked for, and the lookup uses the context argument, not the
            // field.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                address = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[]{address};
    }
}
