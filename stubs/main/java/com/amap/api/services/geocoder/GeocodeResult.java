/* Stand-in for AMap (a map renderer and location service that needs AMap's servers): see README. */
package com.amap.api.services.geocoder;

/** A forward geocode's answer; the app asks for none. */
public class GeocodeResult {
}
