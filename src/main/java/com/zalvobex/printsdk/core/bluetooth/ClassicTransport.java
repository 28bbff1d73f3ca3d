/*
 * Finds classic Bluetooth printers by running adapter discovery and listening for found-device
 * broadcasts. Each found device whose name looks like a printer is posted to the given Handler as
 * a SEARCH_DEVICE message carrying a DeviceInfo. The receiver is registered in startSearch and
 * unregistered in stopSearch.
 */
package com.zalvobex.printsdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.core.Transport;

/**
 * 经典蓝牙传输层：搜索设备
 */
public class ClassicTransport implements Transport {
    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String name = device == null ? null : device.getName();
            // Keeps names of five or more characters that contain a hyphen. For example,
            // "SPP-PRINT" passes and "Watch" does not, and devices without a name are skipped.
            if (!TextUtils.isEmpty(name) && name.length() >= 5 && name.contains("-")) {
                DeviceInfo info = new DeviceInfo();
                info.setTransType(TransType.TRANS_CLASSIC);
                info.setAddress(device.getAddress());
                info.setDid(name);
                //上报扫描到的设备
                Message.obtain(handler, States.SEARCH_DEVICE, info).sendToTarget();
            }
        }
    };

    public ClassicTransport(Context context, Handler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public boolean startSearch(int timeout) {
        if (adapter == null) {
            return false;
        }
        // The flag stops repeated searches from registering the receiver twice. It also lets
        // stopSearch unregister only a receiver that is registered, because Android throws when
        // asked to unregister an unknown receiver.
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registered = true;
        }
        // Returns whether discovery started; devices then arrive asynchronously through the
        // receiver.
        return adapter.startDiscovery();
    }

    @Override
    public void stopSearch() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
