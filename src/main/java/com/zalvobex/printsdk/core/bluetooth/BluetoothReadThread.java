/*
 * Reads bytes from a Bluetooth socket on its own thread, cuts them into packets of a one-byte
 * type, a one-byte length and that many payload bytes, and posts each packet to the handler as
 * READ_DATA. run keeps calling readData until stopped is set or an exception occurs. readData
 * hands each chunk it reads to processBytes, which appends it to bytes kept from earlier reads in
 * the shared buffer and lets splitPackets peel off whole packets. When the loop ends,
 * DIS_CONNECTED is posted unless cancel cleared notifyOnDisconnect first.
 */
package com.zalvobex.printsdk.core.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BluetoothReadThread extends Thread {
    private BluetoothSocket socket;
    private Handler handler;
    public boolean stopped;
    public boolean notifyOnDisconnect = true;

    /**
     * Holds the bytes of an unfinished packet between reads; the capacity is only an initial size
     * and the stream grows past it.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(102400);

    public BluetoothReadThread(BluetoothSocket socket, Handler handler) {
        this.handler = handler;
        this.socket = socket;
        this.stopped = false;
    }

    /**
     * Clearing notifyOnDisconnect keeps a deliberate stop from being reported as a lost
     * connection; stopped is only checked between readData calls.
     */
    public void cancel() {
        stopped = true;
        notifyOnDisconnect = false;
        this.interrupt();
    }

    @Override
    public void run() {
        // Any exception, including the EOFException readData throws at end of stream, ends the
        // loop.
        while (!stopped) {
            try {
                readData();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        stopped = true;
        if (notifyOnDisconnect) {
            Message.obtain(handler, States.DIS_CONNECTED).sendToTarget();
        }
    }

    //循环读取数据
    private void readData() throws IOException {
        InputStream inputStream = socket.getInputStream();
        byte[] bytes = new byte[500];
        int len = 0;
        // Returns after the first chunk that leaves no bytes pending, and run then calls readData
        // again; at end of stream len stays -1 for the check below.
        while ((len = inputStream.read(bytes)) != -1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            baos.write(bytes, 0, len);
            byte[] readData = baos.toByteArray();
            if (processBytes(readData)) {
                break;
            }
        }
        if (len == -1) {
            throw new EOFException("连接已关闭");
        }
    }

    //解析字节数组
    private boolean processBytes(byte[] bytes) {
        boolean parsed = false;
        synchronized (buffer) {
            buffer.write(bytes, 0, bytes.length);   // 接在上次剩下的字节之后
            byte[] remainBytes = splitPackets(buffer.toByteArray());
            buffer.reset();
            if (remainBytes != null) {
                buffer.write(remainBytes, 0, remainBytes.length);
            }
            // True only when splitPackets consumed every byte and returned null.
            parsed = remainBytes == null;
        }
        return parsed;
    }

    //拆解数据包
    private byte[] splitPackets(byte[] buffer) {
        // Parses from the front, recursing on whatever follows a complete packet. Example: [2, 3,
        // 10, 11, 12, 4, 5] has length 7 and len 3 < 5, so a packet of type 2 with [10, 11, 12] is
        // posted and the 7-3-2 = 2 bytes [4, 5] are parsed again; there len is 5, more than the 0
        // bytes after the header, so [4, 5] is returned and kept.
        PrintPacket printPacket = new PrintPacket();
        if (buffer.length >= 2) {
            int type = buffer[0];
            // Masking reads the length byte as 0 to 255, so a payload is at most 255 bytes.
            int len = buffer[1] & 0xFF;
            PrintUtils.logDebug("len = " + len);
            if (len > 0) {
                byte[] packet = new byte[len];
                if (len == buffer.length - 2) {
                    System.arraycopy(buffer, 2, packet, 0, len);
                    printPacket.type = (byte) type;
                    printPacket.data = packet;
                    Message.obtain(handler, States.READ_DATA, printPacket).sendToTarget();
                    return null;
                } else if (len < buffer.length - 2) {
                    System.arraycopy(buffer, 2, packet, 0, len);
                    printPacket.type = (byte) type;
                    printPacket.data = packet;
                    Message.obtain(handler, States.READ_DATA, printPacket).sendToTarget();
                    byte[] remain = new byte[buffer.length - len - 2];
                    System.arraycopy(buffer, len + 2, remain, 0, remain.length);
                    return splitPackets(remain);
                } else {
                    // The payload has not fully arrived: keep the whole buffer, header included,
                    // until more bytes are appended.
                    return buffer;
                }
            }
        }
        // Fewer than two bytes, or a zero length byte, leaves the buffer as it is.
        return buffer;
    }
}
