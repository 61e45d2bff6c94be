/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands on to Android's LocationManager: the last known fix, else the next one. No fix in time,
 * no provider or no permission answers the listener with null.
 */
public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean answered;
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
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
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        answered = false;
        handler.post(() -> {
            try {
                // This stub reads only the GPS provider and ignores the option's location mode,
                // whereas AMap chooses its positioning sources by that mode.
                Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    deliver(last);
                    if (option.isOnceLocation()) return;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, updates, Looper.getMainLooper());
                handler.postDelayed(() -> {
                    if (!answered) deliver(null);
                }, option.getHttpTimeOut());
            } catch (SecurityException | IllegalArgumentException e) {
                deliver(null);
            }
        });
    }

    private void deliver(Location location) {
        answered = true;
        if (option.isOnceLocation()) stopLocation();
        // On failure this stub gives the listener null, where AMap passes an AMapLocation carrying
        // an error code.
        if (listener != null) listener.onLocationChanged(location == null ? null : new AMapLocation(location));
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
