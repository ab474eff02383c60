package com.integrity_project.smartconfiglib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SmartConfig sender library (not served). It sends the Wi-Fi name and password
 * for an unconfigured camera to hear, as plain UDP datagrams to the gateway's port PORT every
 * 200 ms until stopTransmitting, or until TIMEOUT_MS passes (then FTC_TIMEOUT). A datagram is
 * [u8 len][ssid][u8 len][password][u8 len][device name] (UTF-8). A socket failure gives FTC_ERROR.
 * The camera's answer does not come through here: it reaches the app on UDP 5001.
 */
public class FirstTimeConfig {

    public static final int PORT = 5002;
    public static final long TIMEOUT_MS = 100000;

    private final FirstTimeConfigListener listener;
    private final String key;
    private final String ip;
    private final String ssid;
    private final String deviceName;
    private volatile boolean transmitting;
    private Thread sender;

    public FirstTimeConfig(FirstTimeConfigListener listener, String key, byte[] encryptionKey, String ip,
            String ssid, String deviceName) throws Exception {
        if (ssid == null || ip == null) {
            throw new Exception("ssid and gateway are required");
        }
        this.listener = listener;
        this.key = key == null ? "" : key;
        this.ip = ip;
        this.ssid = ssid;
        this.deviceName = deviceName == null ? "" : deviceName;
    }

    public void transmitSettings() throws Exception {
        if (transmitting) {
            return;
        }
        final InetAddress target = InetAddress.getByName(ip);
        final byte[] payload = payload();
        transmitting = true;
        sender = new Thread("smartconfig") {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + TIMEOUT_MS;
                try (DatagramSocket socket = new DatagramSocket()) {
                    while (transmitting) {
                        if (System.currentTimeMillis() > end) {
                            transmitting = false;
                            listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT, null);
                            return;
                        }
                        socket.send(new DatagramPacket(payload, payload.length, target, PORT));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    if (transmitting) {
                        transmitting = false;
                        listener.onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
                    }
                }
            }
        };
        sender.start();
    }

    public void stopTransmitting() throws Exception {
        transmitting = false;
        if (sender != null && sender != Thread.currentThread()) {
            sender.interrupt();
        }
    }

    private byte[] payload() {
        byte[][] parts = {ssid.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8),
                deviceName.getBytes(StandardCharsets.UTF_8)};
        int len = 0;
        for (byte[] p : parts) {
            len += 1 + Math.min(p.length, 255);
        }
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            int n = Math.min(p.length, 255);
            out[pos++] = (byte) n;
            System.arraycopy(p, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
