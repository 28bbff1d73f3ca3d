/*
 * Robolectric tests that drive BLE printing end to end through the SDK's static entry points, with
 * the test standing in for both scan results and the printer's GATT server. The first test feeds
 * scan callbacks and checks that only printer-like names are reported, in the order they arrive.
 * The second test connects and supplies a service with write and notify characteristics. It then
 * checks the encoded bytes written for each job, each job's result line, a notification read back
 * and the disconnect report. Recorder collects the results, and the device and job builders come
 * from WifiPrintTest.
 */
package com.zalvobex.printsdk;

import static com.zalvobex.printsdk.WifiPrintTest.device;
import static com.zalvobex.printsdk.WifiPrintTest.job;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.bluetooth.CommandEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BlePrintTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void enableBluetooth() {
        // Runs before each test so the SDK sees Bluetooth switched on.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void release() {
        DorvinixPrint.release();
    }

    /**
     * Sets the remote device's name through its shadow, because the name decides whether a device
     * is reported as a printer.
     */
    static BluetoothDevice named(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void aScanResultNamedLikeAPrinterIsFound() {
        DorvinixPrint.searchDevices(context, 3000, TransType.TRANS_BLE, recorder);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Only the two devices named like printers are expected back; the phone and watch
            // entries must be skipped, including the one inside a batch.
            callback.onScanResult(1, new ScanResult(named(adapter, "00:11:22:33:44:01", "Phone"), null, -60, 0));
            callback.onScanResult(1, new ScanResult(named(adapter, ADDRESS, "BLE-PRINT"), null, -60, 0));
            // a batch goes on past a device that isn't a printer
            callback.onBatchScanResults(Arrays.asList(new ScanResult(named(adapter, "00:11:22:33:44:03", "Watch"), null, -60, 0),
                    new ScanResult(named(adapter, "00:11:22:33:44:04", "BLE-PRINT2"), null, -60, 0)));
        }
        // Results arrive through a handler, so the test waits up to five seconds before counting
        // them.
        Recorder.await(() -> recorder.found.size() >= 2, 5000);
        assertEquals(2, recorder.found.size());
        assertEquals("00:11:22:33:44:04", recorder.found.get(1).getAddress());
        assertEquals(ADDRESS, recorder.found.get(0).getAddress());
        assertEquals("BLE-PRINT", recorder.found.get(0).getDid());
        assertEquals(TransType.TRANS_BLE, recorder.found.get(0).getTransType());
    }

    @Test
    public void jobsReachTheCharacteristicAndResultsTheCallback() {
        BluetoothDevice printer = named(adapter, ADDRESS, "BLE-PRINT");
        // The job is sent before the link exists, so it waits in the queue until the services
        // below are discovered.
        DorvinixPrint.sendToData(context, device(ADDRESS, TransType.TRANS_BLE), job("b", 0, new byte[]{1, 2, 3}), recorder);

        // the test plays the printer: one service with a write and a notify characteristic
        BluetoothGatt gatt = shadowOf(printer).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Connecting triggers service discovery, which finds the write characteristic and flushes
        // the waiting job to it.
        shadowOf(gatt).notifyConnection(ADDRESS);

        // Each result is recorded as the status, the task id and the message joined by bars; a
        // status of 0 marks success.
        assertEquals("0|b|打印成功", recorder.result(1));
        assertArrayEquals(CommandEncoder.encode(CommandEncoder.TYPE_RAW, new byte[]{1, 2, 3}),
                shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("BLE-PRINT", DorvinixPrint.getConnectedDevice().getDid());

        // A type-0 job whose data is not a byte array fails with -1. Type 2 with hex text succeeds
        // and is written in its hex encoding.
        DorvinixPrint.sendToData(context, device(ADDRESS, TransType.TRANS_BLE), job("x", 0, "not bytes"), recorder);
        assertEquals("-1|x|打印失败", recorder.result(2));
        DorvinixPrint.sendToData(context, device(ADDRESS, TransType.TRANS_BLE), job("h", 2, "1b 40"), recorder);
        assertEquals("0|h|打印成功", recorder.result(3));
        assertArrayEquals(CommandEncoder.encode(CommandEncoder.TYPE_HEX, new byte[]{0x1b, 0x40}),
                shadowOf(gatt).getLatestWrittenBytes());

        // readData(true) queues the notify-on task. The test then raises a characteristic change
        // directly on the GATT callback.
        assertTrue(DorvinixPrint.readData(true));
        notify.setValue("SN-42".getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // Data read back arrives with status 3 and no task id.
        assertEquals("3|null|SN-42", recorder.result(4));

        // Once the disconnect is reported, looking up the connected device returns null.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertEquals("2|null|连接已断开", recorder.result(5));
        assertEquals(null, DorvinixPrint.getConnectedDevice());
    }
}
