/*
 * Tracks GPS fixes and broadcasts speed and step distance locally under the action "intentKey",
 * with double extras "speed" and "distance". It is built directly with a Context, which must be an
 * Activity because permission requests cast it. startTracking checks permission, obtains the
 * LocationManager lazily, registers for updates once, and reports whether the GPS provider is
 * enabled. Each fix goes through onLocationChanged, which measures from the previous accepted fix
 * and then makes the new fix the reference. stopTracking unregisters so that a later startTracking
 * registers again, and getAlertDialog offers the system location settings.
 */
package com.torbevan.boomsectioncontroller.gps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbevan.boomsectioncontroller.R;

public class GpsTrackerService extends Service implements LocationListener {
    private final Context context;
    private double latitude;
    private double longitude;
    private Location lastLocation;
    private Location referenceLocation;
    AlertDialog alertDialog;
    protected LocationManager locationManager;
    private boolean gpsEnabled = false;
    /**
     * Guards against registering this listener twice; cleared by stopTracking.
     */
    private boolean updatesRequested = false;
    private boolean started = false;
    private double distance = 0.0;

    public GpsTrackerService(Context context) {
        this.context = context;
        refreshLastLocation();
    }

    /**
     * Returns false both when permission is missing and when the GPS provider is disabled; after a
     * permission request the caller has to call again once the user has answered.
     */
    public boolean startTracking() {
        if (!checkPermissions()) return false;
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            refreshLastLocation();
        }
        if (!updatesRequested) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0, this);
            updatesRequested = true;
        }
        // Re-read on every call, because the empty provider callbacks below never update it.
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsEnabled;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermissions() {
        // Below Android M the check always passes; otherwise either fine or coarse permission is
        // enough, and only when both are missing is fine location requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0);
            // The request completes asynchronously in the Activity, so this call cannot wait for
            // the answer.
            return false;
        }
        return true;
    }

    /**
     * From the constructor the manager is still null, so this returns null until startTracking has
     * created it.
     */
    public Location refreshLastLocation() {
        checkPermissions();
        if (lastLocation == null && locationManager != null) {
            // A cached fix seeds both the last fix and the reference, so the first live fix is
            // measured from it rather than reporting 0.
            lastLocation = referenceLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }
        }
        return lastLocation;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void stopTracking() {
        // Without location permission nothing is unregistered and updatesRequested stays set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            updatesRequested = false;
        }
    }

    /**
     * Built once and cached, so every call returns the same dialog.
     */
    public AlertDialog getAlertDialog() {
        if (alertDialog != null) {
            return alertDialog;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(R.string.gps_alert_title);
        dialogBuilder.setMessage(R.string.gps_not_enabled);
        dialogBuilder.setPositiveButton(R.string.ok_button_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Opens the system location source settings so the user can turn GPS on.
                context.startActivity(i);
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel_button_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog = dialogBuilder.create();
        return alertDialog;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix becomes its own reference and last fix, so its reported distance is 0.
        if (location != null && referenceLocation == null)
            lastLocation = referenceLocation = location;
        if (location != null && referenceLocation != null) {
            // With provider speed, distance is measured from the previous reference, and this fix
            // then becomes the reference and the last fix.
            if (location.hasSpeed()) {
                // Distance is the step since the previous accepted fix, not a running total,
                // because the reference moves on each fix.
                distance = location.distanceTo(referenceLocation);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Kept as a double so receivers read it with getDoubleExtra even though the
                // provider reports a float.
                double speedMs = location.getSpeed();
                Intent intent = new Intent("intentKey");
                intent.putExtra("speed", speedMs);
                intent.putExtra("distance", distance);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                lastLocation = referenceLocation = location;
            } else {
                distance = location.distanceTo(lastLocation);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // Both timestamps are in milliseconds, for example 10 m over 2000 ms gives 10 /
                // 2000 * 1000 = 5 m/s.
                long timeDelta = location.getTime() - lastLocation.getTime();
                // A fix with the same or an earlier timestamp is not broadcast and does not
                // replace lastLocation or the reference.
                if (timeDelta > 0) {
                    // Distance in metres over elapsed milliseconds, scaled to m/s
                    double speedMs = (distance / timeDelta) * 1000.0;
                    Intent intent = new Intent("intentKey");
                    intent.putExtra("speed", speedMs);
                    intent.putExtra("distance", distance);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Log.d("GPSTRACKER", "NOSPEED");
                    referenceLocation = lastLocation = location;
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
