/*
 * Stand-in for a Dorvinix Wi-Fi printer: not part of the SDK. The tests and the example run it in
 * place of the network printer, on loopback only.
 * - UDP (a free port, see udpPort()): a frame with {"tp":1001} is answered with {"tp":9001,"did","mdl","pstatus":0}.
 * - TCP 10001: reads frames (1 byte head, 1 byte type, 4 bytes length, payload) and answers each job with
 *   {"tp":9002,"taskid","status"}: status 0 when it could read the job, 1 otherwise (an empty one).
 * - TCP 19100: takes raw bytes, one entry per connection.
 * Everything it receives is kept in frames and rawJobs, so that a caller can show it.
 */
package standin;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiPrinterStandIn implements Closeable {
    public static final int JOB_PORT = 10001;
    public static final int RAW_PORT = 19100;

    /** Frames received on the job port, header included. */
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();
    /** Bytes received on the raw port, one entry per connection. */
    public final List<byte[]> rawJobs = new CopyOnWriteArrayList<>();

    private final String did;
    private final String mdl;
    private final DatagramSocket udp;
    private final ServerSocket jobServer;
    private final ServerSocket rawServer;
    private final List<Closeable> connections = new CopyOnWriteArrayList<>();

    public WifiPrinterStandIn(String did, String mdl) throws IOException {
        this.did = did;
        this.mdl = mdl;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(0, loopback);
        jobServer = listen(loopback, JOB_PORT);
        rawServer = listen(loopback, RAW_PORT);
        run(this::answerDiscovery);
        run(() -> accept(jobServer, true));
        run(() -> accept(rawServer, false));
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** The payload of a frame, as text. */
    public static String payload(byte[] frame) {
        return new String(frame, 6, frame.length - 6, StandardCharsets.UTF_8);
    }

    private static ServerSocket listen(InetAddress address, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        return server;
    }

    private static void run(Runnable task) {
        Thread thread = new Thread(task, "wifi-printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] frame(int type, String json) {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + payload.length).put((byte) 0xA5).put((byte) type)
                .putInt(payload.length).put(payload).array();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
                if (request.length > 6 && new JSONObject(payload(request)).optInt("tp") == 1001) {
                    String reply = new JSONObject().put("tp", 9001).put("did", did).put("mdl", mdl)
                            .put("pstatus", 0).toString();
                    byte[] data = frame(1, reply);
                    udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                }
            }
        } catch (Exception closed) {
            // the stand-in was closed
        }
    }

    private void accept(ServerSocket server, boolean framed) {
        try {
            while (true) {
                Socket client = server.accept();
                connections.add(client);
                run(() -> serve(client, framed));
            }
        } catch (IOException closed) {
            // the stand-in was closed
        }
    }

    private void serve(Socket client, boolean framed) {
        if (!framed) {
            takeRaw(client);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] head = new byte[6];
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head, 2, 4).getInt()];
                in.readFully(body);
                byte[] whole = ByteBuffer.allocate(6 + body.length).put(head).put(body).array();
                frames.add(whole);
                out.write(frame(1, answer(head[1], whole)));
                out.flush();
            }
        } catch (Exception ended) {
            // the SDK closed the connection
        }
    }

    /** The SDK closes with a reset, so what has come is kept however the connection ends. */
    private void takeRaw(Socket client) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            InputStream in = client.getInputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                received.write(buffer, 0, n);
            }
        } catch (IOException reset) {
            // the SDK closed the connection
        }
        rawJobs.add(received.toByteArray());
    }

    /** The 9002 answer to one job: ESC data (type 2) carries no taskid; JSON jobs carry taskid and data. */
    private static String answer(int type, byte[] whole) throws Exception {
        String taskid = "";
        boolean readable = whole.length > 6;
        if (type != 2) {
            try {
                JSONObject job = new JSONObject(payload(whole));
                taskid = job.optString("taskid");
                readable = !job.optString("data").isEmpty();
            } catch (Exception notJson) {
                readable = false;
            }
        }
        return new JSONObject().put("tp", 9002).put("taskid", taskid).put("status", readable ? 0 : 1).toString();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        jobServer.close();
        rawServer.close();
        for (Closeable connection : connections) {
            connection.close();
        }
    }
}
