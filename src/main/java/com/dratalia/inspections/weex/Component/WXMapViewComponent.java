/*
 * Weex component that hosts an AMap MapView and exposes JS methods to place a single marker, draw
 * or move a circle, draw a trace with start and end markers, set the zoom, switch between normal
 * and satellite map types, and look up an address from coordinates. Every drawing method that
 * calls mAmap.clear also resets circle, so the next circle call adds a new one. Address lookups
 * run asynchronously: reGeocode stores the JS callback in mQueryMap under its query, and
 * onRegeocodeSearched takes it out and invokes it. The host activity's resume, pause and destroy
 * events are forwarded to the MapView.
 */
package com.dratalia.inspections.weex.Component;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.support.annotation.NonNull;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.dratalia.inspections.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class WXMapViewComponent extends WXComponent implements GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Mirrors the map type that mapViewTypeSwitch last set; it starts as normal to match the map's
     * default.
     */
    private int mCurrentMapStyle;
    /**
     * Pending reverse-geocode queries, each paired with its JS callback until a result for that
     * query arrives.
     */
    private ConcurrentHashMap<RegeocodeQuery, JSCallback> mQueryMap;
    
    private AMap mAmap;
    private MapView mMapView;
    /**
     * Nulled whenever mAmap.clear runs, because clear also removes the circle from the map.
     */
    private Circle circle;
    private Marker marker;

    /**
     * Search radius passed with every RegeocodeQuery.
     */
    public static final int RANGE_MILES = 200;
    private static final String KEY_LAT = "lat";
    private static final String KEY_LONG = "lng";
    private GeocodeSearch geocoderSearch;

    /**
     * Result code that onRegeocodeSearched treats as success.
     */
    public static final int GEO_SEARCH_SUCCESS = 1000;

    public WXMapViewComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
        mCurrentMapStyle = AMap.MAP_TYPE_NORMAL;
    }

    /**
     * The MapView is created with no saved state and must exist before initMap can get the map.
     * bindListener needs mAmap, so it runs after initMap, and mQueryMap is ready before any JS
     * call reaches reGeocode.
     */
    protected View initComponentHostView(@NonNull Context context) {
        super.initComponentHostView(context);
        mMapView = new MapView(context);
        mMapView.onCreate(null);

        initMap();
        bindListener(context);
        mQueryMap = new ConcurrentHashMap();
        return mMapView;
    }

    private void bindListener(Context context) {
        // The click listener it installs does nothing, so map taps have no effect.
        if (context == null || mAmap == null) {
            return;
        }
        mAmap.setOnMapClickListener(new com.amap.api.maps.AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                
            }
        });
        
    }

    /**
     * Fetches the map only once, hides the zoom buttons, blocks rotation and shows the scale bar.
     * The geocoder is created on every call and reports back to this component.
     */
    private void initMap() {
        if (mAmap == null){
            mAmap = mMapView.getMap();
            if (mAmap != null){
                UiSettings uiSettings = mAmap.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setScaleControlsEnabled(true);
            }
        }
        geocoderSearch = new GeocodeSearch(getContext());
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    @JSMethod
    public void setPointAnnotationWithLatAndLng(float latitude, float longitude){
        // Out-of-range coordinates are ignored; for example, latitude 91 returns with the map
        // unchanged.
        if (mAmap == null || Math.abs(latitude) > 90 || Math.abs(longitude) > 180 ) {
            return;
        }
        
        // Removes every overlay, including a trace or circle, so exactly one location marker
        // remains.
        mAmap.clear();
        circle = null;
        final LatLng latLng = new LatLng(latitude,longitude);
        BitmapDescriptor iconPos = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.img_map_location));
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.icon(iconPos);
        markerOption.setFlat(true);
        markerOption.draggable(false);
        if (mAmap != null){
            marker = mAmap.addMarker(markerOption);
            mAmap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    /**
     * Same as setPointAnnotationWithLatAndLng, but it then zooms to level 19 for a close view.
     */
    @JSMethod
    public void setDetailPointAnnotationWithLatAndLng(float latitude, float longitude){
        if (mAmap == null || Math.abs(latitude) > 90 || Math.abs(longitude) > 180 ) {
            return;
        }

        mAmap.clear();
        circle = null;
        final LatLng latLng = new LatLng(latitude,longitude);
        BitmapDescriptor iconPos = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.img_map_location));
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.icon(iconPos);
        markerOption.setFlat(true);
        markerOption.draggable(false);
        if (mAmap != null){
            marker = mAmap.addMarker(markerOption);
            mAmap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        }
        mAmap.moveCamera(CameraUpdateFactory.zoomTo(19));
    }

    @JSMethod @WXComponentProp(name = "level")
    public void setMapZoomLevel(int zoomLevel) {
        if (mMapView == null || mAmap == null) {
            return;
        }
        // Reached both from a JS call and from the "level" prop.
        mAmap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }

    @JSMethod
    public void setCircleWithLatAndLng(float latitude, float longitude) {
        // The first call adds a circle of radius 80 with a light yellow fill and no stroke; later
        // calls only move its center until a clear resets circle.
        if (circle == null) {
            CircleOptions circleOpt = new CircleOptions();
            circleOpt.center(new LatLng(latitude,longitude));
            circleOpt.radius(80);
            circleOpt.fillColor(getContext().getResources().getColor(R.color.lightyellow));
            circleOpt.strokeWidth(0f);
            circle = mAmap.addCircle(circleOpt);
        } else {
            circle.setCenter(new LatLng(latitude, longitude));
        }
    }
    
    /**
     * Expects a JSONArray of at least two objects with "lat" and "lng". Input of any other type is
     * ignored.
     */
    @JSMethod
    public void disPlayTrace(final Object jsonArrayTrace){
        
        if (jsonArrayTrace instanceof JSONArray){
            final JSONArray jsonTrace = (JSONArray) jsonArrayTrace;
            
            if (mAmap == null || jsonTrace.size() < 2) {
                return;
            }

            JSONObject startPoint = jsonTrace.getJSONObject(0);
            JSONObject endPoint = jsonTrace.getJSONObject(jsonTrace.size() - 1);
            
            MarkerOptions startMarker = new MarkerOptions();
            startMarker.position(new LatLng(startPoint.getDouble(KEY_LAT),startPoint.getDouble(KEY_LONG)));

            startMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.line_start)));

            MarkerOptions endMarker = new MarkerOptions();
            endMarker.position(new LatLng(endPoint.getDouble(KEY_LAT),endPoint.getDouble(KEY_LONG)));
            endMarker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getContext().getResources(),R.mipmap.line_end)));
            
            final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            
            ArrayList<LatLng> mPoints = new ArrayList<>(jsonTrace.size()) ;
           
            // Every point extends the bounds and the polyline, so the camera fits the whole trace
            // and not only its ends.
            for (int i = 0; i < jsonTrace.size(); i++) {
                JSONObject jsonObject = jsonTrace.getJSONObject(i);
                Double xLat = jsonObject.getDouble(KEY_LAT);
                Double xLng = jsonObject.getDouble(KEY_LONG);
                
                LatLng latLng = new LatLng(xLat, xLng);
                bounds.include(latLng);
                mPoints.add(latLng);
            }

            // Clears only after all points have been read, then adds the two markers and the line
            // onto an empty map.
            mAmap.clear();
            circle = null;

            mAmap.addMarker(startMarker);
            mAmap.addMarker(endMarker);

            // The padding of 30 keeps the start and end markers from sitting on the map's edge.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(), 30);
            
            //动画移动
            mAmap.animateCamera(cameraUpdate);
            //显示轨迹线路
            PolylineOptions mOptions = new PolylineOptions();
            mOptions.addAll(mPoints).color(Color.BLUE) .width(18);
            mAmap.addPolyline(mOptions);
        }
        
    }

    @JSMethod
    public void reGeocode(float latitude, float longitude,final JSCallback jsCallback){

        if(geocoderSearch == null || Math.abs(latitude) > 90 || Math.abs(longitude) > 180){
            return;
        }

        // getFromLocationAsyn returns at once, and its result arrives later through
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude,longitude), RANGE_MILES, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
        // The query object is the key that onRegeocodeSearched uses to find this callback.
        mQueryMap.put(query, jsCallback);
    }

    @JSMethod
    public void mapViewTypeSwitch(){

        if (mAmap == null) {
            if (mMapView != null){
                mAmap = mMapView.getMap();
            } else {
                return;
            }
        }
        if (mAmap == null){
            return;
        }
        
        // Each call flips the type: normal becomes satellite, and satellite becomes normal.
        if (mCurrentMapStyle == AMap.MAP_TYPE_NORMAL) {
            mAmap.setMapType(AMap.MAP_TYPE_SATELLITE);
            mCurrentMapStyle = AMap.MAP_TYPE_SATELLITE;
        } else {
            mAmap.setMapType(AMap.MAP_TYPE_NORMAL);
            mCurrentMapStyle = AMap.MAP_TYPE_NORMAL;
        }
    }

    /**
     * Left empty because this component never starts a forward geocode.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // For any other code the callback gets null and its entry is removed; a null result names
        // no query, so it is dropped.
        if (rCode == GEO_SEARCH_SUCCESS && regeocodeResult != null){

            // The lookup relies on the result carrying the same query object that reGeocode
            // stored.
            JSCallback jsCallback = mQueryMap.get(regeocodeResult.getRegeocodeQuery());
            RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
            String formatAddress = regeocodeAddress.getFormatAddress();
            String addressStr = null;
            try {
                // Keeps the text after the city name, which is used as a regex. For example, "P C
                // D S" with city "C" gives " D S". If the city is empty or not found, addressStr
                // stays null.
                if (!TextUtils.isEmpty(regeocodeAddress.getCity())) addressStr = formatAddress.split(regeocodeAddress.getCity())[1];
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            
            // If no callback was stored for the query, the address is dropped.
            if (jsCallback != null){
                jsCallback.invoke(addressStr);
            }

            try {
                // The two-argument remove deletes the entry only while it still maps to this
                // callback.
                mQueryMap.remove(regeocodeResult.getRegeocodeQuery(),jsCallback);
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        } else if (regeocodeResult != null) {
            // On failure the entry is removed, and its callback gets null so the JS side still
            // receives an answer.
            JSCallback jsCallback = mQueryMap.remove(regeocodeResult.getRegeocodeQuery());
            if (jsCallback != null) jsCallback.invoke(null);
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
    }

    /**
     * Forwarding the activity's lifecycle to the MapView lets it pause, resume and free its
     * resources along with the page.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (this.mMapView != null) {
            this.mMapView.onDestroy();
        }

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (this.mMapView != null) {
            this.mMapView.onResume();
        }

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (this.mMapView != null) {
            this.mMapView.onPause();
        }

    }
    
}
