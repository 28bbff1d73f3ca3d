/*
 * Reads length-prefixed JSON replies from the printer socket on its own thread and posts each one
 * as a MESSAGE carrying a DeviceInfo. readData returns after a frame that exactly fills its
 * buffer, and run calls it again until cancelled. End of stream or any read exception ends the
 * thread, which then posts FAIL unless cancel came first.
 */
package com.zalvobex.printsdk.core.connect;

import android.os.Handler;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.util.PrintUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseReader extends Thread {
    private Socket socket;
    /**
     * Cleared by cancel, so a deliberate stop is not reported as a lost connection.
     */
    private boolean reportErrors = true;
    private Handler handler;

    public boolean stopped = false;

    public ResponseReader(Socket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    /**
     * interrupt does not unblock a socket read. A read blocked in readData ends when the socket is
     * closed, and the exception is caught in run.
     */
    public void cancel() {
        stopped = true;
        reportErrors = false;
        interrupt();
    }

    public void run() {
        try {
            while (!stopped) {
                readData();
            }
        } catch (Exception e) {
            PrintUtils.logError("read error: " + e.getMessage());
        }

        if (reportErrors) {
            DeviceInfo info = new DeviceInfo();
            info.setMdl("连接异常");
            Message.obtain(handler, PrintSender.FAIL, info).sendToTarget();
        }
        stopped = true;
    }

    /**
     * Collects bytes in bos until the header's length is met. dataLen stays 0 until getFrameLength
     * returns non-zero, so a partial header is retried after the next read. With dataLen 10 and 16
     * bytes held, the frame is exact: bytes 6–15 are decoded and the method returns. With 20 bytes
     * held, the last 4 are kept for the next frame. With fewer, reading continues.
     */
    private void readData() throws IOException {
        InputStream is = socket.getInputStream();
        String resp = "";
        int dataLen = 0;
        int i = 0;

        ByteArrayOutputStream bos = new ByteArrayOutputStream(100 * 1024);
        byte[] buf = new byte[1024];
        while ((i = is.read(buf)) != -1) {
            bos.write(buf, 0, i);
            byte[] data = bos.toByteArray();

            // each frame is a 6-byte header followed by dataLen bytes of UTF-8 JSON
            if (dataLen == 0) {
                dataLen = PrintUtils.getFrameLength(data);
                PrintUtils.logDebug("dataLen= " + dataLen);
                if (dataLen != 0) {
                    if (dataLen == data.length - 6) {
                        byte[] payload = new byte[dataLen];
                        System.arraycopy(data, 6, payload, 0, dataLen);
                        resp = new String(payload, "UTF-8");
                        handleResponse(resp);
                        bos.close();
                        break;
                    } else if (dataLen < data.length - 6) {
                        byte[] payload = new byte[dataLen];
                        System.arraycopy(data, 6, payload, 0, dataLen);
                        resp = new String(payload, "UTF-8");
                        handleResponse(resp);

                        // Keeps only the bytes after this frame and resets dataLen, so the next
                        // header is parsed from them.
                        bos.reset();
                        bos.write(data, dataLen + 6, data.length - (dataLen + 6));
                        dataLen = 0;
                        continue;
                    }
                }
            } else {
                if (dataLen == data.length - 6) {
                    byte[] payload = new byte[dataLen];
                    System.arraycopy(data, 6, payload, 0, dataLen);
                    resp = new String(payload, "UTF-8");
                    handleResponse(resp);
                    bos.close();
                    break;
                } else if (dataLen < data.length - 6) {
                    byte[] payload = new byte[dataLen];
                    System.arraycopy(data, 6, payload, 0, dataLen);
                    resp = new String(payload, "UTF-8");
                    handleResponse(resp);

                    bos.reset();
                    bos.write(data, dataLen + 6, data.length - (dataLen + 6));
                    dataLen = 0;
                    continue;
                }
            }
        }
        // -1 means the peer closed the stream; the exception ends run's loop.
        if (i == -1) {
            throw new EOFException("连接已关闭");
        }
    }

    /**
     * optInt turns a missing field into 0. Text that fails to parse is logged and dropped without
     * posting any message.
     */
    private void handleResponse(String resp) {
        try {
            PrintUtils.logDebug("read= " + resp);
            DeviceInfo data = new DeviceInfo();
            JSONObject job = new JSONObject(resp);
            data.setTp(job.optInt("tp"));
            data.setDid(job.optString("did"));
            data.setTaskid(job.optString("taskid"));
            data.setProgress(job.optInt("progress"));
            data.setStatus(job.optInt("status"));

            Message.obtain(handler, PrintSender.MESSAGE, data).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
            PrintUtils.logDebug("json 解析异常:" + e.getMessage());
        }
    }
}
