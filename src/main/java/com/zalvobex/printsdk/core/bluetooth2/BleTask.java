/*
 * Holds one unit of work for the BLE write thread: either a print job (type 0, carrying
 * PrintParameters) or a notification toggle (type 1, carrying the enable flag), both aimed at a
 * service and characteristic UUID on one device address.
 */
package com.zalvobex.printsdk.core.bluetooth2;

import com.zalvobex.printsdk.bean.PrintParameters;

/**
 * ble任务
 */
public class BleTask {
    /**
     * 0: 写数据
     * 1: 写通知
     */
    public int taskType = 0;
    public String serviceUuid;
    public String characteristicUuid;
    public String address;
    public boolean enable;
    public PrintParameters params;

    /**
     * Print-job form: taskType stays 0 and enable stays false.
     */
    public BleTask(String serviceUuid, String characteristicUuid, String address, PrintParameters params) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.address = address;
        this.params = params;
    }

    /**
     * Notification form: params stays null, and the writer reads params for type 0 tasks, so this
     * form suits type 1.
     */
    public BleTask(int taskType, String serviceUuid, String characteristicUuid, String address, boolean enable) {
        this.taskType = taskType;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.address = address;
        this.enable = enable;
    }
}
