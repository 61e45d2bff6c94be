/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public void setCenter(LatLng center) {
        options.center = center;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }
}
