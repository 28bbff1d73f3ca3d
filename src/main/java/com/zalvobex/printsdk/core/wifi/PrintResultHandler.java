package com.zalvobex.printsdk.core.wifi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;

class PrintResultHandler extends Handler {
    final WifiPrinter owner;

    public PrintResultHandler(WifiPrinter owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                owner.deviceInfo = (DeviceInfo) msg.obj;
                if (owner.callback != null) {
                    owner.callback.printResult(100, owner.deviceInfo.getTaskid(), owner.deviceInfo.getMdl());
                }
                break;

            case 7:
                owner.deviceInfo = (DeviceInfo) msg.obj;
                if (owner.callback != null) {
                    owner.callback.printResult(0, owner.deviceInfo.getTaskid(), owner.deviceInfo.getMdl());
                }
                break;

            case -1:
            case 1:
                owner.deviceInfo = (DeviceInfo) msg.obj;
                if (owner.callback != null) {
                    owner.callback.printResult(-1, owner.deviceInfo.getTaskid(), owner.deviceInfo.getMdl());
                }
                break;

            default:
                break;
        }
    }
}
