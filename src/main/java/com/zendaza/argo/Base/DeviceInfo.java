/*
 * Holds the device id (IMEI or its substitute) set once at login and sent with account requests.
 */
package com.zendaza.argo.Base;

public class DeviceInfo {

    private static final DeviceInfo instance = new DeviceInfo();

    private String imei;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
