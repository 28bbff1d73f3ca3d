/*
 * Prints over Bluetooth Low Energy through one process-wide instance. openAddress starts a GATT
 * connection, and the callback discovers services once connected. onServicesReady then picks the
 * first service that has a writable characteristic, marks the printer connected and moves jobs
 * waiting in pendingQueue into a BleWriteThread as BleTasks. Later print calls go straight to that
 * thread, and setReading queues a task that switches notifications on or off. Notifications and
 * disconnects come back through the GATT callback as READ_DATA and DIS_CONNECTED messages on the
 * shared handler.
 */
package com.zalvobex.printsdk.core.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.Printer;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.core.bluetooth.BluetoothPrintHandler;
import com.zalvobex.printsdk.core.bluetooth.PrintPacket;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BLE 打印实现类
 */
public class BlePrinter implements Printer {
    private static BlePrinter instance;
    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothPrintHandler handler;
    private final ConcurrentLinkedQueue<PrintParameters> pendingQueue = new ConcurrentLinkedQueue<>();   // 连接建立前的任务
    private BluetoothGatt gatt;
    private BleWriteThread writeThread;
    private String address = "";
    private String serviceUuid;
    private String writeUuid;
    private String notifyUuid;
    private boolean connected = false;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Service discovery follows every connect. The printer counts as connected only after
            // a write characteristic has been found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                // Every other state is reported as a disconnect; the connected flag itself is not
                // changed here.
                handler.sendEmptyMessage(States.DIS_CONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            onServicesReady(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Each notification is wrapped whole in a PrintPacket and posted to the handler as
            // READ_DATA.
            PrintPacket packet = new PrintPacket();
            packet.data = characteristic.getValue();
            Message.obtain(handler, States.READ_DATA, packet).sendToTarget();
        }
    };

    public static BlePrinter getInstance(Context context) {
        if (instance == null) {
            instance = new BlePrinter(context);
        }
        return instance;
    }

    private BlePrinter(Context context) {
        this.context = context.getApplicationContext();
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = new BluetoothPrintHandler(this);
    }

    /**
     * 设备是否支持BLE
     */
    @Override
    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 蓝牙是否已打开
     */
    @Override
    public boolean isOpen() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void setCallback(PrintCallback callback) {
        handler.callback = callback;
    }

    @Override
    public synchronized boolean openAddress(String address) {
        // A GATT object for the same address means a connection exists or is still being made, so
        // nothing restarts. The return value tells whether services are ready yet.
        if (address.equals(this.address) && gatt != null) {
            return connected;
        }
        disconnect();
        this.address = address;
        // With autoConnect false the connection is attempted directly; all results arrive in
        // gattCallback.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        return false;
    }

    /**
     * 找到打印机的写特征（及通知特征），开始写线程并发送等待中的任务
     */
    private synchronized void onServicesReady(BluetoothGatt g) {
        // Within a service, the first characteristic with write or write-without-response is taken
        // as the write one; otherwise the first notify one is recorded. A characteristic that has
        // both goes only to write, because of the else.
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                int props = ch.getProperties();
                if ((props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && writeUuid == null) {
                    writeUuid = ch.getUuid().toString();
                } else if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && notifyUuid == null) {
                    notifyUuid = ch.getUuid().toString();
                }
            }
            // Stops at the first service that holds a write characteristic. When a service has
            // none, its notify UUID is discarded, so a notify characteristic is only taken from
            // the service that is chosen.
            if (writeUuid != null) {
                serviceUuid = service.getUuid().toString();
                break;
            }
            notifyUuid = null;
        }
        // With no writable characteristic the printer cannot be used, so queued jobs are dropped
        // and NOT_CONNECTED is reported. The GATT link itself is left open here.
        if (writeUuid == null) {
            pendingQueue.clear();
            handler.sendEmptyMessage(States.NOT_CONNECTED);
            return;
        }
        connected = true;
        // A new write thread is made for each connection, and the jobs queued while connecting are
        // moved into it in order.
        writeThread = new BleWriteThread(g, handler);
        PrintParameters pp;
        while ((pp = pendingQueue.poll()) != null) {
            writeThread.addTask(new BleTask(serviceUuid, writeUuid, address, pp));
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized boolean print(PrintParameters par, String address) {
        if (connected && address.equals(this.address)) {
            // Returns whatever addTask reports, whereas the classic printer returns true for any
            // job sent while connected.
            return writeThread.addTask(new BleTask(serviceUuid, writeUuid, address, par));
        }
        pendingQueue.add(par);
        openAddress(address);
        return false;
    }

    /**
     * 打开通知，接收打印机数据
     */
    @Override
    public synchronized void setReading(boolean open) {
        // Notifications can be toggled only when connected and the chosen service offered a notify
        // characteristic; otherwise the call does nothing.
        if (connected && notifyUuid != null) {
            writeThread.addTask(new BleTask(1, serviceUuid, notifyUuid, address, open));
        }
    }

    /**
     * 关闭通知
     */
    @Override
    public void stopReading() {
        // Implemented as a notify-off task, so it also needs a live connection and runs after any
        // tasks already queued.
        setReading(false);
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (!connected) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.setAddress(address);
        info.setDid(gatt.getDevice().getName());
        info.setTransType(TransType.TRANS_BLE);
        return info;
    }

    @Override
    public boolean isBusy() {
        // Counts only jobs still waiting for a connection, not tasks already given to the write
        // thread.
        return !pendingQueue.isEmpty();
    }

    @Override
    public synchronized boolean disconnect() {
        connected = false;
        if (writeThread != null) {
            writeThread.cancel();
            writeThread = null;
        }
        // Calling disconnect and then close releases the GATT client. The cached UUIDs are reset
        // so that the next connection searches services again.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        serviceUuid = writeUuid = notifyUuid = null;
        return true;
    }

    @Override
    public void close() {
        disconnect();
        pendingQueue.clear();
        address = "";
        handler.callback = null;
        instance = null;
    }
}
