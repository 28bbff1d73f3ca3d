/*
 * Runs on the main looper and turns connection, read and discovery messages from the worker
 * threads into changes of the shared WifiPrinter fields and PrintCallback results. A CONNECTED
 * message adopts the connect thread's socket, starts reading and sends one queued job; READ_DATA
 * results with tp 9002 settle a job, then send the next queued one or disconnect once the queue is
 * empty. Lost connections go through printer.isBusy() to retry. A read timeout drops the socket
 * and, when a did is known, starts a UDP state query whose SEARCH_DEVICE replies are matched
 * against printer.did and queryState.
 */
package com.zalvobex.printsdk.core.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

/**
 * Handler class to handle messages from WifiPrinter.
 * 打印状态处理类
 */
class PrinterHandler extends Handler {
    /**
     * Every case reads and writes this printer's package-private fields without locking, relying
     * on all messages being handled on this handler's one looper.
     */
    final WifiPrinter printer;

    /**
     * Constructor.
     *
     * @param printer Instance of WifiPrinter class.
     * @param looper  handler looper.
     */
    public PrinterHandler(WifiPrinter printer, Looper looper) {
        // The looper decides which thread runs handleMessage; WifiPrinter.getHandler passes the
        // main looper.
        super(looper);
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // A failed job clears the queue and the connection through resetState and counts one
            // job as finished; the message object carries the error text.
            case States.ERROR:
                printer.resetState();
                printer.pendingTasks--;
                if (printer.callback != null) {
                    printer.callback.printResult(States.ERROR, null, (String) msg.obj);
                }
                break;
            // Both a failed and a lost connection go through isBusy, which disconnects and retries
            // up to three times before reporting NOT_CONNECTED.
            case States.NOT_CONNECTED:
                PrintUtils.logError("TCP：NOT_CONNECTED");
                printer.isBusy();
                break;
            case States.DIS_CONNECTED:
                PrintUtils.logError("TCP：DIS_CONNECTED");
                printer.isBusy();
                break;
            case States.READ_TIMEOUT:
                PrintUtils.logError("TCP：READ_TIMEOUT");
                // The socket is dropped first; with a known did the printer's state is then asked
                // over UDP with a 15000 ms limit and queryState 1, otherwise the caller is told
                // the status could not be read.
                printer.disconnect();

                if (!TextUtils.isEmpty(printer.did)) {
                    printer.startStateQuery(15000, 1);
                }else {
                    if (printer.callback != null) {
                        printer.callback.printResult(States.NOT_CONNECTED, null, "连接异常，获取打印状态失败");
                    }
                }
                break;

            case States.CHECK_TIME:
                // More than 300000 ms without activity counts as a timeout: with lastActiveTime
                // 1000 and now 302000 the gap 301000 exceeds the limit and READ_TIMEOUT is queued
                // on this same handler.
                if (System.currentTimeMillis() - printer.lastActiveTime > 300000L) {
                    sendEmptyMessage(States.READ_TIMEOUT);
                }
                break;

            case States.CONNECTED: {
                printer.connected = true;
                printer.retryCount = 0;
                // Takes the socket the connect thread opened, so the read and write threads
                // created later share it.
                printer.connection = printer.connectThread.getSocket();
                printer.lastActiveTime = System.currentTimeMillis();
                // Must come after connected = true, since setReading starts a read thread only
                // when isConnected() is true.
                printer.setReading(false);
                if (printer.reconnecting) {
                    PrintUtils.logError("重连成功");
                } else {
                    PrintUtils.logError("TCP连接成功");
                }

                // Only one queued job is sent here; later ones go out one at a time as each tp
                // 9002 result arrives in READ_DATA.
                if (!printer.pendingQueue.isEmpty()) {
                    PrintUtils.logError("发送一个缓存任务");
                    PrintParameters pp = printer.pendingQueue.poll();
                    if (pp != null) {
                        // A job with ptype 100 is not printed: it only reports CALLBACK_CONNECTED,
                        // and only on a first connection, not after a reconnect.
                        if (pp.ptype == 100) {
                            if(printer.callback!=null ){
                                if( !printer.reconnecting) {
                                    printer.callback.printResult(States.CALLBACK_CONNECTED, null, "连接成功");
                                }
                            }
                            break;
                        }
                        // The printer is now connected to this address, so print counts the job
                        // and hands it to the write thread.
                        printer.print(pp, printer.address);
                    }
                }
                break;
            }
            case States.READ_DATA: {
                // Any data from the printer marks the link alive, resets the retry count and ends
                // a reconnect phase.
                printer.lastActiveTime = System.currentTimeMillis();
                printer.retryCount = 0;
                if (printer.reconnecting) {
                    printer.reconnecting = false;
                }
                if (printer.callback != null) {
                    DeviceInfo info = (DeviceInfo) msg.obj;
                    // Only tp 9002 results are handled; a progress of 1 is an interim report that
                    // settles the job only when its status is nonzero.
                    if (info.getTp() == 9002) {
                        if (info.getProgress() == 1) {
                            if (info.getStatus() != 0) {   // progress为1时仅在status非0时回调异常
                                printer.pendingTasks--;
                                printer.callback.printResult(States.ERROR, info.getTaskid(), "打印异常");
                            }
                            break;
                        }
                        // A final result settles the job and passes its status on as the result
                        // code, 0 meaning success.
                        printer.pendingTasks--;
                        printer.callback.printResult(info.getStatus(), info.getTaskid(), info.getStatus() == 0 ? "打印成功" : "打印失败");
                        if (printer.pendingQueue.isEmpty()) {
                            // With no queued work the link is closed, so a later print reconnects
                            // through openAddress.
                            printer.disconnect(); // 所有任务完成时直接断开连接
                            return;
                        }
                        PrintParameters pp = printer.pendingQueue.poll();
                        if (pp != null) {
                            PrintUtils.logDebug("发送下一个任务");
                            printer.print(pp, printer.address);
                        }
                    }
                }
                break;
            }
            case States.SEARCH_DEVICE: {         // UDP查询到的打印机状态
                DeviceInfo info = (DeviceInfo) msg.obj;
                // Replies count only while a query is running (queryState nonzero) and the did
                // matches; READ_TIMEOUT starts queries with queryState 1.
                if ((printer.queryState != 0) && info.getDid().equals(printer.did)) {
                    if (printer.discoveryThread != null) {
                        // Stopping discovery and removing stateCheckTask keeps the timeout task
                        // from also reporting a failure for this query.
                        printer.discoveryThread.stopDiscovery();
                    }
                    printer.getHandler().removeCallbacks(printer.stateCheckTask);
                    // pstatus 0 reports success only under queryState 1; under queryState 2
                    // nothing is reported.
                    if (info.getPstatus() == 0) {
                        if (printer.queryState == 1) {
                            if (printer.callback != null) {
                                printer.callback.printResult(States.OK, null, "打印成功");
                            }
                        }
                    } else if (info.getPstatus() == 1) {
                        if (printer.queryState == 1) {
                            printer.lastActiveTime = System.currentTimeMillis();
                            // Discovery was stopped above, so this starts a new discovery run with
                            // a fresh 15000 ms timeout task.
                            printer.startStateQuery(15000, 1);   // 打印机忙碌，等待后再查询
                        } else if (printer.queryState == 2) {
                            if (printer.callback != null) {
                                printer.callback.printResult(States.ERROR, null, "打印机忙碌，请稍后重试");
                            }
                        }
                    } else {
                        // Any other pstatus under queryState 1 reports failure and clears the
                        // queue and connection.
                        if (printer.queryState == 1) {
                            if (printer.callback != null) {
                                printer.callback.printResult(States.ERROR, null, "连接异常，获取打印状态失败");
                            }
                            printer.resetState();
                        } else if (printer.queryState == 2) {
                            // Under queryState 2, pstatus 2 is reported as a printer fault, while
                            // any other value starts a fresh connection attempt flagged as not a
                            // reconnect.
                            if (info.getPstatus() == 2) {
                                if (printer.callback != null) {
                                    printer.callback.printResult(States.ERROR, null, "打印机异常，请稍后重试");
                                }
                                printer.resetState();
                            } else {
                                printer.startConnectThread(false);  // 重新连接
                            }
                        }
                    }
                    // Clears the query after any matching reply, so later replies for the same did
                    // are ignored.
                    printer.queryState = 0;
                }
                break;
            }
            default:
                break;
        }
    }
}
