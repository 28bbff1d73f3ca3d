/*
 * Static entry points for the print SDK. Each one except setDebug forwards its arguments unchanged
 * to the PrintManager singleton and returns that call's result. setDebug writes the static
 * PrintUtils.debug field. Apart from that field, the class keeps no state of its own. Any order of
 * calls, such as searching before sending, is enforced inside PrintManager and not here.
 */
package com.zalvobex.printsdk;

import android.content.Context;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.SearchCallback;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.PrintManager;
import com.zalvobex.printsdk.util.PrintUtils;

public class DorvinixPrint {


    /*
     * 搜索设备
     * @param appContext 应用程序Context
     * @param timeOut 超时时间
     * @param transType 搜索的设备类型参见TransType类
     * @param callback 搜索回调函数
     */
    public static void searchDevices(Context appContext, int timeOut, TransType transType, SearchCallback callback){
        // The method returns nothing, so search results can only reach the caller through the
        // callback that is passed on.
        PrintManager.getInstance().startSearch(appContext, timeOut, transType, callback);
    }

    /**
     * 停止搜索打印设备
     */
    public  static void stopSearch(boolean report) {
        // The report flag is passed through untouched, and its meaning is decided by
        // PrintManager.stopSearch.
        PrintManager.getInstance().stopSearch(report);
    }

    /**
     * 发送打印数据
     * @param context  上下文Context
     * @param device  连接的目标设备
     * @param parameters  发送数据的参数
     * @param callback  操作结果回调函数
     */
    public static void sendToData(Context context, DeviceInfo device, PrintParameters parameters, PrintCallback callback) {
        // The outcome of the send arrives through callback, because this method itself returns
        // nothing.
        PrintManager.getInstance().print(context,device,parameters,callback);
    }

    /**
     * 读取数据
     */
    public static boolean readData(boolean open) {
        // The open flag and the boolean result pass straight through to and from
        // PrintManager.readData.
        return PrintManager.getInstance().readData(open);
    }

    /**
     * 停止接收数据
     */
    public static void stopReadData() {
        PrintManager.getInstance().stopReadData();
    }

    /**
     * 获取当前连接的设备
     * @return 当前连接的设备
     */
    public static DeviceInfo getConnectedDevice(){
        return  PrintManager.getInstance().getConnectedDevice();
    }

    public static  boolean isSupportedBLE(Context context) {
        // BLE support is answered by PrintManager.isBleSupported for the given context.
        return PrintManager.getInstance().isBleSupported(context);
    }

    public static boolean isBluetoothOpen(Context context) {
        // The check for whether Bluetooth is open is delegated to PrintManager.isBleEnabled.
        return PrintManager.getInstance().isBleEnabled(context);
    }

    /**
     * 断开连接
     */
    public static void closeConnect(){
        PrintManager.getInstance().disconnectPrinter();
    }

    /**
     * 释放连接
     */
    public static void release(){
        PrintManager.getInstance().release();
    }

    /**
     * 设置调试模式
      * @param debug true:调试模式 false:正式模式
     */
    public static void setDebug(boolean debug) {
        // debug is a static field, so the setting applies to every user of PrintUtils in the
        // process.
        PrintUtils.debug = debug;
    }
}
