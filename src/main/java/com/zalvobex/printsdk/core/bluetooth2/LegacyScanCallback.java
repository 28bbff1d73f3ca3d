/*
 * Scan callback for the pre-API-21 path: it filters each found device by its name and posts every
 * match to the transport's handler as a SEARCH_DEVICE message carrying a BLE DeviceInfo.
 */
package com.zalvobex.printsdk.core.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.States;

class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final BleTransport transport;

    LegacyScanCallback(BleTransport transport) {
        this.transport = transport;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        String name = device.getName();
        // A name passes only if it has at least 10 characters and contains a hyphen, e.g.
        // "ABCD-12345" is reported and "AB-12" is not; the API 21+ callback accepts names from 5
        // characters.
        if (!TextUtils.isEmpty(name) && name.length() >= 10 && name.contains("-")) {
            DeviceInfo info = new DeviceInfo();
            info.setTransType(TransType.TRANS_BLE);
            info.setAddress(device.getAddress());
            // The device name also serves as the device id.
            info.setDid(device.getName());
            //上报扫描到的设备
            Message.obtain(transport.handler, States.SEARCH_DEVICE, info).sendToTarget();
        } else {
            return;
        }
    }
}
