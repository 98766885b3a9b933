package zaltaren.dashehui;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the device's geocoding service: every lookup, either way, answers {@link #answer}. */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    /** The place the service knows; null: it finds nothing. */
    public static Address answer;

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        return answer == null ? Collections.<Address>emptyList() : Collections.singletonList(answer);
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLng,
                                       double upperRightLat, double upperRightLng, Geocoder.GeocodeListener listener) {
        if (answer == null) listener.onError("not found");
        else listener.onGeocode(Collections.singletonList(answer));
    }
}
