package com.zalvobex.printsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.bean.table.TextStyle;
import com.zalvobex.printsdk.core.connect.ResponseReader;
import com.zalvobex.printsdk.core.net.UdpDiscoveryThread;
import com.zalvobex.printsdk.core.net.WifiReadThread;
import com.zalvobex.printsdk.core.wifi.SocketPrintThread;
import com.zalvobex.printsdk.html.HtmlPrinter;
import com.zalvobex.printsdk.util.PrintUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiPrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private WifiPrinterStandIn printer;

    @Before
    public void startPrinter() throws Exception {
        printer = new WifiPrinterStandIn("WP-0001", "CLP-180");
        UdpDiscoveryThread.setTarget("127.0.0.1", printer.udpPort());
    }

    @After
    public void stopPrinter() throws Exception {
        DorvinixPrint.release();
        printer.close();
    }

    /**
     * Only the address and transport are set; every other DeviceInfo field keeps its default.
     */
    static DeviceInfo device(String address, TransType type) {
        DeviceInfo device = new DeviceInfo();
        device.setAddress(address);
        device.setTransType(type);
        return device;
    }

    /**
     * Paper is fixed at 58 by 40 for every job; ptype selects how data is handled, and 100 means
     * connect only.
     */
    static PrintParameters job(String taskid, int ptype, Object data) {
        PrintParameters par = new PrintParameters();
        par.taskid = taskid;
        par.ptype = ptype;
        par.data = data;
        par.paper_width = 58;
        par.paper_height = 40;
        return par;
    }

    /**
     * One title cell marked with setEnter and one content row of two cells, used as the ptype 3
     * payload.
     */
    static TableManage table() {
        TableManage table = new TableManage();
        table.setTitle(Collections.singletonList(new TextStyle("Bill").setEnter(true)));
        table.setContent(Collections.singletonList(Arrays.asList(new TextStyle("Tea"), new TextStyle("3"))));
        return table;
    }

    /**
     * A 16 by 16 all-black ARGB bitmap, used as the ptype 4 payload.
     */
    static Bitmap blackSquare() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void discoveryFindsThePrinterAndEndsAtItsTimeout() {
        DorvinixPrint.searchDevices(context, 3000, TransType.TRANS_WIFI, recorder);
        Recorder.await(() -> !recorder.found.isEmpty(), 10000);
        DeviceInfo found = recorder.found.get(0);
        assertEquals("WP-0001", found.getDid());
        assertEquals("CLP-180", found.getMdl());
        assertEquals(TransType.TRANS_WIFI, found.getTransType());
        assertNull(recorder.stopped);
        // After 3000 ms of looper time, which is the search timeout, the search reports its end
        // with the one device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, recorder.stopped.size());
    }

    @Test
    public void eachPrintTypeReachesThePrinterAndItsResultTheCallback() throws Exception {
        DeviceInfo device = device("127.0.0.1", TransType.TRANS_WIFI);
        // The connect job comes first, so the print results start at result(2).
        DorvinixPrint.sendToData(context, device, job("c", 100, "connect"), recorder);
        assertEquals("100|null|连接成功", recorder.result(1));
        assertEquals(device.getAddress(), DorvinixPrint.getConnectedDevice().getAddress());

        // Each data entry's index is its ptype: 0 raw bytes, 1 text, 2 JSON text, 3 table, 4
        // bitmap; the result for ptype p is result(p + 2).
        Object[] data = {new byte[]{0x1B, 0x40}, "hello", "{\"k\":1}", table(), blackSquare()};
        for (int ptype = 0; ptype < data.length; ptype++) {
            DorvinixPrint.sendToData(context, device, job("t" + ptype, ptype, data[ptype]), recorder);
            assertTrue(recorder.result(ptype + 2).startsWith("0|"));
        }
        // Five frames arrive for five print jobs, so the connect job sends no frame.
        assertEquals(5, printer.frames.size());
        // Byte 1 of each frame is 2 for bytes, table and bitmap, 1 for text and 0 for JSON text,
        // in the order sent.
        int[] frameTypes = {2, 1, 0, 2, 2};
        for (int i = 0; i < frameTypes.length; i++) {
            assertEquals(frameTypes[i], printer.frames.get(i)[1]);
        }
        // Index 2 is the third result, the one for job t1.
        assertEquals("0|t1|打印成功", recorder.results.get(2));
        // Plain text travels as the string value of "data" in the frame's JSON payload.
        assertEquals("hello", new JSONObject(WifiPrinterStandIn.payload(printer.frames.get(1))).getString("data"));
        // JSON text is sent as a nested object under "data", so its key k reads back as the number
        // 1.
        assertEquals(1, new JSONObject(WifiPrinterStandIn.payload(printer.frames.get(2))).getJSONObject("data").getInt("k"));
        // Byte 6 of a raw-bytes frame is 0x1B, the first byte of the job's data.
        assertEquals(0x1B, printer.frames.get(0)[6]);
        // text that isn't a JSON object or array goes as it is
        DorvinixPrint.sendToData(context, device, job("t5", 2, "Tea 007"), recorder);
        assertTrue(recorder.result(7).startsWith("0|"));
        // The sixth frame, from this job, carries the text unchanged as a string.
        assertEquals("Tea 007", new JSONObject(WifiPrinterStandIn.payload(printer.frames.get(5))).getString("data"));
        // the job is done: the printer is let go
        assertNull(DorvinixPrint.getConnectedDevice());
    }

    @Test
    public void failuresReachTheCallback() {
        // A ptype 0 job whose data is a String, not bytes, fails at once with state -1 and a null
        // task id.
        DorvinixPrint.sendToData(context, device("127.0.0.1", TransType.TRANS_WIFI), job("w", 0, "not bytes"), recorder);
        assertEquals("-1|null|数据类型错误", recorder.result(1));

        // An empty byte array reports state 1 with an empty task id.
        DorvinixPrint.sendToData(context, device("127.0.0.1", TransType.TRANS_WIFI), job("e", 0, new byte[0]), recorder);
        assertEquals("1||打印失败", recorder.result(2));

        DorvinixPrint.sendToData(context, device("127.0.0.2", TransType.TRANS_WIFI), job("n", 0, new byte[]{1}), recorder);
        assertEquals("1|null|连接设备失败", recorder.result(3));

        // A null device is rejected with state -1 and the job's own task id, d.
        DorvinixPrint.sendToData(context, null, job("d", 0, new byte[]{1}), recorder);
        assertEquals("-1|d|设备地址不正确", recorder.result(4));
    }

    @Test
    public void theOtherTwoWifiPrintersPrint() throws Exception {
        com.zalvobex.printsdk.core.connect.WifiPrinter jobPort =
                com.zalvobex.printsdk.core.connect.WifiPrinter.getInstance(context);
        jobPort.setAddress("127.0.0.1");
        jobPort.setCallback(recorder);
        // This printer takes its address both from setAddress and from print's second argument.
        jobPort.print(job("j", 1, "text job"), "127.0.0.1");
        assertEquals("0|j|打印成功", recorder.result(1));
        assertEquals("text job", new JSONObject(WifiPrinterStandIn.payload(printer.frames.get(0))).optString("data"));
        jobPort.setAddress("127.0.0.2");
        jobPort.print(job("k", 1, "moved"), "127.0.0.1");
        assertEquals("0|k|打印成功", recorder.result(2));
        jobPort.close();

        com.zalvobex.printsdk.core.wifi.WifiPrinter rawPort =
                com.zalvobex.printsdk.core.wifi.WifiPrinter.getInstance(context);
        rawPort.setAddress("127.0.0.1");
        rawPort.setCallback(recorder);
        PrintParameters html = job("h", 1, "<p>Hello</p>");
        html.printModel = "CLP-180";
        rawPort.print(html, "127.0.0.1");
        assertEquals("0|h|发送成功", recorder.result(3));
        Recorder.await(() -> !printer.rawJobs.isEmpty(), 5000);
        // The expected bytes come from rendering the same HTML with argument 0 and the job's
        // printModel, and are compared byte for byte with what arrived.
        byte[] expected = HtmlPrinter.render("<p>Hello</p>", 0, "CLP-180");
        assertNotNull(expected);
        assertTrue(Arrays.equals(expected, printer.rawJobs.get(0)));
        rawPort.close();
    }

    @Test
    public void theRawPortThreadTakesJobsAfterAnIdlePass() {
        SocketPrintThread thread = new SocketPrintThread("127.0.0.1", new Handler(Looper.getMainLooper()));
        thread.start();
        // its first pass finds no job
        Recorder.await(() -> thread.getState() == Thread.State.TIMED_WAITING || !thread.isAlive(), 5000);
        thread.enqueue(job("r", 0, new byte[]{0x1B, 0x40}));
        Recorder.await(() -> !printer.rawJobs.isEmpty(), 5000);
        assertArrayEquals(new byte[]{0x1B, 0x40}, printer.rawJobs.get(0));
        thread.shutdown();
    }

    @Test
    public void readersJoinAnAnswerSplitOverTwoReadsAndReportTheHangUp() throws Exception {
        // Two framed JSON answers with tp 9002, carrying task ids a and bb.
        byte[] first = PrintUtils.packJsonFrame("{\"tp\":9002,\"taskid\":\"a\"}");
        byte[] second = PrintUtils.packJsonFrame("{\"tp\":9002,\"taskid\":\"bb\"}");
        // The loop runs once per reader: ResponseReader should end with "-1|null" and
        // WifiReadThread with "2", the reports each gives when the stream ends.
        for (String end : new String[]{"-1|null", "2"}) {
            List<String> got = new CopyOnWriteArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each message is recorded as its what code, plus "|" and the task id when obj
                    // is a DeviceInfo.
                    got.add(msg.what + (msg.obj instanceof DeviceInfo ? "|" + ((DeviceInfo) msg.obj).getTaskid() : ""));
                }
            };
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // A backlog-1 server on a free loopback port gives a connected socket pair: sdkSide
            // for the reader, printerSide to write answers.
            try (ServerSocket server = new ServerSocket(0, 1, loopback);
                 Socket sdkSide = new Socket(loopback, server.getLocalPort());
                 Socket printerSide = server.accept()) {
                (end.equals("2") ? new WifiReadThread(sdkSide, handler) : new ResponseReader(sdkSide, handler)).start();
                OutputStream out = printerSide.getOutputStream();
                // The whole first frame and only the first 10 bytes of the second are written at
                // once.
                out.write(PrintUtils.concatBytes(first, Arrays.copyOf(second, 10)));
                out.flush();
                // Waiting for the first answer before sending the rest makes the reader join the
                // second frame across two reads.
                Recorder.await(() -> !got.isEmpty(), 5000);
                out.write(Arrays.copyOfRange(second, 10, second.length));
                // Shutting down output ends the reader's stream, which triggers its end-of-stream
                // report.
                printerSide.shutdownOutput();
                Recorder.await(() -> got.size() >= 3, 5000);
                // Both answers arrive with what 3, in order, followed by the reader's end report.
                assertEquals(Arrays.asList("3|a", "3|bb", end), got);
            }
        }
    }
}
