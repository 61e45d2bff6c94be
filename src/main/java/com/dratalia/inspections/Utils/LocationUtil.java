/*
 * Gets one high-accuracy location fix, then checks whether it falls inside any company area and
 * keeps the answer in the static inFactory. A fix of 0,0 or no fix shows a toast asking for
 * location permission. Otherwise the company list is fetched, each entry turned into a polygon and
 * tested by judgeContainsPoint. The location client is stopped and destroyed on every path, once
 * the check ends or fails.
 */
package com.dratalia.inspections.Utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.rx.RxSchedulerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 定位工具类
 */
public class LocationUtil {
    /**
     * Stays false until a check succeeds, then holds the latest result; a failed fetch leaves it
     * unchanged.
     */
    public static boolean inFactory = false;

    public static void startLocation(Context mContext) {
        AMapLocationClient locationClient = new AMapLocationClient(mContext.getApplicationContext());
        locationClient.setLocationListener(location -> {
            if (null != location) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // A fix at exactly 0,0 is taken as failed location rather than a real position.
                if (lat == 0.0 && lon == 0.0) {
                    Toast.makeText(mContext, "请检查定位权限是否开启", Toast.LENGTH_SHORT).show();
                    locationClient.stopLocation();
                    locationClient.onDestroy();
                    return;
                }
                // Records the raw coordinates under "uploadUserLocation" before the area check.
                XCAnalytics.fireAnlysis("uploadUserLocation","latitude:"+location.getLatitude()+"<<===>>" + "longitude:" + location.getLongitude());
                //判断是否在团队的工厂里
                RetrofitUtil.getService()
                        .getCompanyList()
                        .compose(RxSchedulerHelper.io2main())
                        .subscribe(response -> {
                            List<ArrayList<LatLng>> list  = new ArrayList<>();
                            // Each entry is one polygon, a list of points, and each point a list
                            // whose first number is latitude and second longitude. Example:
                            // [[22.5,113.9],[22.5,114.0],[22.6,114.0]] yields one triangle.
                            for(List<List<Double>> twoList: response.getData().getList()){
                                ArrayList<LatLng> mList = new ArrayList<>();
                                for(List<Double> oneList : twoList){
                                    LatLng tempPoint  =new LatLng(oneList.get(0),oneList.get(1));
                                    mList.add(tempPoint);
                                }
                                // Adding a singleton set adds just mList, one polygon.
                                list.addAll(Collections.singleton(mList));
                            }

                            inFactory = judgeContainsPoint(mContext,new LatLng(lat,lon),list);
                            // The client is stopped and destroyed once the company list has been
                            // checked, or once it fails.
                            locationClient.stopLocation();
                            locationClient.onDestroy();
                       },throwable -> {
                            Log.d("LocationUtil", "error---->>>" + throwable.getMessage());
                            locationClient.stopLocation();
                            locationClient.onDestroy();
                       });
            } else {
                Toast.makeText(mContext, "请检查定位权限是否开启", Toast.LENGTH_SHORT).show();
                locationClient.stopLocation();
                locationClient.onDestroy();
            }
        });
        //设置一些参数
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否只定位一次,默认为false
        mOption.setOnceLocation(true);
        // With once-location set, the listener gets one result and the client is cleaned up inside
        // it.
        locationClient.setLocationOption(mOption);
        locationClient.startLocation();
    }

    /***
     * 判断点是否在任一多边形区域内
     */
    private static boolean judgeContainsPoint(Context context,LatLng latLng, List<ArrayList<LatLng>>  list) {
        // A map view that is never shown exists only to build polygons and test containment; all
        // of them are invisible.
        MapView tempMapView = new MapView(context);
        tempMapView.onCreate(null);
        AMap tempAMap = tempMapView.getMap();

        for(List<LatLng> points : list){
            PolygonOptions options = new PolygonOptions();
            for (LatLng point : points) {
                options.add(point);
            }
            options.visible(false);
            Polygon polygon = tempAMap.addPolygon(options);
            // Stops at the first polygon holding the point; the view is destroyed on both exits.
            if (polygon.contains(latLng)) {
                polygon.remove();
                tempMapView.onDestroy();
                return true;
            }
        }
        tempMapView.onDestroy();
        return false;
    }

}
