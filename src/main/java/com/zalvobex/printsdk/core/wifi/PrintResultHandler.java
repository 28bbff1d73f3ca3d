/*
 * Turns status messages posted by the socket print thread into PrintCallback.printResult calls,
 * running on whatever looper it was built with (WifiPrinter uses the main looper). Each handled
 * message must carry a DeviceInfo as obj. That DeviceInfo is stored on the owning WifiPrinter, and
 * its task id and mdl text are then passed to the callback.
 */
package com.zalvobex.printsdk.core.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.core.States;

class PrintResultHandler extends Handler {
    final WifiPrinter owner;

    public PrintResultHandler(WifiPrinter owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case States.CONNECTED:
                // The cast assumes every sender puts a DeviceInfo in obj, which SocketPrintThread
                // does for each message it posts.
                owner.deviceInfo = (DeviceInfo) msg.obj;
                if (owner.callback != null) {
                    owner.callback.printResult(States.CALLBACK_CONNECTED, owner.deviceInfo.getTaskid(), owner.deviceInfo.getMdl());
                }
                break;

            case States.SEND_DATA:
                owner.deviceInfo = (DeviceInfo) msg.obj;
                if (owner.callback != null) {
                    owner.callback.printResult(States.OK, owner.deviceInfo.getTaskid(), owner.deviceInfo.getMdl());
                }
                break;

            // Both codes are reported to the callback with the single status States.ERROR.
            case States.ERROR:
            case States.NOT_CONNECTED:
                owner.deviceInfo = (DeviceInfo) msg.obj;
                if (owner.callback != null) {
                    owner.callback.printResult(States.ERROR, owner.deviceInfo.getTaskid(), owner.deviceInfo.getMdl());
                }
                break;

            // Other what codes are ignored and leave owner.deviceInfo unchanged.
            default:
                break;
        }
    }
}
