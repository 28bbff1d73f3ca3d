/*
 * Keeps one process-wide Wi-Fi printer link: the target address and did, the socket, the connect,
 * read and write threads, and a queue of jobs waiting for a connection. print hands a job to the
 * write thread when connected to the same address, and otherwise queues it and starts a connect
 * thread; PrinterHandler then sends queued jobs as the connection comes up and results come in.
 * All worker threads report to one static PrinterHandler on the main looper, which updates the
 * package-private fields here. isBusy, resetState and disconnect form the chain of retry, clearing
 * and teardown, and a UDP state query paired with a delayed StateCheckTask checks the printer by
 * did after a read timeout.
 */
package com.zalvobex.printsdk.core.net;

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
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * WIFI 打印实现类(打印接口+WIFI发现)
 */
public class WifiPrinter implements Printer {
    private Context context;
    /**
     * Lazily created by getInstance with the application context and kept after close, which only
     * clears fields and the handler.
     */
    private static WifiPrinter instance;
    Socket connection;
    /**
     * Shared by all worker threads; close sets it to null so the next getHandler call builds a new
     * one.
     */
    private static PrinterHandler handler;
    WifiReadThread readThread;
    WifiWriteThread writeThread;
    WifiConnectThread connectThread;
    UdpDiscoveryThread discoveryThread;    // wifi广播搜索线程
    boolean connected = false;    // 是否已连接
    long lastActiveTime = 0l;    // 上一次活动的时间
    int retryCount = 0;    // 连接重试次数
    boolean reconnecting = false;    // 标识正在进行连接重试
    String address = "";   //wifi IP地址
    String did = "";    //wifi did
    /**
     * Jobs waiting for a connection; PrinterHandler sends one on CONNECTED and one per finished
     * result, and resetState clears it.
     */
    ConcurrentLinkedQueue<PrintParameters> pendingQueue = new ConcurrentLinkedQueue<PrintParameters>();   // 待发送任务队列
    PrintCallback callback;
    /**
     * Raised by print and lowered by PrinterHandler on each result or error, so it can drop below
     * zero; print then restarts it at 1.
     */
    int pendingTasks = 0;      // 待完成的打印任务数
    /**
     * 1 is set after a read timeout and 2 is the other type PrinterHandler handles; with 0,
     * SEARCH_DEVICE replies and StateCheckTask do nothing.
     */
    int queryState = 0;         // 状态搜索时的处理类型：0-未在搜索
    /**
     * Posted with a delay by startStateQuery and removed when a matching reply arrives or close
     * runs.
     */
    Runnable stateCheckTask = new StateCheckTask(this);   // 状态搜索超时任务

