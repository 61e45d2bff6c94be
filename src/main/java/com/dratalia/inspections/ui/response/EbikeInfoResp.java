/*
 * Holds a snapshot of one device's reported state: a single DeviceInfoBean wrapped in
 * EbikeInfoResp. Every value except isHelmet is kept as a String, so callers parse numbers, flags
 * and times themselves and must handle null when a value was never set. The bean has no logic;
 * fields are filled through setters and read back through getters, with no validation or
 * conversion between them.
 */
package com.dratalia.inspections.ui.response;

public class EbikeInfoResp {

    /**
     * Starts null; getDeviceInfo returns null until setDeviceInfo is called, so nested fields
     * should only be read after a null check.
     */
    private DeviceInfoBean deviceInfo;

    public DeviceInfoBean getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfoBean deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Declared static, so a DeviceInfoBean can be created on its own without an enclosing
     * EbikeInfoResp, unlike the inner Camera class in CameraInfoResp.
     */
    public static class DeviceInfoBean {
        /**
         * carId and imei carry the same names and String types as the fields in BindRequest, so
         * values can be copied between the two objects without conversion.
         */
        private String carId;
        private String imei;
        private String gsmSignal;
        /**
         * defend and acc, like the isAutoLock, isMoving, isOnline and isDisconnect fields below,
         * are Strings rather than booleans, so any check must compare text and handle null.
         */
        private String defend;
        private String acc;
        /**
         * Two coordinate pairs are kept side by side, wgs84Lat/wgs84Lng and lat/lng, all as text;
         * nothing here converts one pair into the other.
         */
        private String wgs84Lat;
        private String wgs84Lng;
        private String lat;
        private String lng;
        /**
         * timestamp, lastTimeoutTime, lastPingTime, totalMilesTimeStamp and reportTime are plain
         * strings with no enforced format, so ordering or comparing them requires parsing first.
         */
        private String timestamp;
        /**
         * speed, course and hdop are text; arithmetic on them needs parsing, and
         * Double.parseDouble throws on null or non-numeric input.
         */
        private String speed;
        private String course;
        private String address;
        private String hdop;
        private String batteryLock;
        private String batteryConnect;
        private String backWheelLock;
        private String isAutoLock;
        private String autoLockPeriod;
        /**
         * agentId and shortAgent are stored separately; neither is derived from the other here.
         */
        private String agentId;
        private String state;
        private String objectType;
        /**
         * voltage, staticLowVoltage, movingLowVoltage, smoothedVoltage and bmsVoltage are
         * independent strings; none is computed from another in this class, so each must be set on
         * its own.
         */
        private String voltage;
        private String imsi;
        private String version;
        private String isMoving;
        private String staticLowVoltage;
        private String movingLowVoltage;
        private String isOnline;
        private String lastTimeoutTime;
        private String voiceType;
        private String voiceStatus;
        private String ecoMode;
        private String sleepMode;
        private String moveAlarmOn;
        private String overSpeedOn;
        /**
         * Two accessor pairs below, getgPSunFixed/setgPSunFixed and getGPSunFixed/setGPSunFixed,
         * both read and write this one field.
         */
        private String gPSunFixed;
        private String gyroFixed;
        private String isDisconnect;
        private String lastPingTime;
        /**
         * totalMiles and totalMilesTimeStamp are not kept in step; setting one leaves the other
         * unchanged.
         */
        private String totalMiles;
        private String totalMilesTimeStamp;
        private String shortAgent;
        /**
         * The only non-String field: an int that defaults to 0 when never set, so an absent value
         * cannot be told apart from an explicit 0.
         */
        private int isHelmet;
        private String reportTime;
        private String smoothedVoltage;
        /**
         * serviceId and serviceName are set independently; no lookup ties the name to the id.
         */
        private String serviceId;
        private String serviceName;
        /**
         * restBattery and bmsSoc are separate strings; neither is computed from a voltage or from
         * each other.
         */
        private String restBattery;
        private String bmsSoc;
        private String bmsVoltage;

