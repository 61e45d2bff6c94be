/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
