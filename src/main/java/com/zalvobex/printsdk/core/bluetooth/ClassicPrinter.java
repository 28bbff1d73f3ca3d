/*
 * Prints over a classic Bluetooth RFCOMM socket through one process-wide instance. openAddress
 * starts a background thread that connects. Jobs passed to print before the socket is up wait in
 * pendingQueue and are handed to the write thread once onConnected runs. connectThread marks the
 * one attempt that still counts: disconnect clears it, so a superseded attempt closes its socket
 * in onConnected or fails without reporting. Reading runs on a separate thread over the same
 * socket and starts on demand. disconnect tears down the reader, the writer and then the socket;
 * close also drops queued jobs, the callback and the instance.
 */
package com.zalvobex.printsdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.Printer;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 经典蓝牙打印实现类（串口 RFCOMM）
 */
public class ClassicPrinter implements Printer {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static ClassicPrinter instance;
    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothPrintHandler handler;
    private final ConcurrentLinkedQueue<PrintParameters> pendingQueue = new ConcurrentLinkedQueue<>();   // 连接建立前的任务
    private BluetoothSocket socket;
    private BluetoothWriteThread writeThread;
    private BluetoothReadThread readThread;
    private volatile Thread connectThread;   // 当前的连接尝试；换地址或断开后旧的尝试作废
    private String address = "";
    private boolean connected = false;

    public static ClassicPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new ClassicPrinter(context);
        }
        return instance;
    }

    private ClassicPrinter(Context context) {
        this.context = context.getApplicationContext();
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = new BluetoothPrintHandler(this);
    }

    @Override
    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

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
        // For the same address with a live link or an attempt still running, this reports the
        // current state instead of starting again. Repeated print calls made while connecting
        // therefore don't restart the connection.
        if (address.equals(this.address) && (connected || (connectThread != null && connectThread.isAlive()))) {
            return connected;
        }
        // Any other address drops the old link first. Because disconnect clears connectThread, an
        // old attempt that is still running will discard its result.
        disconnect();
        this.address = address;
        connectThread = new Thread(() -> connect(address));
        connectThread.start();
        return false;
    }

    private void connect(String address) {
        try {
            BluetoothSocket s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            s.connect();
            onConnected(s);
        } catch (IOException e) {
            PrintUtils.logError("CLASSIC: 连接失败 " + e.getMessage());
            // Only the current attempt drops the waiting jobs and reports NOT_CONNECTED; an
            // attempt replaced by a newer openAddress fails without reporting.
            if (Thread.currentThread() == connectThread) {
                pendingQueue.clear();
                handler.sendEmptyMessage(States.NOT_CONNECTED);
            }
        }
    }

    private synchronized void onConnected(BluetoothSocket s) throws IOException {
        // This check holds the same lock as disconnect, so an attempt cancelled in the meantime
        // cannot install its socket; it closes the socket instead.
        if (Thread.currentThread() != connectThread) {
            s.close();
            return;
        }
        socket = s;
        connected = true;
        writeThread = new BluetoothWriteThread(s, handler);
        writeThread.start();
        PrintParameters pp;
        // Moves the jobs queued while connecting into the write thread in the order they were
        // submitted.
        while ((pp = pendingQueue.poll()) != null) {
            writeThread.enqueue(pp);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized boolean print(PrintParameters par, String address) {
        // A job for another address, or one sent before connecting, is queued and the call returns
        // false. Queued jobs go out once the link is up, or are cleared if the attempt fails.
        if (connected && address.equals(this.address)) {
            writeThread.enqueue(par);
            return true;
        }
        pendingQueue.add(par);
        openAddress(address);
        return false;
    }

    @Override
    public synchronized void setReading(boolean open) {
        // Starts a reader only when open is true, the link is connected and no reader is running.
        // Passing false does nothing here; stopReading is what ends a reader.
        if (open && connected && (readThread == null || readThread.stopped)) {
            readThread = new BluetoothReadThread(socket, handler);
            readThread.start();
        }
    }

    @Override
    public synchronized void stopReading() {
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (!connected) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.setAddress(address);
        info.setDid(adapter.getRemoteDevice(address).getName());
        info.setTransType(TransType.TRANS_CLASSIC);
        return info;
    }

    @Override
    public boolean isBusy() {
        // Counts only jobs still waiting for a connection; jobs already handed to the write thread
        // are not included.
        return !pendingQueue.isEmpty();
    }

    @Override
    public synchronized boolean disconnect() {
        // Clearing connectThread voids any attempt in progress, and reading stops before the
        // writer and socket are closed.
        connected = false;
        connectThread = null;
        stopReading();
        if (writeThread != null) {
            writeThread.cancel();
            writeThread = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                PrintUtils.logError("CLASSIC: 关闭失败 " + e.getMessage());
            }
            socket = null;
        }
        return true;
    }

    @Override
    public void close() {
        // Unlike disconnect, close also forgets the address, the queued jobs and the callback, and
        // clears the instance, so the next getInstance builds a fresh printer.
        disconnect();
        pendingQueue.clear();
        address = "";
        handler.callback = null;
        instance = null;
    }
}
