/*
 * Process-wide Wi-Fi printer that keeps one PrintSender per target address, starting it lazily and
 * replacing it when the address changes. Jobs go into the sender's queue. A ResponseReader on the
 * same socket starts once the handler learns of a connection. Results reach the PrintCallback
 * through one main-looper PrinterHandler, created on first use, which also edits the package
 * fields below.
 */
package com.zalvobex.printsdk.core.connect;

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
import com.zalvobex.printsdk.core.net.WifiHelper;

public class WifiPrinter implements Printer {
    private static PrinterHandler messageHandler;
    private Context context;
    private static WifiPrinter instance;

    /**
     * Keeps the application context rather than the caller's, so the singleton holds no activity.
     */
    public static WifiPrinter getInstance(Context c) {
        if (instance == null) {
            instance = new WifiPrinter(c);
        }
        return instance;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private WifiPrinter(Context c) {
        context = c.getApplicationContext();
    }

    private WifiHelper wifiHelper;
    PrintSender sender;
    ResponseReader reader;
    boolean printing = false;
    private String address = "";
    private String deviceId = "";
    int pendingTasks = 0;
    PrintCallback callback;

    @Override
    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    @Override
    public boolean isOpen() {
        Context c = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        return null != wifiManager && wifiManager.isWifiEnabled();
    }

    @Override
    public void setCallback(PrintCallback callback) {
        this.callback = callback;
    }

    /**
     * A Thread cannot be restarted, so a stopped sender is replaced with a new one; the result is
     * always true.
     */
    private boolean startSender(String address) {
        if (sender == null || sender.stopped) {
            sender = new PrintSender(address, getHandler());
            sender.start();
        }
        return true;
    }

    /**
     * For the current address: returns true if connected, false while a sender runs but has not
     * connected, and otherwise starts one. A new address first disconnects the old sender.
     */
    @Override
    public boolean openAddress(String address) {
        if (address.equals(this.address)) {
            if (isConnected()) {
                return true;
            }
            if (sender != null && !sender.stopped) {
                return false;
            }
        } else {
            setAddress(address);
            disconnect();
        }
        return startSender(this.address);
    }

    @Override
    public boolean isConnected() {
        return sender != null && sender.isConnected();
    }

    /**
     * Returns true only when the job went to an already connected sender. Otherwise a sender is
     * started if needed and the job waits in its queue. pendingTasks is then raised, restarting at
     * 1 if a failure left it negative.
     */
    @Override
    public boolean print(PrintParameters task, String address) {
        if (address.equals(this.address)) {
            if (isConnected()) {
                sender.enqueue(task);
                return true;
            } else {
                startSender(this.address);
                sender.enqueue(task);
            }
        } else {
            setAddress(address);
            disconnect();
            startSender(this.address);
            sender.enqueue(task);
        }

        if (pendingTasks < 0) {
            pendingTasks = 1;
        } else {
            pendingTasks++;
        }
        return false;
    }

    /**
     * Starts a reader on the sender's socket only when connected and no live reader exists.
     */
    @Override
    public void setReading(boolean open) {
        if (isConnected() && (reader == null || reader.stopped)) {
            reader = new ResponseReader(sender.getSocket(), getHandler());
            reader.start();
        }
    }

    @Override
    public void stopReading() {
        if (reader != null) {
            reader.cancel();
            reader = null;
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        if (isConnected()) {
            DeviceInfo info = new DeviceInfo();
            info.setAddress(address);
            info.setDid(deviceId);
            info.setTransType(TransType.TRANS_WIFI);
            return info;
        } else {
            return null;
        }
    }

    /**
     * Delegates to startSender, so it starts a sender for the current address when none is running
     * and returns true.
     */
    @Override
    public boolean isBusy() {
        return startSender(address);
    }

    /**
     * The reader is cancelled before the sender so that it skips its FAIL report when the socket
     * closes. Dropping the sender makes the next start build a fresh thread.
     */
    @Override
    public boolean disconnect() {
        stopReading();
        pendingTasks = 0;

        if (sender != null) {
            sender.cancel();
        }
        sender = null;
        return true;
    }

    @Override
    public void close() {
        disconnect();
        if (wifiHelper != null) {
            wifiHelper.release();
            wifiHelper = null;
        }
        address = null;
        deviceId = null;
        this.callback = null;
        // Clearing the static handler makes getHandler build a new one bound to the current
        // instance.
        messageHandler = null;
    }

    /**
     * Locks on the class because the handler is static.
     */
    private Handler getHandler() {
        synchronized (WifiPrinter.class) {
            if (messageHandler == null) {
                messageHandler = new PrinterHandler(this, Looper.getMainLooper());
            }

            return messageHandler;
        }
    }

    DeviceInfo lastInfo;
}
