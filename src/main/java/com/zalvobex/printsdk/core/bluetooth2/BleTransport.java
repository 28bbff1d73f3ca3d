/*
 * Starts and stops BLE device discovery on the default adapter, using BluetoothLeScanner on API 21
 * and above and the adapter's startLeScan below that. The constructor builds the one callback that
 * matches the API level, ModernScanCallback or LegacyScanCallback, and hands it this transport so
 * found devices are posted to the shared handler. stopSearch must cancel with that same callback
 * instance, which is why the callbacks are kept in fields.
 */
package com.zalvobex.printsdk.core.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;

import com.zalvobex.printsdk.core.Transport;
import com.zalvobex.printsdk.util.PrintUtils;

/**
 * ble传输层
 */
public class BleTransport implements Transport {
    private BluetoothAdapter adapter;
    /**
     * Package-private so both scan callbacks can post SEARCH_DEVICE messages through it.
     */
    Handler handler;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leCallback;

    public BleTransport(Handler handler) {
        this.handler = handler;
        // Null on a device with no Bluetooth adapter; startSearch then returns false.
        adapter = BluetoothAdapter.getDefaultAdapter();
        initCallback();
    }

    @Override
    public boolean startSearch(int timeout) {
        // Returns true whenever an adapter exists, even on API 21+ when getBluetoothLeScanner
        // returns null and no scan is started.
        if (adapter == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            leScanner = adapter.getBluetoothLeScanner();
            if (leScanner != null) {
                ScanSettings scanSettings;
                if (Build.VERSION.SDK_INT >= 23) {//android 6.0以上
                    // On API 23+ the scan uses aggressive matching, reports all matches and the
                    // most advertisements, with report delay 0, so each result arrives through
                    // onScanResult instead of in batches.
                    scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setReportDelay(0)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .build();
                } else {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .build();
                }
                //搜索所有蓝牙设备，之后在onScanResult中处理（比如过滤名称）
                leScanner.startScan(null, scanSettings, scanCallback);
            }
        } else {
            adapter.startLeScan(leCallback);
        }
        return true;
    }

    @Override
    public void stopSearch() {
        //停止搜索
        try {
            // Uses the same API split as startSearch so it stops whichever scan was started;
            // leScanner is only set by startSearch, so stopping before any search does nothing on
            // API 21+.
            if (Build.VERSION.SDK_INT >= 21) {
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            } else {
                if (leCallback != null) {
                    adapter.stopLeScan(leCallback);
                }
            }
        } catch (Exception e) {
            // Any exception while stopping is caught and only logged, so stopSearch never throws.
            PrintUtils.logDebug("stop search Exception");
        }
    }

    private void initCallback() {
        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback = new ModernScanCallback(this);
        } else {
            leCallback = new LegacyScanCallback(this);
        }
    }

}
