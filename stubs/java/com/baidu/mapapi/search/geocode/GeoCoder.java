// Stand-in for the Baidu search SDK's GeoCoder, as MainActivity calls it. It hands city + address
// on to the platform Geocoder (asynchronous form) and answers later on the main thread, so a
// listener set after geocode() still gets the result. No match or a failure: RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void geocode(GeoCodeOption option) {
        final GeoCodeResult result = new GeoCodeResult();
        try {
            new Geocoder(SDKInitializer.getContext()).getFromLocationName(option.city + option.address, 1,
                    new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> found) {
                            if (!found.isEmpty()) {
                                Address a = found.get(0);
                                result.location = new LatLng(a.getLatitude(), a.getLongitude());
                                result.error = SearchResult.ERRORNO.NO_ERROR;
                            }
                            deliver(result);
                        }

                        @Override
                        public void onError(String message) {
                            deliver(result);
                        }
                    });
        } catch (RuntimeException e) {
            deliver(result);
        }
    }

    private void deliver(final GeoCodeResult result) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) listener.onGetGeoCodeResult(result);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
