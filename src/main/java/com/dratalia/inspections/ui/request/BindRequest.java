/*
 * Carries the data for a bind call: a carId and imei pair, an int type and an AuthInfoBean. They
 * are set either all at once through the four-argument constructor or one by one through the
 * setters.
 */
package com.dratalia.inspections.ui.request;

import com.dratalia.inspections.ui.entity.AuthInfoBean;

public class BindRequest {
    private String carId;
    private String imei;
    private int type;
    private AuthInfoBean authInfo;

    /**
     * Leaves the three references null and type at 0, so values come only from the setters called
     * afterward.
     */
    public BindRequest() {

    }

    public BindRequest(String carId, String imei, int type, AuthInfoBean authInfo) {
        this.carId = carId;
        this.imei = imei;
        this.type = type;
        this.authInfo = authInfo;
    }

    public String getCarId() {
        return carId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public AuthInfoBean getAuthInfo() {
        return authInfo;
    }

    public void setAuthInfo(AuthInfoBean authInfo) {
        this.authInfo = authInfo;
    }
}
