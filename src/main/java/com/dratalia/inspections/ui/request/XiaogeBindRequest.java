package com.dratalia.inspections.ui.request;

/**
 * Binds (type 1) or unbinds (type 0) a car or battery controller, told apart by productType.
 */
public class XiaogeBindRequest {
    private String carId;
    private String imei;
    private int type;
    private int productType;

    public XiaogeBindRequest(String carId, String imei, int type, int productType) {
        this.carId = carId;
        this.imei = imei;
        this.type = type;
        this.productType = productType;
    }
}
