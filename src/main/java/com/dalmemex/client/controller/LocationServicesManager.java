/*
 * Gives a best-effort device location through the platform LocationManager, as one shared instance
 * bound to the application context. getLocationByCriteria checks location permission, picks the
 * best provider for low-power criteria and returns its last known fix. When there is no fix it
 * subscribes this listener for updates, and the first non-null update is stored in lastLocation
 * and ends the subscription. Enabling a provider triggers a new lookup, and disabling one shows a
 * toast.
 */
package com.dalmemex.client.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.util.Log;

public class LocationServicesManager implements LocationListener {
    private static LocationServicesManager instance;

    private Context context;
    private LocationManager locationManager;
    /**
     * Minimum interval and distance passed to requestLocationUpdates for each subscription.
     */
    private static long minTimeMillis = 1000; //1sec
    private static float minDistanceMeters = 10; //10m
    /**
     * Overwritten by each lookup, with null when the provider has no last known fix, and by the
     * first update received.
     */
    private Location lastLocation;

    private LocationServicesManager(Context context) {
        this.context = context;

        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Built with the application context, so no activity is held by the instance.
     */
    public static LocationServicesManager getInstance() {
        if (instance == null) {
            instance = new LocationServicesManager(MainApplication.getInstance());
        }
        return instance;
    }

    /**
     * Criteria for getBestProvider: the given accuracy with low power and no cost, bearing or
     * altitude.
     */
    public Criteria createCriteria(int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        //Criteria.ACCURACY_FINE - Most Accuracy
        //Criteria.ACCURACY_COARSE - Less Accuracy
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        return criteria;
    }

    public Location getLocationByCriteria() {
        // Coarse permission is checked first, so a grant of both still uses coarse accuracy; fine
        // accuracy is used only when coarse is not granted.
        if (allowAccessCoarseLocation()) {
            try {
                Criteria criteria = createCriteria(Criteria.ACCURACY_COARSE);
                // Passing false to getBestProvider lets a provider that is currently disabled be
                // chosen.
                LocationProvider prov = locationManager.getProvider(locationManager.getBestProvider(criteria, false));
                Log.i("bestProvider = ", prov.getName());
                lastLocation = locationManager.getLastKnownLocation(prov.getName());
                if (lastLocation == null) {
                    // With no cached fix, subscribe this listener; onLocationChanged unsubscribes
                    // after the first fix.
                    locationManager.requestLocationUpdates(prov.getName(), minTimeMillis, minDistanceMeters, this);
                }

            } catch (SecurityException se) {
                se.printStackTrace();
            }
        } else if (allowAccessFineLocation()) {
            Log.i(getClass().getSimpleName(), "allowAccessFineLocation");
            try {
                Criteria criteria = createCriteria(Criteria.ACCURACY_FINE);
                LocationProvider prov = locationManager.getProvider(locationManager.getBestProvider(criteria, false));
                Log.i("bestProvider = ", prov.getName());
                lastLocation = locationManager.getLastKnownLocation(prov.getName());
                if (lastLocation == null) {
                    locationManager.requestLocationUpdates(prov.getName(), minTimeMillis, minDistanceMeters, this);
                }

            } catch (SecurityException se) {
                se.printStackTrace();
            }
        } else {
            // With neither permission no lookup happens and the previous lastLocation is returned.
            Log.w(getClass().getSimpleName(), "allAccessLocation = false");
        }
        return lastLocation;
    }

    public boolean allowAccessFineLocation() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean allowAccessCoarseLocation() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            // One fix is enough; removing updates here ends the subscription made in
            // getLocationByCriteria.
            locationManager.removeUpdates(this);
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(getClass().getSimpleName(), "onStatusChanged()");

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(getClass().getSimpleName(), "onProviderEnabled()");
        // Re-runs the lookup so a provider turned on later can supply a fix or start updates.
        getLocationByCriteria();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(getClass().getSimpleName(), "onProviderDisabled()");
        Toast.makeText(context, "Enable location services for LBS feature", Toast.LENGTH_SHORT).show();
    }
}
