/*
 * Process-wide single holder of device identifiers, created on first use. getInstance uses
 * double-checked locking on a volatile field, so concurrent first calls still build one object.
 * bindValue and setAndroidId fill the values later, and the getters return null until then.
 */
package com.pelverix.model;

public class DeviceIds {
    private static volatile DeviceIds instance;
    private String oaid;
    private String vaid;
    private String aaid;
    private String androidId;
    private DeviceIds() {

    }
    public static DeviceIds getInstance() {
        if (instance == null) {
            synchronized (DeviceIds.class) {
                if (instance == null) {
                    instance = new DeviceIds();
                }
            }
        }
        return instance;
    }

    public String getOaid() {
        return oaid;
    }

    public void bindValue(String oaid, String vaid, String aaid) {
        this.oaid = oaid;
        this.vaid = vaid;
        this.aaid = aaid;
    }

    public String getAndroidId() {
        return androidId;
    }

    /**
     * Returns this so the call can be chained after getInstance.
     */
    public DeviceIds setAndroidId(String androidId) {
        this.androidId = androidId;
        return this;
    }
}
