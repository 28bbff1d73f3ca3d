/*
 * A process-wide singleton Wi-Fi Printer that keeps the application context, the current address
 * and device id, and one SocketPrintThread for that address. openAddress and print compare the
 * given address with the stored one. A different address shuts down the old thread before starting
 * a new one, while the same address reuses a thread that has not stopped. Results come back
 * through a static PrintResultHandler on the main looper, which sets deviceInfo and calls
 * callback. close clears all of this state, including the handler.
 */
package com.zalvobex.printsdk.core.wifi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.Printer;
import com.zalvobex.printsdk.core.net.WifiConnectThread;

/**
 * 打印机对象
 */
public class WifiPrinter implements Printer {

    private SocketPrintThread printThread;
    private String address = ""; // 连接的ip地址
    private String did = "";

    private Context context;
    DeviceInfo deviceInfo;
    PrintCallback callback;

    private WifiConnectThread connection;
    /**
     * Created lazily by getHandler and bound to the instance that created it; close clears it.
     */
    private static PrintResultHandler resultHandler;
    private static WifiPrinter instance;

    /**
     * The first caller's context is the one kept; contexts passed on later calls are ignored.
     */
    public static WifiPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new WifiPrinter(context);
        }
        return instance;
    }

    private WifiPrinter(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    @Override
    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    @Override
    public boolean isOpen() {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns false only when the address is unchanged, the socket is not open and a live thread
     * already exists. Otherwise it returns true once a thread is running, which does not mean a
     * connection has been made; the connection opens when a task is processed.
     */
    @Override
    public boolean openAddress(String address) {
        if (address.equals(this.address)) {
            if (isConnected()) return true;
            if (printThread != null && !printThread.stopped) {
                return false;
            }
        } else {
            setAddress(address);
            disconnect();
        }

        return startPrintThread(this.address);
    }

    private boolean startPrintThread(String address) {
        // A running thread is kept; a new one is made only when there is none or the old one has
        // stopped.
        if (printThread == null || printThread.stopped) {
            printThread = new SocketPrintThread(address, getHandler());
            printThread.start();
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        // Since the thread closes its socket after each drain, this is mostly true only while a
        // batch is being sent.
        return printThread != null && printThread.isConnected();
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * Returns true only when the socket was already open; otherwise the task is still queued and
     * sent, but false is returned, and the outcome arrives through the callback.
     */
    @Override
    public boolean print(PrintParameters param, String address) {
        if (address.equals(this.address)) {
            if (isConnected()) {
                printThread.enqueue(param);
                return true;
            } else {
                startPrintThread(this.address);
                printThread.enqueue(param);
            }
        } else {
            // Switching address shuts down the old thread, discarding any tasks still queued
            // there.
            setAddress(address);
            disconnect();
            startPrintThread(this.address);
            printThread.enqueue(param);
        }
        return false;
    }

    @Override
    public void setReading(boolean open) {
        if (isConnected()) {
        }
    }

    @Override
    public void stopReading() {
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Built from the stored fields each time, separate from the deviceInfo field that the
        // result handler sets.
        if (isConnected()) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setAddress(this.address);
            deviceInfo.setDid(this.did);
            deviceInfo.setTransType(TransType.TRANS_WIFI);
            return deviceInfo;
        }
        return null;
    }

    @Override
    public boolean disconnect() {
        if (printThread != null) {
            printThread.shutdown();
        }
        // Nulled so that the next open or print builds a fresh thread.
        printThread = null;
        stopReading();
        return true;
    }

    @Override
    public void close() {
        disconnect();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        address = null;
        did = null;
        callback = null;
        // The static instance itself is kept, so getInstance returns this same object, and
        // getHandler then makes a new handler bound to it.
        resultHandler = null;
    }

    /**
     * Locks on the class because resultHandler is static.
     */
    private Handler getHandler() {
        PrintResultHandler handler;
        synchronized (WifiPrinter.class) {
            if (resultHandler == null) {
                resultHandler = new PrintResultHandler(this, Looper.getMainLooper());
            }
            handler = resultHandler;
        }
        return handler;
    }


}
