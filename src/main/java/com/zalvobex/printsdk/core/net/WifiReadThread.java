/*
 * Reads framed status replies from a TCP socket on its own thread and posts each as a DeviceInfo
 * with READ_DATA. A frame is a 6-byte header followed by dataLen bytes of UTF-8 JSON, with dataLen
 * obtained from the buffered bytes by PrintUtils.getFrameLength. parseStatus maps the JSON fields
 * tp, did, taskid, progress and status onto DeviceInfo. run calls readData until cancel or an
 * exception, including end of stream, and then posts DIS_CONNECTED unless cancel came first.
 */
package com.zalvobex.printsdk.core.net;

import android.os.Handler;
import android.os.Message;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.core.States;
import com.zalvobex.printsdk.util.PrintUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiReadThread extends Thread {

    private Socket socket;
    private Handler handler;

    public boolean stopped=false;
    private boolean notifyOnDisconnect = true;

    public WifiReadThread(Socket socket,Handler handler){
        this.socket = socket;
        this.handler = handler;
    }

    public void cancel(){
        this.stopped = true;
        notifyOnDisconnect=false;
        this.interrupt();
    }

    @Override
    public void run(){
        while(!stopped){
            try {
                readData();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        if(notifyOnDisconnect){
            handler.sendEmptyMessage(States.DIS_CONNECTED);
        }
        stopped = true;
    }

    private void readData() throws IOException {
        InputStream inputStream = this.socket.getInputStream();
        // Collects chunks within one readData call until a frame can be cut from the front.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(102400);
        int len =0;
        byte[] temp = new byte[1024];
        // Zero means no frame length is known yet.
        int dataLen = 0;
        while ((len = inputStream.read(temp))!=-1){
            baos.write(temp,0,len);
            byte[] readData = baos.toByteArray();
            int readLen = readData.length;
            if(dataLen==0) {
                // While no length is known, each new chunk makes this look again at the whole
                // buffer.
                dataLen = PrintUtils.getFrameLength(readData);
                PrintUtils.logDebug("dataLen= " + dataLen);
                // A result of 0 means nothing can be cut yet, so keep reading.
                if(dataLen==0){
                    continue;
                }
                // Exactly one frame is buffered: e.g. dataLen 20 with 26 bytes parses bytes 6 to
                // 25 and returns.
                if(dataLen == (readLen-6)){
                    byte[] data = new byte[dataLen];
                    System.arraycopy(readData,6,data,0,data.length);
                    String recv = new String(data,"UTF-8");
                    this.parseStatus(recv);
                    baos.close();
                    break;
                }
                // More than a frame is buffered: e.g. dataLen 20 with 40 bytes parses bytes 6 to
                // 25, keeps the 14 bytes from offset 26 as the start of the next frame, and resets
                // dataLen; those kept bytes are examined only after the next read returns.
                if(dataLen < (readLen-6)){
                    byte[] data = new byte[dataLen];
                    System.arraycopy(readData,6,data,0,data.length);
                    String recv = new String(data,"UTF-8");
                    this.parseStatus(recv);
                    baos.reset();
                    baos.write(readData,dataLen+6,(readData.length-(dataLen+6)));
                    dataLen = 0;
                }
            }else{
                // With the length already known, a buffer still short of 6 + dataLen bytes just
                // waits for the next chunk.
                if(dataLen == (readLen-6)){
                    byte[] data = new byte[dataLen];
                    System.arraycopy(readData,6,data,0,data.length);
                    String recv = new String(data,"UTF-8");
                    this.parseStatus(recv);
                    baos.close();
                    break;
                }
                if(dataLen < (readLen-6)){
                    byte[] data = new byte[dataLen];
                    System.arraycopy(readData,6,data,0,data.length);
                    String recv = new String(data,"UTF-8");
                    this.parseStatus(recv);
                    baos.reset();
                    baos.write(readData,dataLen+6,(readData.length-(dataLen+6)));
                    dataLen = 0;
                }
            }
        }
        if (len == -1) {
            throw new EOFException("连接已关闭");
        }
    }

    /**
     * Missing keys become 0 or the empty string through optInt and optString; text that is not
     * valid JSON is only logged and posts nothing.
     */
    private void parseStatus(String data) {
        try {
            PrintUtils.logDebug("read= "+data);
            DeviceInfo deviceInfo = new DeviceInfo();
            JSONObject json = new JSONObject(data);
            deviceInfo.setTp(json.optInt("tp"));
            deviceInfo.setDid(json.optString("did"));
            deviceInfo.setTaskid(json.optString("taskid"));
            deviceInfo.setProgress(json.optInt("progress"));
            deviceInfo.setStatus(json.optInt("status"));
            Message.obtain(this.handler, States.READ_DATA, deviceInfo).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
            PrintUtils.logDebug("json 解析异常:"+e.getMessage());
        }
    }
}
