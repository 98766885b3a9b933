// Stand-in for the Baidu location SDK's LocationClient, as MainActivity calls it. A device
// stand-in: start() takes the platform LocationManager's GPS fix (the last known one, else the
// first update), describes it with the platform Geocoder off the main thread, and delivers it to
// the registered listeners on the main thread. No fix: nothing is delivered. No place name: the
// fix goes without a description. stop() ends waiting and drops a fix not yet delivered.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationListener waiting;
    private boolean started;

    public LocationClient(Context ctx) {
        this.ctx = ctx;
    }

    public void setLocOption(LocationClientOption option) {}

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void start() {
        started = true;
        final LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                describe(last);
            } else if (waiting == null) {
                waiting = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        lm.removeUpdates(this);
                        waiting = null;
                        describe(location);
                    }
                };
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, waiting, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: no fix.
        }
    }

    public void stop() {
        started = false;
        if (waiting != null) {
            ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(waiting);
            waiting = null;
        }
    }

    private void describe(final Location fix) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation loc = new BDLocation();
                loc.latitude = fix.getLatitude();
                loc.longitude = fix.getLongitude();
                String name = "";
                try {
                    List<Address> found = new Geocoder(ctx).getFromLocation(loc.latitude, loc.longitude, 1);
                    if (found != null && !found.isEmpty()) {
                        Address a = found.get(0);
                        name = a.getFeatureName() != null ? a.getFeatureName()
                                : a.getThoroughfare() != null ? a.getThoroughfare() : "";
                        if (a.getMaxAddressLineIndex() >= 0) loc.addrStr = a.getAddressLine(0);
                    }
                } catch (Exception e) {
                    // No geocoding service or no answer: the fix goes without a place name.
                }
                loc.describe = name.isEmpty() ? null : "在" + name + "附近";
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                            l.onReceiveLocation(loc);
                        }
                    }
                });
            }
        }).start();
    }
}
