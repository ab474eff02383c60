package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a reset camera that listens for SmartConfig (the sender stand-in is
 * stubs/com/integrity_project/smartconfiglib/FirstTimeConfig): listen() waits on UDP
 * 127.0.0.1:5002 for one configuration datagram [u8 len][ssid][u8 len][password][u8 len][name];
 * the first camera in AP mode (Cameras) takes that Wi-Fi, leaves AP mode, and announces itself to
 * the sender's address on UDP 5001 as a camera does: [u16 LE total length][0x01][0x01][u8 id
 * length][id], three times 300 ms apart.
 */
public final class SmartConfigDevice {

    public static final int CONFIG_PORT = 5002;
    public static final int ANNOUNCE_PORT = 5001;

    private SmartConfigDevice() {
    }

    /** Listens in the background for up to timeoutMs; false if the port is taken. */
    public static boolean listen(final long timeoutMs) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), CONFIG_PORT));
            socket.setSoTimeout((int) Math.max(1, timeoutMs));
        } catch (Exception e) {
            System.out.println("[SmartConfigDevice] cannot listen: " + e);
            return false;
        }
        Thread t = new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                socket.receive(p);
                socket.close();
                configured(p);
            } catch (SocketTimeoutException e) {
                System.out.println("[SmartConfigDevice] no configuration heard");
            } catch (Exception e) {
                System.out.println("[SmartConfigDevice] " + e);
            } finally {
                socket.close();
            }
        }, "smartconfig-device");
        t.setDaemon(true);
        t.start();
        return true;
    }

    private static void configured(DatagramPacket p) throws Exception {
        byte[] d = p.getData();
        int pos = p.getOffset();
        String[] fields = new String[3];
        for (int i = 0; i < 3; i++) {
            int n = d[pos++] & 0xff;
            fields[i] = new String(d, pos, n, StandardCharsets.UTF_8);
            pos += n;
        }
        Cameras.Camera cam = null;
        for (Cameras.Camera c : Cameras.all()) {
            if (c.apMode) {
                cam = c;
                break;
            }
        }
        if (cam == null) {
            System.out.println("[SmartConfigDevice] no camera in AP mode heard " + fields[0]);
            return;
        }
        cam.wifiSsid = fields[0];
        cam.wifiPassword = fields[1];
        Cameras.setApMode(cam.id, false);
        System.out.println("[SmartConfigDevice] " + cam.id + " joined " + fields[0]);

        byte[] id = cam.id.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 2 + 3 + id.length;
        out.write(total & 0xff);
        out.write((total >> 8) & 0xff);
        out.write(0x01);
        out.write(0x01);
        out.write(id.length);
        out.write(id);
        byte[] msg = out.toByteArray();
        try (DatagramSocket s = new DatagramSocket()) {
            for (int i = 0; i < 3; i++) {
                s.send(new DatagramPacket(msg, msg.length, p.getAddress(), ANNOUNCE_PORT));
                Thread.sleep(300);
            }
        }
    }
}