        /**
         * Reads the same field as getGPSunFixed, so either getter returns whatever the later of
         * the two setters stored.
         */
        public String getgPSunFixed() {
            return gPSunFixed;
        }

        /**
         * A value written here is also returned by getGPSunFixed, since both setters assign
         * gPSunFixed.
         */
        public void setgPSunFixed(String gPSunFixed) {
            this.gPSunFixed = gPSunFixed;
        }

        public String getShortAgent() {
            return shortAgent;
        }

        public void setShortAgent(String shortAgent) {
            this.shortAgent = shortAgent;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getGsmSignal() {
            return gsmSignal;
        }

        public void setGsmSignal(String gsmSignal) {
            this.gsmSignal = gsmSignal;
        }

        public String getDefend() {
            return defend;
        }

        public void setDefend(String defend) {
            this.defend = defend;
        }

        public String getAcc() {
            return acc;
        }

        public void setAcc(String acc) {
            this.acc = acc;
        }

        public String getWgs84Lat() {
            return wgs84Lat;
        }

        /**
         * Updates only the latitude; unless setWgs84Lng is also called, the pair holds values from
         * different calls.
         */
        public void setWgs84Lat(String wgs84Lat) {
            this.wgs84Lat = wgs84Lat;
        }

        public String getWgs84Lng() {
            return wgs84Lng;
        }

        public void setWgs84Lng(String wgs84Lng) {
            this.wgs84Lng = wgs84Lng;
        }

        public String getLat() {
            return lat;
        }

        /**
         * Like setWgs84Lat, this changes one half of the lat/lng pair; setLng must be called as
         * well to keep the two from different updates apart.
         */
        public void setLat(String lat) {
            this.lat = lat;
        }

        public String getLng() {
            return lng;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public String getSpeed() {
            return speed;
        }

        public void setSpeed(String speed) {
            this.speed = speed;
        }

        public String getCourse() {
            return course;
        }

        public void setCourse(String course) {
            this.course = course;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getHdop() {
            return hdop;
        }

        public void setHdop(String hdop) {
            this.hdop = hdop;
        }

        public String getBatteryLock() {
            return batteryLock;
        }

        public void setBatteryLock(String batteryLock) {
            this.batteryLock = batteryLock;
        }

        public String getBatteryConnect() {
            return batteryConnect;
        }

        public void setBatteryConnect(String batteryConnect) {
            this.batteryConnect = batteryConnect;
        }

        public String getBackWheelLock() {
            return backWheelLock;
        }

        public void setBackWheelLock(String backWheelLock) {
            this.backWheelLock = backWheelLock;
        }

        /**
         * Returns the raw string; a stored "true" or "1" is not interpreted here, so the caller
         * decides which text counts as enabled.
         */
        public String getIsAutoLock() {
            return isAutoLock;
        }

        public void setIsAutoLock(String isAutoLock) {
            this.isAutoLock = isAutoLock;
        }

        public String getAutoLockPeriod() {
            return autoLockPeriod;
        }

        public void setAutoLockPeriod(String autoLockPeriod) {
            this.autoLockPeriod = autoLockPeriod;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getObjectType() {
            return objectType;
        }

        public void setObjectType(String objectType) {
            this.objectType = objectType;
        }

        public String getVoltage() {
            return voltage;
        }

        public void setVoltage(String voltage) {
            this.voltage = voltage;
        }

        public String getImsi() {
            return imsi;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Follows getX naming from the field name rather than the isX form used for boolean
         * getters, because the field is a String.
         */
        public String getIsMoving() {
            return isMoving;
        }

        public void setIsMoving(String isMoving) {
            this.isMoving = isMoving;
        }

        public String getStaticLowVoltage() {
            return staticLowVoltage;
        }

        public void setStaticLowVoltage(String staticLowVoltage) {
            this.staticLowVoltage = staticLowVoltage;
        }

        public String getMovingLowVoltage() {
            return movingLowVoltage;
        }

        public void setMovingLowVoltage(String movingLowVoltage) {
            this.movingLowVoltage = movingLowVoltage;
        }

        public String getIsOnline() {
            return isOnline;
        }

        public void setIsOnline(String isOnline) {
            this.isOnline = isOnline;
        }

        public String getLastTimeoutTime() {
            return lastTimeoutTime;
        }

        public void setLastTimeoutTime(String lastTimeoutTime) {
            this.lastTimeoutTime = lastTimeoutTime;
        }

        public String getVoiceType() {
            return voiceType;
        }

        public void setVoiceType(String voiceType) {
            this.voiceType = voiceType;
        }

        public String getVoiceStatus() {
            return voiceStatus;
        }

        public void setVoiceStatus(String voiceStatus) {
            this.voiceStatus = voiceStatus;
        }

        public String getEcoMode() {
            return ecoMode;
        }

        public void setEcoMode(String ecoMode) {
            this.ecoMode = ecoMode;
        }

        public String getSleepMode() {
            return sleepMode;
        }

        public void setSleepMode(String sleepMode) {
            this.sleepMode = sleepMode;
        }

        public String getMoveAlarmOn() {
            return moveAlarmOn;
        }

        public void setMoveAlarmOn(String moveAlarmOn) {
            this.moveAlarmOn = moveAlarmOn;
        }

        public String getOverSpeedOn() {
            return overSpeedOn;
        }

        public void setOverSpeedOn(String overSpeedOn) {
            this.overSpeedOn = overSpeedOn;
        }

        /**
         * The capital-G variant returns the same field as getgPSunFixed.
         */
        public String getGPSunFixed() {
            return gPSunFixed;
        }

        /**
         * The parameter is capitalized but the assignment targets the lowercase-g field that
         * setgPSunFixed also writes; for example setGPSunFixed("1") makes getgPSunFixed() return
         * "1".
         */
        public void setGPSunFixed(String GPSunFixed) {
            this.gPSunFixed = GPSunFixed;
        }

        public String getGyroFixed() {
            return gyroFixed;
        }

        public void setGyroFixed(String gyroFixed) {
            this.gyroFixed = gyroFixed;
        }

        public String getIsDisconnect() {
            return isDisconnect;
        }

        public void setIsDisconnect(String isDisconnect) {
            this.isDisconnect = isDisconnect;
        }

        public String getLastPingTime() {
            return lastPingTime;
        }

        public void setLastPingTime(String lastPingTime) {
            this.lastPingTime = lastPingTime;
        }

        public String getTotalMiles() {
            return totalMiles;
        }

        public void setTotalMiles(String totalMiles) {
            this.totalMiles = totalMiles;
        }

        public String getTotalMilesTimeStamp() {
            return totalMilesTimeStamp;
        }

        public void setTotalMilesTimeStamp(String totalMilesTimeStamp) {
            this.totalMilesTimeStamp = totalMilesTimeStamp;
        }

        /**
         * Returns 0 both when the value was never set and when 0 was stored explicitly.
         */
        public int getIsHelmet() {
            return isHelmet;
        }

        public void setIsHelmet(int isHelmet) {
            this.isHelmet = isHelmet;
        }

        public String getReportTime() {
            return reportTime;
        }

        public void setReportTime(String reportTime) {
            this.reportTime = reportTime;
        }

        public String getSmoothedVoltage() {
            return smoothedVoltage;
        }

        public void setSmoothedVoltage(String smoothedVoltage) {
            this.smoothedVoltage = smoothedVoltage;
        }

        public String getCarId() {
            return carId;
        }

        public void setCarId(String carId) {
            this.carId = carId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getRestBattery() {
            return restBattery;
        }

        public void setRestBattery(String restBattery) {
            this.restBattery = restBattery;
        }

        public String getBmsSoc() {
            return bmsSoc;
        }

        public void setBmsSoc(String bmsSoc) {
            this.bmsSoc = bmsSoc;
        }

        public String getBmsVoltage() {
            return bmsVoltage;
        }

        public void setBmsVoltage(String bmsVoltage) {
            this.bmsVoltage = bmsVoltage;
        }
    }
}
