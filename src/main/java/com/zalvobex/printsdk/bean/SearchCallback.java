/*
 * Callback for search start, for each found device, and for the final list.
 */
package com.zalvobex.printsdk.bean;

import java.util.List;

/**
 * 搜索设备回调
 */
public interface SearchCallback {
    void startDevices();

    void findDevices(DeviceInfo device);

    void stopDevices(List<DeviceInfo> devices);
}
