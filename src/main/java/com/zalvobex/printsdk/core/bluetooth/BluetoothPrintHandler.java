/*
 * A Handler that turns each Message into one PrintCallback call, chosen by msg.what. A failed or
 * lost connection first tears down the printer, read data becomes a String, and send results are
 * unpacked from a PrintResult.
 */
package com.zalvobex.printsdk.core.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintResult;
import com.zalvobex.printsdk.core.Printer;
import com.zalvobex.printsdk.core.States;

/**
 * 把蓝牙读写线程的消息带到主线程的打印回调
 */
public class BluetoothPrintHandler extends Handler {
    final Printer printer;
    public PrintCallback callback;

    public BluetoothPrintHandler(Printer printer) {
        // The Handler is bound to the main looper whichever thread constructs it, so printResult
        // always runs there.
        super(Looper.getMainLooper());
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        // The disconnect happens before the null-callback check, so a failed or dropped connection
        // is cleaned up even when no listener is set.
        if (msg.what == States.NOT_CONNECTED || msg.what == States.DIS_CONNECTED) {
            printer.disconnect();
        }
        if (callback == null) {
            return;
        }
        switch (msg.what) {
            case States.NOT_CONNECTED:
                // A connection failure is reported with the state States.ERROR, not NOT_CONNECTED.
                // Both cases here pass a null taskid.
                callback.printResult(States.ERROR, null, "连接设备失败");
                break;
            case States.DIS_CONNECTED:
                callback.printResult(States.DIS_CONNECTED, null, "连接已断开");
                break;
            case States.READ_DATA:
                // For READ_DATA, msg.obj must be a PrintPacket, and for SEND_DATA it must be a
                // PrintResult. Any other object makes the cast throw ClassCastException.
                PrintPacket packet = (PrintPacket) msg.obj;
                // The platform default charset is used, which is UTF-8 on Android.
                callback.printResult(States.READ_DATA, null, new String(packet.data));
                break;
            case States.SEND_DATA:
                PrintResult result = (PrintResult) msg.obj;
                callback.printResult(result.state, result.taskId, result.msg);
                break;
            default:
                break;
        }
    }
}
