/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/** Reverse geocoding handed on to Android's Geocoder: code 1000 with the address, 1001 without. */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private static final int SUCCESS = 1000;
    /**
     * Every failure here, whether no address was found, an I/O error or a bad coordinate, comes
     * back as 1001, while AMap reports distinct error codes.
     */
    private static final int FAILED = 1001;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        geocoder = new Geocoder(context);
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(() -> {
            RegeocodeAddress address = null;
            try {
                List<Address> found = geocoder.getFromLocation(query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    // Only the first address line and the locality are kept, while AMap's answer
                    // also carries province, district and other fields.
                    address = new RegeocodeAddress(a.getAddressLine(0), a.getLocality());
                }
            } catch (IOException | IllegalArgumentException e) {
                address = null;
            }
            final RegeocodeAddress answer = address;
            handler.post(() -> {
                if (listener != null) {
                    listener.onRegeocodeSearched(new RegeocodeResult(query, answer), answer == null ? FAILED : SUCCESS);
                }
            });
        }).start();
    }
}
