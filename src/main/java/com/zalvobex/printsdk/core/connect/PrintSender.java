/*
 * Runs a background thread that owns one TCP connection to a printer and drains a queue of print
 * jobs over it. enqueue adds a job and interrupts the thread's ten-second idle sleep, so
 * processQueue runs promptly. processQueue turns each job into a framed byte payload according to
 * its ptype, and sendBytes writes it, opening the socket on demand. Each outcome goes to the
 * supplied Handler as a Message with one of the what codes declared here, carrying a DeviceInfo
 * tagged with the job's taskid. A failed write calls cancel, which stops the thread, drops the
 * queued jobs and closes the socket.
 */
package com.zalvobex.printsdk.core.connect;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dorvinix.imgconvert.cmd.TJmCmdDot24;
import com.dorvinix.imgconvert.cmd.TJmCmdDot9;
import com.dorvinix.imgconvert.cmd.TJmCmdThermal;
import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.core.bluetooth.CommandEncoder;
import com.zalvobex.printsdk.util.PrintUtils;
import com.zalvobex.printsdk.util.TableEscRenderer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PrintSender extends Thread {
    private Socket socket;
    private Handler handler;

    /**
     * Set by cancel. Once it is true, enqueue ignores new jobs and run exits after its current
     * pass. WifiPrinter reads it to decide whether a new sender is needed.
     */
    public boolean stopped;

    /**
     * PrinterHandler switches on these same what codes.
     */
    public final static int SUCCESS = 0;
    public final static int FAIL = -1;
    public final static int CONNECT_FAIL = 1;
    public final static int CLOSE = 2;
    public final static int MESSAGE = 3;
    public final static int SEND_SUCCESS = 7;

    private ConcurrentLinkedQueue<PrintParameters> queue = new ConcurrentLinkedQueue<>();

    private String host;
    /**
     * Static, so every sender uses this port whatever the host.
     */
    private static int port = 10001;

    public PrintSender(String host, Handler handler) {
        this.host = host;
        this.handler = handler;
        queue.clear();
        stopped = false;
    }

    /**
     * The interrupt cuts short the sleep in run, so a queued job is picked up without waiting out
     * the ten seconds.
     */
    public synchronized void enqueue(PrintParameters data) {
        if (stopped) {
            return;
        }
        queue.offer(data);
        interrupt();
    }

    /**
     * Also called by sendBytes after a failed write. Clearing the queue first drops waiting jobs
     * without any FAIL message. closeSocket posts CLOSE, and the interrupt wakes run so the loop
     * sees stopped.
     */
    public void cancel() {
        PrintUtils.logError("stop Tcp Send");
        stopped = true;

        queue.clear();
        closeSocket();
        interrupt();
    }

    /**
     * An interrupt from enqueue or cancel ends the sleep early and is swallowed. The loop then
     * re-checks stopped before the next drain.
     */
    public void run() {
        while (!stopped) {
            processQueue();
            try {
                Thread.sleep(10000);
            } catch (Exception ignored) {
            }
        }
        stopped = true;
    }

    /**
     * Returns null on any IOException, which callers treat as a failed connection; the connect
     * timeout is 5000 ms. SO_LINGER on with zero timeout makes close reset the connection at once
     * instead of draining unsent data. The object-less SEND_SUCCESS is what prompts the handler to
     * start a reader.
     */
    private Socket connect() {
        try {
            Socket socket = new Socket();
            socket.setReuseAddress(true);
            socket.setSoLinger(true, 0);
            PrintUtils.logDebug("start connect: " + host + "  port:" + port);
            socket.connect(new InetSocketAddress(host, port), 5000);
            handler.sendEmptyMessage(SEND_SUCCESS);
            return socket;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Posts CLOSE even when no socket is open, so the handler resets its task count on every
     * cancel. The field is cleared only if close succeeds.
     */
    private void closeSocket() {
        handler.sendEmptyMessage(CLOSE);
        if (socket != null) {
            PrintUtils.logDebug("close socket: " + host + "  :port" + port);
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void processQueue() {
        PrintParameters param;
        while ((param = queue.poll()) != null) {
            // A null payload is rejected with FAIL for every ptype, including the connect-only
            // one.
            if (param.data == null) {
                PrintUtils.logError("WIFI: data为空");
                DeviceInfo error = new DeviceInfo();
                error.setTaskid(param.taskid);
                error.setMdl("data为空");
                Message.obtain(handler, FAIL, error).sendToTarget();
                continue;
            }

            DeviceInfo info = new DeviceInfo();
            info.setTaskid(param.taskid);

            // ptype 100 only opens or reuses the connection and reports SUCCESS or CONNECT_FAIL;
            // nothing is sent.
            if (param.ptype == 100) {
                if (socket == null || socket.isClosed()) {
                    socket = connect();
                }
                if (socket != null) {
                    info.setMdl("连接成功");
                    Message.obtain(handler, SUCCESS, info).sendToTarget();
                } else {
                    info.setMdl("连接失败:" + host);
                    Message.obtain(handler, CONNECT_FAIL, info).sendToTarget();
                }
            } else if (param.ptype == 0) {
                if (param.data instanceof byte[]) {
                    byte[] data = PrintUtils.packEscFrame((byte[]) param.data);
                    // sendBytes posts its own FAIL on failure, so only success is reported here.
                    if (sendBytes(data, info)) {
                        info.setMdl("发送成功");
                        Message.obtain(handler, SEND_SUCCESS, info).sendToTarget();
                    }
                } else {
                    info.setMdl("数据类型错误");
                    Message.obtain(handler, FAIL, info).sendToTarget();
                }
            } else if (param.ptype == 1) {
                if (param.data instanceof String) {
                    byte[] data = PrintUtils.packJsonFrame(PrintUtils.buildPrintJson(param));
                    if (sendBytes(data, info)) {
                        info.setMdl("发送成功");
                        Message.obtain(handler, SEND_SUCCESS, info).sendToTarget();
                    }
                } else {
                    info.setMdl("数据类型错误");
                    Message.obtain(handler, FAIL, info).sendToTarget();
                }
            } else if (param.ptype == 2) {
                // ptype 2 has no payload type check, unlike the other sending types.
                String json = PrintUtils.buildParsedPrintJson(param);
                PrintUtils.logDebug("send json= " + json);
                byte[] data = PrintUtils.packParsedJsonFrame(json);
                if (sendBytes(data, info)) {
                    info.setMdl("发送成功");
                    Message.obtain(handler, SEND_SUCCESS, info).sendToTarget();
                }
            } else if (param.ptype == 3) {
                // Each byte array from the renderer is wrapped as height command + bytes + feed
                // command. The wrapped arrays are concatenated into one ESC frame and sent
                // together; two arrays give height, A, feed, height, B, feed.
                if (param.data instanceof TableManage) {
                    List<byte[]> bytesList = TableEscRenderer.toEscBytes((TableManage) param.data, param.paper_width, param.paper_height);
                    byte[] data = new byte[0];
                    for (byte[] bytes : bytesList) {
                        PrintUtils.logDebug("bytes: " + bytes.length);
                        bytes = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(param.paper_height), bytes);
                        bytes = PrintUtils.concatBytes(bytes, CommandEncoder.feedCommand());

                        data = PrintUtils.concatBytes(data, bytes);
                    }
                    data = PrintUtils.packEscFrame(data);

                    if (sendBytes(data, info)) {
                        info.setMdl("发送成功");
                        Message.obtain(handler, SEND_SUCCESS, info).sendToTarget();
                    }
                } else {
                    info.setMdl("数据类型错误");
                    Message.obtain(handler, FAIL, info).sendToTarget();
                }
            } else if (param.ptype == 4) {
                if (param.data instanceof Bitmap) {
                    byte[] tmp;
                    Bitmap mBit = (Bitmap) param.data;

                    // Any printType other than the two dot-matrix values uses the thermal
                    // converter.
                    if (param.printType == PrintParameters.PT_DOT9) {
                        tmp = new TJmCmdDot9().convertImage(mBit);
                    } else if (param.printType == PrintParameters.PT_DOT24) {
                        tmp = new TJmCmdDot24().convertImage(mBit);
                    } else {
                        tmp = new TJmCmdThermal().convertImage(mBit);
                    }
                    // Height and feed commands are added only for a positive paper height;
                    // otherwise the image bytes are framed as they are.
                    if (param.paper_height > 0) {
                        tmp = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(param.paper_height), tmp);
                        tmp = PrintUtils.concatBytes(tmp, CommandEncoder.feedCommand());
                    }
                    tmp = PrintUtils.packEscFrame(tmp);

                    if (sendBytes(tmp, info)) {
                        info.setMdl("发送成功");
                        Message.obtain(handler, SEND_SUCCESS, info).sendToTarget();
                    }
                } else {
                    info.setMdl("数据类型错误");
                    Message.obtain(handler, FAIL, info).sendToTarget();
                }
            } else {
                info.setMdl("不支持的打印类型");
                Message.obtain(handler, FAIL, info).sendToTarget();
            }
        }
    }

    /**
     * Returns true only if every piece was written, and posts FAIL itself on failure. A failed
     * connect returns without cancelling. A failed or skipped write also calls cancel, which stops
     * the sender and drops queued jobs.
     */
    private boolean sendBytes(byte[] data, DeviceInfo info) {
        boolean ret = false;
        try {
            if (socket == null || socket.isClosed()) {
                socket = connect();
            }
            if (socket == null) {
                info.setMdl("连接失败:" + host);
                Message.obtain(handler, FAIL, info).sendToTarget();
                return false;
            }

            if (socket.isConnected()) {
                OutputStream os = socket.getOutputStream();
                // Pieces are requested at 100 KiB (102400 bytes), with a one-second pause after
                // each, so three pieces spend at least three seconds asleep. An interrupt during a
                // pause is swallowed and writing goes on.
                List<byte[]> datas = PrintUtils.splitBytes(data, 100 * 1024);
                for (byte[] d : datas) {
                    os.write(d);
                    os.flush();

                    PrintUtils.logDebug("send len= " + d.length);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                ret = true;
            } else {
                PrintUtils.logDebug("socket disconnected, not write");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!ret) {
            PrintUtils.logError("数据发送异常");
            info.setMdl("数据发送异常");
            Message.obtain(handler, FAIL, info).sendToTarget();
            cancel();
        }

        return ret;
    }

}
