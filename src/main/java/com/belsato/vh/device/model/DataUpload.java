/*
 * Collects the DeviceData entries for one upload in a list created on the first add.
 */
package com.belsato.vh.device.model;

import java.util.ArrayList;

public class DataUpload {
    /**
     * Stays null until addDeviceData is first called, so getDeviceDatas returns null rather than
     * an empty list for an upload with no entries.
     */
    private ArrayList deviceDatas;

    public final ArrayList getDeviceDatas() {
        return deviceDatas;
    }

    public final void addDeviceData(DeviceData deviceData) {
        if (this.deviceDatas == null) {
            this.deviceDatas = new ArrayList();
        }
        this.deviceDatas.add(deviceData);
    }

    public String toString()
    {
        return new StringBuilder("DataUpload{")
                .append("deviceDatas=")
                .append(this.deviceDatas)
                .append('}').toString();
    }
}
