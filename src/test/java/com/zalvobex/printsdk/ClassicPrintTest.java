/*
 * Robolectric tests for classic Bluetooth. Discovery broadcasts are filtered by name, and three
 * jobs (a raw command, text and a picture) sent over the RFCOMM socket are checked byte for byte
 * against their expected encodings. The test then plays the printer on the socket's input side. It
 * sends one packet split across two writes and a 200-byte packet, closes the stream, and checks
 * that each packet and the disconnect reach the callback.
 */
package com.zalvobex.printsdk;

import static com.zalvobex.printsdk.BlePrintTest.named;
import static com.zalvobex.printsdk.WifiPrintTest.blackSquare;
import static com.zalvobex.printsdk.WifiPrintTest.device;
import static com.zalvobex.printsdk.WifiPrintTest.job;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.dorvinix.imgconvert.cmd.TJmCmdDot9;
import com.zalvobex.printsdk.bean.PrintParameters;
import com.zalvobex.printsdk.bean.TransType;
import com.zalvobex.printsdk.core.bluetooth.CommandEncoder;
import com.zalvobex.printsdk.util.PrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ClassicPrintTest {
    static final String ADDRESS = "00:11:22:33:44:66";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void enableBluetooth() {
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void release() {
        DorvinixPrint.release();
    }

    static void found(Context context, BluetoothDevice device) {
        // Simulates the system broadcast for a found device, which is what the discovery receiver
        // listens for.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void aDeviceFoundByDiscoveryIsReported() {
        DorvinixPrint.searchDevices(context, 3000, TransType.TRANS_CLASSIC, recorder);
        // "Watch" has no hyphen and is dropped, so only "SPP-PRINT" should be reported.
        found(context, named(adapter, "00:11:22:33:44:02", "Watch"));
        found(context, named(adapter, ADDRESS, "SPP-PRINT"));
        Recorder.await(() -> !recorder.found.isEmpty(), 5000);
        assertEquals(1, recorder.found.size());
        assertEquals(ADDRESS, recorder.found.get(0).getAddress());
        assertEquals("SPP-PRINT", recorder.found.get(0).getDid());
        assertEquals(TransType.TRANS_CLASSIC, recorder.found.get(0).getTransType());
    }

    @Test
    public void jobsArriveOnTheSocketAndPacketsAndClosingReachTheCallback() throws Exception {
        BluetoothDevice printer = named(adapter, ADDRESS, "SPP-PRINT");
        PrintParameters picture = job("p", 4, blackSquare());
        // The array is indexed by ptype, so entries 0, 1 and 4 line up with the command, text and
        // picture jobs; the null slots are never read.
        Object[] data = {new byte[]{0x1B, 0x40}, "打印", null, null, picture.data};
        for (int ptype : new int[]{0, 1, 4}) {
            DorvinixPrint.sendToData(context, device(ADDRESS, TransType.TRANS_CLASSIC), job("c" + ptype, ptype, data[ptype]), recorder);
        }
        for (int i = 1; i <= 3; i++) {
            // Results 1 to 3 must all be successes for the tasks c0, c1 and c4.
            assertTrue(recorder.result(i).startsWith("0|c"));
        }
        // The expected picture bytes are a paper-height command for 40, the 9-dot image bytes and
        // a feed command, all sent with the raw encoding.
        byte[] image = PrintUtils.concatBytes(CommandEncoder.paperHeightCommand(40), new TJmCmdDot9().convertImage(blackSquare()));
        byte[] expected = PrintUtils.concatBytes(CommandEncoder.encode(CommandEncoder.TYPE_RAW, new byte[]{0x1B, 0x40}),
                PrintUtils.concatBytes(CommandEncoder.encode(CommandEncoder.TYPE_TEXT, "打印"),
                        CommandEncoder.encode(CommandEncoder.TYPE_RAW, PrintUtils.concatBytes(image, CommandEncoder.feedCommand()))));
        // The bytes that were sent are read back through the output sink of a socket shadow for
        // the same device.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[sink.available()];
        assertEquals(received.length, sink.read(received));
        assertArrayEquals(expected, received);

        // the printer sends one packet in two parts and one of 200 bytes, then hangs up
        assertTrue(DorvinixPrint.readData(true));
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Thread remote = new Thread(() -> {
            try {
                // The second byte gives the payload length: 5 for SN-42 and 200 for the long
                // packet. Only "SN" arrives first and "-42" follows after a pause, so the reader
                // must join the two reads into one SN-42 result.
                feeder.write(new byte[]{1, 5, 'S', 'N'});
                feeder.flush();
                Thread.sleep(300);
                feeder.write(new byte[]{'-', '4', '2'});
                byte[] longPacket = new byte[202];
                Arrays.fill(longPacket, (byte) 'x');
                longPacket[0] = 1;
                longPacket[1] = (byte) 200;
                feeder.write(longPacket);
                // Closing the feeder ends the stream, which is expected to reach the callback as a
                // disconnect.
                feeder.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        remote.start();
        assertEquals("3|null|SN-42", recorder.result(4));
        // The 200-byte payload must be delivered whole as a single result.
        assertEquals("3|null|" + new String(new char[200]).replace('\0', 'x'), recorder.result(5));
        assertEquals("2|null|连接已断开", recorder.result(6));
        assertEquals(null, DorvinixPrint.getConnectedDevice());
    }
}
