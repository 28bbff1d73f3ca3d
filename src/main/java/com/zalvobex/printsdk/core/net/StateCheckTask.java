/*
 * Runs on the printer handler when a state query's delay expires before a matching SEARCH_DEVICE
 * reply removed it, stopping discovery and reporting failure for queryState 1 or 2.
 */
package com.zalvobex.printsdk.core.net;

import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

class StateCheckTask implements Runnable {
    final WifiPrinter printer;

    StateCheckTask(WifiPrinter device) {
        printer = device;
    }

    @Override
    public void run() {
        printer.discoveryThread.stopDiscovery();
        PrintUtils.logError("search finish: "+printer.queryState);
        if (printer.queryState == 1) {
            if (printer.callback != null) {
                printer.callback.printResult(States.ERROR, null, "连接异常，获取打印状态失败");
            }
            // Only queryState 1 also drops the TCP link.
            printer.disconnect();   // 主动断开socket
        } else if (printer.queryState == 2) {
            if (printer.callback != null) {
                printer.callback.printResult(States.ERROR, null, "连接异常，获取打印状态失败");
            }
        }
        printer.queryState = 0;
    }
}
