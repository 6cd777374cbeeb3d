/*
 * Stand-in for the Baidu location SDK's client (a device service, not served): only the members
 * this app calls. Fixes come from Android's LocationManager (GPS provider); no address lookup.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener fixes = new LocationListener() {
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

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        try {
            // The scan span is passed as the minimum update interval, so a span of 0 asks for
            // every GPS update. The Baidu SDK instead locates only once when the span is 0 and
            // needs at least 1000 ms for periodic fixes.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getScanSpan(), 0, fixes,
                    Looper.getMainLooper());
            started = true;
        } catch (RuntimeException e) {
            Log.w("LocationClient", "no location: " + e);
        }
    }

    /** Hands the last known fix to the listeners, if there is one. */
    public void requestLocation() {
        if (!started) return;
        try {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) deliver(last);
        } catch (RuntimeException e) {
            Log.w("LocationClient", "no location: " + e);
        }
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(fix);
        }
    }
}
