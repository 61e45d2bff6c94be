/*
 * Declares the backend calls as a Retrofit service whose relative paths are joined to the base URL
 * of the Retrofit instance that creates it. Each method returns an RxJava Observable, so no
 * request is sent until something subscribes. Most responses are wrapped in BaseDataResp, and
 * getCameraState alone uses BaseResultResp.
 */
package com.dratalia.inspections.api;

import com.dratalia.inspections.ui.entity.AuthInfoReq;
import com.dratalia.inspections.ui.entity.ImeiRequestEntity;
import com.dratalia.inspections.ui.entity.UploadLogEntity;
import com.dratalia.inspections.ui.request.BindRequest;
import com.dratalia.inspections.ui.request.XiaogeBindRequest;
import com.dratalia.inspections.ui.response.BaseDataResp;
import com.dratalia.inspections.ui.response.BaseResultResp;
import com.dratalia.inspections.ui.response.CameraInfoResp;
import com.dratalia.inspections.ui.response.CompanyResp;
import com.dratalia.inspections.ui.response.EbikeInfoResp;
import com.dratalia.inspections.ui.response.TokenResp;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Several command methods (ACC, defend, battery box, light, back wheel, restart, camera state,
 * network control) POST an ImeiRequestEntity to the same detection path. The server therefore
 * distinguishes them only by the body contents, not by which method is called. getCarInfo uses
 * that path with GET and a "number" query instead. Token reads pass the IMEI as a query parameter,
 * while token updates send it in the body. Bind and unbind share one method per endpoint; the
 * request object carries which operation is meant.
 */
public interface ApiService {
    /**
     * 发送设置ACC指令
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> setAcc(@Body ImeiRequestEntity cmdEntity);

    /**
     * 发送设置布防撤防指令
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> setDefend(@Body ImeiRequestEntity cmdEntity);

    /**
     * 发送设置电池盒指令
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> setBatteryBox(@Body ImeiRequestEntity cmdEntity);

    /**
     * 发送设置车灯指令
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> setLight(@Body ImeiRequestEntity cmdEntity);

    /**
     * 发送设置后轮指令
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> setBackWheel(@Body ImeiRequestEntity cmdEntity);

    /**
     * 绑定、解绑中控和盒子
     */
    @POST("basecamp/v1/factoryInspection/detection/operationBox")
    Observable<BaseDataResp<String>> toolBindingOrUnbinding(@Body BindRequest cmdEntity);

    /**
     * 上传追踪日志
     */
    @POST("basecamp/v1/logger")
    Observable<BaseDataResp<String>> uploadLog(@Body UploadLogEntity request);

    /**
     * 获取当前模块IMEI对应的token
     */
    @GET("basecamp/v1/factoryInspection/detection/getToken")
    Observable<BaseDataResp<TokenResp>> getToken(@Query("imei") String imei);

    /**
     * 设置设备IMEI对应的token到后台服务器
     */
    @POST("basecamp/v1/factoryInspection/detection/setToken")
    Observable<BaseDataResp<TokenResp>> updateToken(@Body ImeiRequestEntity imeiRequestEntity);

    /**
     * 获得当前摄像头状态
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseResultResp<CameraInfoResp>> getCameraState(@Body ImeiRequestEntity imeiRequestEntity);


    /**
     * 发送重启指令
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> setRestart(@Body ImeiRequestEntity cmdEntity);

    /**
     * 获取公司列表
     */
    @GET("basecamp/v1/depot/list")
    Observable<BaseDataResp<CompanyResp>> getCompanyList();

    /**
     * 小哥绑定、解绑定
     */
    @POST("basecamp/v1/factoryInspection/detection/electricBind")
    Observable<BaseDataResp<String>> xiaogeBindingOrUnbinding(@Body XiaogeBindRequest xiaogeBindRequest);

    /**
     * 发送查车声音指令
     */
    @POST("basecamp/v1/factoryInspection/detection/carSearching")
    Observable<BaseDataResp<String>> findCarVoice(@Body AuthInfoReq authInfoReq);

    /**
     * 网络端口控制
     */
    @POST("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<String>> netControlRequest(@Body ImeiRequestEntity imeiRequestEntity);

    /**
     * 获取车辆信息
     */
    @GET("basecamp/v1/factoryInspection/detection")
    Observable<BaseDataResp<EbikeInfoResp>> getCarInfo(@Query("number") String number);

}
