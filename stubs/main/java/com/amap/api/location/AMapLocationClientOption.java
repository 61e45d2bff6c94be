/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private long httpTimeOut = 30000;

    /**
     * The mode is stored, but nothing in this stub reads it, whereas AMap positions by it.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        this.onceLocation = once;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public long getHttpTimeOut() {
        return httpTimeOut;
    }
}
