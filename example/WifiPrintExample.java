/*
 * Runs the print SDK end to end under Robolectric against a local WifiPrinterStandIn. It points
 * UDP discovery at standIn's loopback port, searches until one device appears, and then sends a
 * connect job followed by text, table and bitmap jobs. Each send waits for a new callback message,
 * or the timeout, before the next job goes out. It then prints every frame standIn recorded and
 * releases the SDK.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zalvobex.printsdk.DorvinixPrint;
import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.PrintCallback;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.SearchCallback;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.bean.table.TableManage;
import com.zalvobex.printsdk.bean.table.TextStyle;
import com.zalvobex.printsdk.core.net.UdpDiscoveryThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.WifiPrinterStandIn;

/**
 * An app's part, run under Robolectric: it finds the Wi-Fi printer stand-in, sends it text, a table
 * and a bitmap, and shows what came back. Run it alone with: mvn -q test -Dtest=WifiPrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPrintExample {
    /**
     * The print callback appends to this list while send polls its size through waitFor.
     * CopyOnWriteArrayList keeps add and size usable from whatever thread the SDK calls back on.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<DeviceInfo> found = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (WifiPrinterStandIn standIn = new WifiPrinterStandIn("WP-0001", "CLP-180")) {
            // This is set before searchDevices runs, so discovery is aimed at the loopback address
            // and standIn's UDP port.
            UdpDiscoveryThread.setTarget("127.0.0.1", standIn.udpPort());
            DorvinixPrint.searchDevices(context, 3000, TransType.TRANS_WIFI, new SearchCallback() {
                @Override
                public void startDevices() {
                    System.out.println("search started");
                }

                @Override
                public void findDevices(DeviceInfo device) {
                    System.out.println("found " + device.getDid() + " (" + device.getMdl() + ") at " + device.getAddress());
                    found.add(device);
                }

                @Override
                public void stopDevices(List<DeviceInfo> devices) {
                    System.out.println("search stopped: " + devices.size() + " printer(s)");
                }
            });
            // The wait lasts at most 20 seconds. If no device arrives in that time, found stays
            // empty and found.get(0) below throws IndexOutOfBoundsException.
            waitFor(() -> !found.isEmpty());
            DorvinixPrint.stopSearch(true);
            DeviceInfo printer = found.get(0);

            PrintCallback callback = (state, taskid, msg) -> {
                System.out.println("printResult " + state + " task " + taskid + ": " + msg);
                results.add(msg);
            };
            // ptype 100 is the connect-only type listed in PrintParameters, so data is null. Its
            // callback message is awaited like any print job's.
            send(context, printer, job("connect", 100, null), callback);
            System.out.println("readData: " + DorvinixPrint.readData(true));

            TableManage table = new TableManage();
            table.setTitle(Collections.singletonList(new TextStyle("Receipt").setEnter(true)));
            table.setContent(Collections.singletonList(Arrays.asList(new TextStyle("Tea"), new TextStyle("3.00"))));
            Bitmap logo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            logo.eraseColor(Color.BLACK);
            // ptypes 1, 3 and 4 are the text, table and image types in PrintParameters, so data is
            // a String, a TableManage and a Bitmap respectively.
            send(context, printer, job("text", 1, "Hello, printer"), callback);
            send(context, printer, job("table", 3, table), callback);
            send(context, printer, job("bitmap", 4, logo), callback);

            // frame[1] is taken as the frame type, and the length less six as the payload size, so
            // a 20-byte frame prints 14 bytes. Type 2, the value of CommandEncoder.TYPE_RAW, is
            // shown by size only.
            for (byte[] frame : standIn.frames) {
                System.out.println("the printer received a frame of type " + frame[1] + ", " + (frame.length - 6) + " bytes"
                        + (frame[1] == 2 ? "" : ": " + WifiPrinterStandIn.payload(frame)));
            }
            DorvinixPrint.release();
        }
    }

    /**
     * Every job uses the same 58 x 40 mm paper.
     */
    private static PrintParameters job(String taskid, int ptype, Object data) {
        PrintParameters par = new PrintParameters();
        par.taskid = taskid;
        par.ptype = ptype;
        par.data = data;
        par.paper_width = 58;
        par.paper_height = 40;
        return par;
    }

    private void send(Context context, DeviceInfo printer, PrintParameters par, PrintCallback callback) {
        // The count is taken before sending, so any callback message after this point ends the
        // wait, whichever job it belongs to.
        int before = results.size();
        DorvinixPrint.sendToData(context, printer, par, callback);
        waitFor(() -> results.size() > before);
    }

    /** Runs the main looper, where the SDK's callbacks arrive, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // When the deadline passes, the method returns without an error, so a timed-out send
        // simply moves on.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs the tasks already queued on the main looper. The 20 ms sleep then gives
            // background SDK threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
