package com.zalvobex.printsdk;

import static com.zalvobex.printsdk.BlePrintTest.named;
import static com.zalvobex.printsdk.WifiPrintTest.device;
import static com.zalvobex.printsdk.WifiPrintTest.job;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalvobex.printsdk.bean.DeviceInfo;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.net.UdpDiscoveryThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import standin.WifiPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DorvinixPrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * The default adapter is shadowed, so the tests switch it on and off through shadowOf instead
     * of real hardware.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private WifiPrinterStandIn printer;

    @Before
    public void startPrinters() throws Exception {
        // The adapter starts each test switched on; bluetoothStateCalls relies on this for its
        // first isBluetoothOpen check.
        shadowOf(adapter).setEnabled(true);
        printer = new WifiPrinterStandIn("WP-0001", "CLP-180");
        UdpDiscoveryThread.setTarget("127.0.0.1", printer.udpPort());
    }

    @After
    public void stopPrinters() throws Exception {
        DorvinixPrint.release();
        printer.close();
    }

    @Test
    public void aSearchWithNoTypeRunsEveryTransportUntilItsTimeout() {
        // A null type searches every transport, with a 1000 ms timeout.
        DorvinixPrint.searchDevices(context, 1000, null, recorder);
        BluetoothDevice ble = named(adapter, BlePrintTest.ADDRESS, "BLE-PRINT");
        // Every registered scan callback gets the same BLE result twice, to check that repeats are
        // folded into one entry.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(ble, null, -60, 0));
            callback.onScanResult(1, new ScanResult(ble, null, -60, 0));
        }
        // The classic printer is reported through ClassicPrintTest's helper, which gives the third
        // transport its device.
        ClassicPrintTest.found(context, named(adapter, ClassicPrintTest.ADDRESS, "SPP-PRINT"));
        // The test waits until at least three devices are found, one per transport, before
        // checking for duplicates.
        Recorder.await(() -> recorder.found.size() >= 3, 10000);

        // the BLE printer came twice and the Wi-Fi one answers every request: each is listed once
        assertEquals(3, recorder.found.size());
        Set<TransType> types = new HashSet<>();
        for (DeviceInfo device : recorder.found) {
            types.add(device.getTransType());
        }
        // Three distinct TransType values among three devices means exactly one device per
        // transport.
        assertEquals(3, types.size());
        // After 3800 ms of main-looper time the search has not reported its end, although the
        // requested timeout was 1000 ms; after 300 ms more it has, so the end lands between 3800
        // and 4100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3800));
        assertNull(recorder.stopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The list passed to stopDevices holds all three found devices.
        assertEquals(3, recorder.stopped.size());
    }

    @Test
    public void stopSearchEndsTheSearchAndReports() {
        DorvinixPrint.searchDevices(context, 5000, TransType.TRANS_WIFI, recorder);
        Recorder.await(() -> !recorder.found.isEmpty(), 10000);
        // stopDevices is called inside stopSearch(true), because the next line checks it without
        // waiting.
        DorvinixPrint.stopSearch(true);
        assertEquals(1, recorder.stopped.size());
        // A second stop with false leaves the recorded list at one device.
        DorvinixPrint.stopSearch(false);
        assertEquals(1, recorder.stopped.size());
    }

    @Test
    public void connectedDeviceCloseAndRelease() {
        assertNull(DorvinixPrint.getConnectedDevice());
        DeviceInfo wifi = device("127.0.0.1", TransType.TRANS_WIFI);
        // A job of ptype 100 only connects; it reports state 100 with a null task id.
        DorvinixPrint.sendToData(context, wifi, job("c", 100, "connect"), recorder);
        assertEquals("100|null|连接成功", recorder.result(1));
        assertNotNull(DorvinixPrint.getConnectedDevice());
        DorvinixPrint.closeConnect();
        assertNull(DorvinixPrint.getConnectedDevice());
        // With the connection closed, readData(true) returns false.
        assertFalse(DorvinixPrint.readData(true));

        // After release the SDK still prints and searches, as the job and search below show.
        DorvinixPrint.release();
        DorvinixPrint.sendToData(context, wifi, job("r", 1, "after release"), recorder);
        // This result is the second one recorded, since the connect job produced the first.
        assertEquals("0|r|打印成功", recorder.result(2));
        DorvinixPrint.searchDevices(context, 3000, TransType.TRANS_WIFI, recorder);
        Recorder.await(() -> !recorder.found.isEmpty(), 10000);
    }

    @Test
    public void bluetoothStateCalls() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(DorvinixPrint.isSupportedBLE(context));
        assertTrue(DorvinixPrint.isBluetoothOpen(context));
        shadowOf(adapter).setEnabled(false);
        assertTrue(DorvinixPrint.isSupportedBLE(context));
        assertFalse(DorvinixPrint.isBluetoothOpen(context));
        DorvinixPrint.release();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(adapter).setEnabled(false);
        assertFalse(DorvinixPrint.isSupportedBLE(context));
        assertFalse(DorvinixPrint.isBluetoothOpen(context));
    }
}
