/*
 * Lists the three ways a printer is reached: BLE, classic Bluetooth or WiFi.
 */
package com.zalvobex.printsdk.bean;

/**
 * 设备的连接方式
 */
public enum TransType {
    TRANS_BLE, TRANS_CLASSIC, TRANS_WIFI
}