    public static WifiPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new WifiPrinter(context);
        }
        return instance;
    }

    private WifiPrinter(Context context) {
        // Keeping only the application context stops the singleton from holding on to an Activity.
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

    /**
     * 是否支持无线打印
     */
    @Override
    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /**
     * 无线模块是否启动
     */
    @Override
    public boolean isOpen() {
        WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return ((wifimanager != null) && wifimanager.isWifiEnabled());
    }

    @Override
    public void setCallback(PrintCallback cb) {
        callback = cb;
    }

    /**
     * 开始连接线程
     *
     * @return true:开始连接线程   false:正在连接中
     */
    boolean startConnectThread(boolean reConnect) {
        // A new connect thread starts only when none exists or the last one finished, so a second
        // call during a running attempt returns false.
        if (connectThread == null || connectThread.finished) {
            connectThread = new WifiConnectThread(reConnect, address, getHandler());
            connectThread.start();
            return true;
        }
        return false;
    }

    /**
     * 连接打印机端IP
     */
    @Override
    public boolean openAddress(String address) {
        // address must not be null. The same address while connected returns true, and while still
        // connecting returns false without a second attempt; any other case tears down the current
        // link first.
        if (address.equals(this.address)) {
            if (isConnected()) {
                return true;
            } else if (connectThread != null && !connectThread.finished) {
                return false;
            }
        }
        setAddress(address);
        disconnect();
        return startConnectThread(false);
    }

    /**
     * 是否已连接
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * 发送打印请求
     *
     * @param parameters 打印坐标等数据
     * @param address    打印机IP
     */
    @Override
    public boolean print(PrintParameters parameters, String address) {
        // Connected to the same address, the job is counted and handed to the write thread,
        // created on the shared socket if none runs, and true is returned. Otherwise the job is
        // queued, a connection is opened, and false means PrinterHandler will send it after
        // CONNECTED.
        if (address.equals(this.address)) {
            if (isConnected()) {
                if (this.pendingTasks < 0) {  // 计数为负时重置
                    this.pendingTasks = 1;
                } else {
                    this.pendingTasks++;
                }
                if (writeThread == null || writeThread.stopped) {
                    writeThread = new WifiWriteThread(connection, getHandler());
                    writeThread.start();
                }
                writeThread.enqueue(parameters);
                return true;
            } else {
                pendingQueue.add(parameters);
                openAddress(this.address);
            }
        } else {
            pendingQueue.add(parameters);
            openAddress(address);
        }
        return false;
    }

    /**
     * 已连接时启动读线程
     */
    @Override
    public void setReading(boolean open) {
        // A read thread is started only while connected and only when none is running.
        if (isConnected()) {
            if (readThread == null || readThread.stopped) {
                readThread = new WifiReadThread(connection, getHandler());
                readThread.start();
            }
        }
    }

    /**
     * 停止读线程
     */
    @Override
    public void stopReading() {
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
    }

    /**
     * 获取设备信息
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        // Returns null when not connected; the info carries only the address, did and transport
        // type.
        if (isConnected()) {
            DeviceInfo info = new DeviceInfo();
            info.setAddress(address);
            info.setDid(did);
            info.setTransType(TransType.TRANS_WIFI);
            return info;
        }
        return null;
    }

    /**
     * 断开后重连，超过重试次数时回调连接失败
     */
    @Override
    public boolean isBusy() {
        // Each call drops the link; with retryCount 0, 1 or 2 it starts a reconnect and
        // increments, so a fourth call in a row (retryCount 3) reports NOT_CONNECTED and clears
        // state. CONNECTED and READ_DATA reset the count to 0.
        disconnect();
        if (retryCount < 3) {
            startConnectThread(true);
            retryCount++;
            reconnecting = true;
            PrintUtils.logError("重连： " + retryCount);
            return true;
        }
        PrintUtils.logError("已超过连接次数： " + retryCount);
        if (callback != null) {
            callback.printResult(States.NOT_CONNECTED, null, "连接设备失败");
        }
        resetState();
        return false;
    }

    /**
     * 重置状态
     */
    public void resetState() {
        // Drops the queued jobs and the retry count along with the connection; pendingTasks and
        // queryState are left as they are.
        retryCount = 0;
        pendingQueue.clear();
        disconnect();
    }

    /**
     * 断开连接
     */
    @Override
    public boolean disconnect() {
        connected = false;
        if (connectThread != null && !connectThread.finished) {
            connectThread.close();
        }
        connectThread = null;

        // The read and write threads are stopped before the socket they share is closed.
        stopReading();
        if (writeThread != null && !writeThread.stopped) {
            writeThread.cancel();
        }
        writeThread = null;
        connectThread = null;
        closeSocket();
        return true;
    }

    @Override
    public void close() {
        if (discoveryThread != null) {
            discoveryThread.stopDiscovery();
            discoveryThread = null;
        }
        resetState();
        // Must run before handler is nulled below; otherwise getHandler would build a new handler
        // and the posted task would stay on the old one.
        getHandler().removeCallbacks(stateCheckTask);
        retryCount = 0;
        pendingQueue.clear();
        // Address and did become null, so a later print or openAddress supplies a new address.
        address = null;
        did = null;
        callback = null;
        handler = null;
    }

    private void closeSocket() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // connection is nulled even if close throws, so the next connect starts without a
                // socket.
                connection = null;
            }
        }
    }

    /**
     * 刷新连接状态
     * 已连接时重建读写线程，否则中止连接线程
     */
    public void refreshConnection() {
        // While connected, the queue is cleared and fresh read and write threads are built on the
        // same socket; otherwise a running connect attempt is closed and the retry count reset.
        if (isConnected()) {
            pendingQueue.clear();
            if (readThread != null && !readThread.stopped) {
                readThread.cancel();
            }
            if (writeThread != null && !writeThread.stopped) {
                writeThread.stopped = true;
                writeThread.interrupt();
            }
            readThread = new WifiReadThread(connection, getHandler());
            readThread.start();

            writeThread = new WifiWriteThread(connection, getHandler());
            writeThread.start();
        } else {
            if (connectThread != null && !connectThread.finished) {
                connectThread.close();
                retryCount = 0;
            }
        }
    }

    /**
     * 获取 PrinterHandler 实例
     */
    final Handler getHandler() {
        // Locks on the class because the handler is static; binding it to the main looper makes
        // every message and stateCheckTask run on the main thread.
        synchronized (WifiPrinter.class) {
            if (handler == null) {
                // Create a new handler bound to the main application Looper.
                handler = new PrinterHandler(this, Looper.getMainLooper());
            }
            return handler;
        }
    }

    /**
     * 开始状态搜索
     *
     * @param delay   搜索超时时间
     * @param qtype   查询类型
     */
    void startStateQuery(int delay, int qtype) {
        // Does nothing while a discovery run is active; otherwise starts one, posts stateCheckTask
        // to fire after delay ms, and records qtype for PrinterHandler and StateCheckTask to read.
        if (discoveryThread == null || discoveryThread.isStopped()) {
            discoveryThread = new UdpDiscoveryThread(getHandler());
            getHandler().postDelayed(stateCheckTask, delay);
            discoveryThread.start();
            queryState = qtype;
            PrintUtils.logError("queryPrintState");
        }
    }
}
