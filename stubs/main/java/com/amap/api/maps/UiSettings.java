/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.maps;

public final class UiSettings {
    public boolean zoomControlsEnabled = true;
    public boolean rotateGesturesEnabled = true;
    public boolean scaleControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }
}
