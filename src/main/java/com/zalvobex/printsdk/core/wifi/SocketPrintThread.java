/*
 * A worker thread that owns one TCP socket to a printer host on a fixed port and drains a queue of
 * PrintParameters. enqueue adds a task and interrupts the thread's 10-second sleep, so run()
 * drains the queue without waiting. processQueue connects lazily and converts each task into bytes
 * according to its ptype. It writes those bytes in chunks and posts each outcome to the handler as
 * a Message whose obj is a DeviceInfo. The socket is closed when the queue empties. shutdown stops
 * the loop for good, and WifiPrinter then builds a new thread.
 */
package com.zalvobex.printsdk.core.wifi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dorvinix.imgconvert.cmd.TJmCmdDot24;
import com.dorvinix.imgconvert.cmd.TJmCmdDot9;
import com.dorvinix.imgconvert.cmd.TJmCmdThermal;
import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.core.bluetooth.CommandEncoder;
import com.zalvobex.printsdk.html.HtmlPrinter;
import com.zalvobex.printsdk.util.PrintUtils;
import com.zalvobex.printsdk.util.TableEscRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SocketPrintThread extends Thread {

    /**
     * Static, so every instance connects to this same port.
     */
    private static int port = 19100;

    private String host;
    private Socket socket;
    /**
     * A concurrent queue because enqueue runs on caller threads while poll runs on this thread.
     */
    private ConcurrentLinkedQueue<PrintParameters> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set only by shutdown; the run loop and WifiPrinter read it to tell whether this thread can
     * still accept work.
     */
    public boolean stopped;

    private Handler handler;

    public SocketPrintThread(String host, Handler handler) {
        this.host = host;
        this.handler = handler;
        this.taskQueue.clear();
        stopped = false;
    }

    /**
     * Once stopped, the task is dropped silently and no callback is ever posted for it.
     */
    synchronized public void enqueue(PrintParameters param) {
        if (stopped) return;
        taskQueue.offer(param);
        // If the thread is sleeping it wakes at once; if it is busy, the interrupt flag stays set
        // and its next sleep returns immediately, so a task offered just after the queue was found
        // empty is not left waiting 10 seconds.
        this.interrupt();
    }

    public void shutdown() {
        stopped = true;
        this.taskQueue.clear();
        closeSocket();
        this.interrupt();

    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void run() {
        // The sleep's InterruptedException is swallowed so that an interrupt simply starts the
        // next drain; only stopped ends the loop.
        while (!stopped) {
            processQueue();
            try {
                sleep(10 * 1000);
            } catch (Exception ignored) {
            }
        }
    }

    private void processQueue() {
        PrintParameters param;
        while ((param = taskQueue.poll()) != null) {
            // Rejected before any connection attempt, with an ERROR that still carries the task
            // id.
            if (param.data == null) {
                PrintUtils.logError("WIFI: data为空");
                // the result handler expects a DeviceInfo as message object
                DeviceInfo emptyData = new DeviceInfo();
                emptyData.setTaskid(param.taskid);
                emptyData.setMdl("data为空");
                Message.obtain(handler, States.ERROR, emptyData).sendToTarget();
                continue;
            }
            final DeviceInfo device = new DeviceInfo();
            device.setTaskid(param.taskid);

            // connect returns null on failure, so while the host is unreachable each task retries
            // the connection.
            if (socket == null || socket.isClosed()) {
                socket = connect();
            }

            // ptype 100 is a connection check: it reports CONNECTED or NOT_CONNECTED and writes
            // nothing.
            if (param.ptype == 100) {
                if (socket != null) {
                    device.setMdl("连接成功");
                    Message.obtain(handler, States.CONNECTED, device).sendToTarget();
                } else {
                    device.setMdl("连接失败:" + host);
                    Message.obtain(handler, States.NOT_CONNECTED, device).sendToTarget();
                }
                continue;
            }

            if (socket == null) {
                device.setMdl("连接失败:" + host);
                Message.obtain(handler, States.ERROR, device).sendToTarget();
                continue;
            }

            // ptype 0 sends the byte array as given, without packEscFrame.
            if (param.ptype == 0) {
                if (param.data instanceof byte[]) {
                    byte[] data = (byte[]) param.data;
                    // On failure writeData posts its own ERROR, so only success is reported here.
                    if (writeData(data, device)) {
                        device.setMdl("发送成功");
                        Message.obtain(handler, States.SEND_DATA, device).sendToTarget();
                    }
                } else {
                    device.setMdl("数据类型错误");
                    Message.obtain(handler, States.ERROR, device).sendToTarget();
                }
                continue;
            }

            if (param.ptype == 1) {
                if (param.data instanceof String) {
                    String html = (String) param.data;
                    byte[] data = HtmlPrinter.render(html, param.printType, param.printModel);
                    if (data != null) {
                        // The height command and feed are added only when paper_height is positive
                        // and the model string contains "535"; in that case the bytes become
                        // height command, rendered bytes, feed.
                        if (param.paper_height > 0 && param.printModel.contains("535")) {
                            data = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(param.paper_height), data);
                            data = PrintUtils.concatBytes(data, CommandEncoder.feedCommand());
                        }
                    } else {
                        // When rendering returns null, the task is sent as UTF-8 JSON instead.
                        PrintUtils.logError("html 转换失败");
                        String json = PrintUtils.buildPrintJson(param);
                        data = PrintUtils.toUtf8Bytes(json);
                    }

                    if (writeData(data, device)) {
                        device.setMdl("发送成功");
                        Message.obtain(handler, States.SEND_DATA, device).sendToTarget();
                    }
                } else {
                    device.setMdl("数据类型错误");
                    Message.obtain(handler, States.ERROR, device).sendToTarget();
                }
                continue;
            }

            // ptype 2 does no type check on data, because the JSON is built from the whole
            // parameter object.
            if (param.ptype == 2) {
                String json = PrintUtils.buildParsedPrintJson(param);
                PrintUtils.logDebug("send json= " + json);
                if (writeData(PrintUtils.toUtf8Bytes(json), device)) {
                    device.setMdl("发送成功");
                    Message.obtain(handler, States.SEND_DATA, device).sendToTarget();
                }
                continue;
            }

            if (param.ptype == 3) {
                if (param.data instanceof TableManage) {
                    TableManage tableManage = (TableManage) param.data;
                    // Each rendered page is wrapped as height command, page, feed, and all pages
                    // are framed once at the end; two pages p1 and p2 give the frame of H p1 F H
                    // p2 F.
                    List<byte[]> bytes = TableEscRenderer.toEscBytes(tableManage, param.paper_width, param.paper_height);

                    // Starting from an empty array, an empty page list still sends a frame around
                    // zero bytes.
                    byte[] data = new byte[0];
                    for (byte[] bt : bytes) {
                        PrintUtils.logDebug("bytes: " + bt.length);
                        byte[] page = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(param.paper_height), bt);
                        page = PrintUtils.concatBytes(page, CommandEncoder.feedCommand());
                        data = PrintUtils.concatBytes(data, page);
                    }
                    data = PrintUtils.packEscFrame(data);
                    if (writeData(data, device)) {
                        device.setMdl("发送成功");
                        Message.obtain(handler, States.SEND_DATA, device).sendToTarget();
                    }
                } else {
                    device.setMdl("数据类型错误");
                    Message.obtain(handler, States.ERROR, device).sendToTarget();
                }
                continue;
            }

            if (param.ptype == 4) {
                if (param.data instanceof Bitmap) {
                    Bitmap img = (Bitmap) param.data;
                    byte[] data;
                    // Any printType other than DOT9 or DOT24 falls through to the thermal
                    // converter.
                    if (param.printType == PrintParameters.PT_DOT9) {
                        data = new TJmCmdDot9().convertImage(img);
                    } else if (param.printType == PrintParameters.PT_DOT24) {
                        data = new TJmCmdDot24().convertImage(img);
                    } else {
                        data = new TJmCmdThermal().convertImage(img);
                    }
                    // Unlike the HTML path, this applies to every model.
                    if (param.paper_height > 0) {
                        data = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(param.paper_height), data);
                        data = PrintUtils.concatBytes(data, CommandEncoder.feedCommand());
                    }

                    data = PrintUtils.packEscFrame(data);
                    if (writeData(data, device)) {
                        device.setMdl("发送成功");
                        Message.obtain(handler, States.SEND_DATA, device).sendToTarget();
                    }
                } else {
                    device.setMdl("数据类型错误");
                    Message.obtain(handler, States.ERROR, device).sendToTarget();
                }
                continue;
            }

            // Reached for any ptype other than 0 to 4 and 100.
            device.setMdl("不支持的打印类型");
            Message.obtain(handler, States.ERROR, device).sendToTarget();
        }
        // The socket is closed after each drain, so the next batch reconnects and isConnected
        // reads false between batches.
        closeSocket();
    }

    /**
     * Callers have already checked that socket is non-null. Data goes out in 2048-byte pieces with
     * a 100 ms pause after each; 5000 bytes become writes of 2048, 2048 and 904, about 300 ms of
     * pauses. On failure it posts ERROR and calls shutdown, which ends the thread and clears the
     * queue, so the remaining tasks get no callback.
     */
    private boolean writeData(byte[] data, DeviceInfo device) {
        boolean succ = false;
        try {
            // Socket.isConnected only records that a connection was once made; a dropped peer
            // shows up as an IOException from write.
            if (socket.isConnected()) {
                OutputStream out = socket.getOutputStream();
                for (byte[] bt : PrintUtils.splitBytes(data, 2 * 1024)) {
                    out.write(bt);
                    PrintUtils.logDebug("send len= " + bt.length);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                out.flush();
                succ = true;
            } else {
                PrintUtils.logDebug("socket disconnected, not write");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!succ) {
            PrintUtils.logError("数据发送异常");
            device.setMdl("数据发送异常");
            Message.obtain(handler, States.ERROR, device).sendToTarget();
            // Stopping here means processQueue finds the cleared queue empty on its next poll and
            // run() exits.
            shutdown();
        }
        return succ;
    }

    /**
     * Uses a 5000 ms connect timeout and returns null on any IOException, which callers treat as a
     * connection failure. Linger on with a zero timeout makes close reset the connection at once
     * instead of waiting for unsent data.
     */
    private Socket connect() {
        try {
            Socket socket = new Socket();
            socket.setReuseAddress(true);
            socket.setSoLinger(true, 0);
            PrintUtils.logDebug("start connect: " + host + "  port" + port);
            socket.connect(new InetSocketAddress(host, port), 5000);
            return socket;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * socket is nulled only when close succeeds; if close throws, the old reference stays in
     * place.
     */
    private void closeSocket() {
        if (socket == null) return;
        PrintUtils.logDebug("close socket: " + host + "  port" + port);
        try {
            socket.close();
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
