/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.location;

import android.location.Location;

/** A fix, as Android's location service gave it. */
public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
