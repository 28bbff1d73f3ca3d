/*
 * Broadcasts a framed {"tp":1001} JSON request over UDP and listens on port 10002, turning each
 * valid reply with tp 9001 into a DeviceInfo sent to the given Handler as SEARCH_DEVICE. The run
 * loop sends one request, reads replies until 2000 ms pass with none, then sends again, until
 * stopDiscovery sets the flag and closes the socket.
 */
package com.zalvobex.printsdk.core.net;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDP 搜索线程
 */
public class UdpDiscoveryThread extends Thread{

    private Handler handler;
    private DatagramSocket socket; // 用于搜索打印机的UDP端口
    /**
     * Written by stopDiscovery from another thread and read by the loops; closing the socket is
     * what unblocks a pending receive.
     */
    private boolean stopped = false;
    private int timeoutMillis = 2000;   // UDP接收超时时间（毫秒）
    /**
     * Static and read before each send, so setTarget changes the target for every request sent
     * afterwards by any instance, including those of WifiPrinter and WifiTransport.
     */
    private static InetSocketAddress target = new InetSocketAddress("255.255.255.255", 10002);   // 搜索请求的目标地址

    /**
     * 设置搜索请求发往的地址和端口，默认 255.255.255.255:10002
     */
    public static void setTarget(String host, int port) {
        target = new InetSocketAddress(host, port);
    }

    public UdpDiscoveryThread(Handler handler) {
        this.handler = handler;
        try {
            // Replies come back to this same port; if binding fails socket stays null, and the run
            // loop catches the resulting exception, sleeps 2000 ms and tries again until stopped.
            socket = new DatagramSocket(10002); // 绑定固定端口，接收打印机的回复
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * 循环发送UDP广播，打印机收到广播后返回其信息
     * UDP消息格式：6字节帧头 + 数据段
     */
    @Override
    public void run() {
        // The request packet and receive buffer are built once and reused in every round.
        byte[] msgData = PrintUtils.packJsonFrame("{\"tp\":1001}");
        DatagramPacket sendPacket = new DatagramPacket(msgData, msgData.length);
        byte[] inBuf = new byte[1024];
        DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);
        while (stopped == false) {
            try {
                sendPacket.setSocketAddress(target);
                // The timeout ends the inner receive loop after 2000 ms of silence so that a new
                // request is broadcast.
                socket.setSoTimeout(timeoutMillis);
                socket.send(sendPacket);
                PrintUtils.logDebug("send broadcast OK");
                try {
                    while (stopped == false) {
                        socket.receive(inPacket);
                        // Copies only the received bytes: a 26-byte datagram at offset 0 gives a
                        // 26-byte array.
                        byte[] byteData = Arrays.copyOfRange(inPacket.getData(),
                                inPacket.getOffset(), inPacket.getLength());
                        PrintUtils.logDebug("byteData:"+byteData.length+" - "+inPacket.getAddress().getHostName());
                        // The header is 6 bytes and getFrameLength reads the payload length from
                        // it; a 26-byte datagram is accepted only if it reports 20, otherwise it
                        // is skipped.
                        int len = PrintUtils.getFrameLength(byteData);
                        if(len != byteData.length - 6){
                            PrintUtils.logError("数据校验出错");
                            continue;
                        }
                        byte[] data = new byte[len];
                        System.arraycopy(byteData, 6, data, 0, len);
                        // Decodes with the platform default charset.
                        String retMsg = new String(data);
                        PrintUtils.logDebug("收到数据:" + retMsg);
                        if (!TextUtils.isEmpty(retMsg)) {
                            handleDevice(retMsg, inPacket.getAddress().getHostName());
                        }
                    }
                } catch (Exception e) {
                    PrintUtils.logDebug("receive broadcast" + e.getMessage());
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing JSON keys fall back to 0 or an empty string through optInt and optString; only tp
     * 9001 replies are passed on, with the sender's host name as the device address.
     */
    private void handleDevice(String msg, String address){
        try {
            DeviceInfo deviceInfo = new DeviceInfo();
            JSONObject obj = new JSONObject(msg);
            deviceInfo.setTp(obj.optInt("tp"));
            deviceInfo.setDid(obj.optString("did"));
            deviceInfo.setMdl(obj.optString("mdl"));
            deviceInfo.setAddress(address);
            deviceInfo.setPstatus(obj.optInt("pstatus"));
            if (deviceInfo.getTp() == 9001) {
                deviceInfo.setTransType(TransType.TRANS_WIFI);
                Message.obtain(handler, States.SEARCH_DEVICE, deviceInfo).sendToTarget();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            PrintUtils.logError("json 解析异常:"+e.getMessage());
        }

    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Interrupting wakes the sleep after a send failure and closing the socket makes a blocked
     * receive throw, so the loop sees stopped without waiting for a timeout.
     */
    public void stopDiscovery() {
        stopped = true;
        interrupt();
        if(socket != null){
            socket.close();
            socket = null;
        }
    }
}
