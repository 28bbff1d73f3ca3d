/*
 * Turns PrintSender and ResponseReader messages into WifiPrinter state changes and PrintCallback
 * results on the main looper. It edits the printer's package fields directly. pendingTasks counts
 * jobs still awaiting a result, and lastInfo keeps the latest failure or connect report.
 */
package com.zalvobex.printsdk.core.connect;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.core.States;

class PrinterHandler extends Handler {
    final WifiPrinter printer;

    public PrinterHandler(WifiPrinter printer, Looper main) {
        super(main);
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // disconnect sets pendingTasks to 0 before the decrement, so a failure leaves it at
            // -1; print treats a negative count as empty and restarts at 1. The CLOSE that
            // disconnect causes is handled after this message.
            case PrintSender.FAIL: {
                printer.disconnect();
                printer.pendingTasks--;
                printer.lastInfo = (DeviceInfo) msg.obj;
                if (printer.callback != null)
                    printer.callback.printResult(States.ERROR, printer.lastInfo.getTaskid(), printer.lastInfo.getMdl());
                break;
            }
            case PrintSender.CLOSE: {
                printer.pendingTasks = 0;
                printer.stopReading();
                break;
            }
            // Posted after a connect and after each successful send. setReading starts a reader
            // only if none is running.
            case PrintSender.SEND_SUCCESS: {
                printer.setReading(false);
                break;
            }
            case PrintSender.MESSAGE: {
                if (printer.printing) {
                    printer.printing = false;
                }
                if (printer.callback != null) {
                    DeviceInfo data = (DeviceInfo) msg.obj;
                    // Only tp 9002 reports are acted on. Progress 1 with a non-zero status is
                    // reported as an error. Any other progress is a final result with its own
                    // status, and the connection drops once the count reaches 0 or below. For
                    // example, two pending jobs go 2 → 1 → 0, and the second result disconnects.
                    if (data.getTp() == 9002) {
                        if (data.getProgress() == 1) {
                            if (data.getStatus() != 0) {
                                printer.pendingTasks--;
                                printer.callback.printResult(States.ERROR, data.getTaskid(), "打印异常");
                            }
                        } else {
                            printer.pendingTasks--;
                            printer.callback.printResult(data.getStatus(), data.getTaskid(), data.getStatus() == 0 ? "打印成功" : "打印失败");
                            if (printer.pendingTasks <= 0) {
                                printer.disconnect();
                            }
                        }
                    }
                }
                break;
            }
            case PrintSender.SUCCESS: {
                printer.pendingTasks--;
                printer.lastInfo = (DeviceInfo) msg.obj;
                if (printer.callback != null)
                    printer.callback.printResult(States.CALLBACK_CONNECTED, printer.lastInfo.getTaskid(), printer.lastInfo.getMdl());
                break;
            }
            case PrintSender.CONNECT_FAIL: {
                printer.disconnect();
                printer.pendingTasks--;
                printer.lastInfo = (DeviceInfo) msg.obj;
                if (printer.callback != null)
                    printer.callback.printResult(States.ERROR, printer.lastInfo.getTaskid(), printer.lastInfo.getMdl());
                break;
            }
        }
    }
}
