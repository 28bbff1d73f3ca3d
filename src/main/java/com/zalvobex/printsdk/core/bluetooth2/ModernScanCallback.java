/*
 * Scan callback for the API 21+ path: it checks the name of each result, single or batched, and
 * posts each match to the transport's handler as a SEARCH_DEVICE message with a BLE DeviceInfo
 * holding address and name. Nothing here removes duplicates, so the same device can be posted many
 * times while the scan runs.
 */
package com.zalvobex.printsdk.core.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Message;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.States;

import java.util.List;

class ModernScanCallback extends ScanCallback {
    final BleTransport transport;

    ModernScanCallback(BleTransport transport) {
        this.transport = transport;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        String name = device.getName();
        // A name must be non-empty, at least 5 characters long and contain a hyphen, so "P1-01"
        // passes while "P1" or "PRINTER" does not.
        if (!TextUtils.isEmpty(name) && name.length() >= 5 && name.contains("-")) {
            DeviceInfo info = new DeviceInfo();
            info.setTransType(TransType.TRANS_BLE);
            info.setAddress(device.getAddress());
            info.setDid(device.getName());
            //上报扫描到的设备
            Message.obtain(transport.handler, States.SEARCH_DEVICE, info).sendToTarget();
        } else {
            return;
        }

    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results go through the same filter and message per entry; startSearch sets
        // report delay 0, which sends results through onScanResult instead.
        super.onBatchScanResults(results);
        for (ScanResult scanResult : results) {
            BluetoothDevice device = scanResult.getDevice();
            String name = device.getName();
            if (!TextUtils.isEmpty(name) && name.length() >= 5 && name.contains("-")) {
                DeviceInfo info = new DeviceInfo();
                info.setTransType(TransType.TRANS_BLE);
                info.setAddress(device.getAddress());
                info.setDid(device.getName());
                Message.obtain(transport.handler, States.SEARCH_DEVICE, info).sendToTarget();
            } else {
                continue;
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Scan failures are not passed to the handler, so a failed scan just produces no
        // SEARCH_DEVICE messages.
        super.onScanFailed(errorCode);
    }
}
