package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a reset camera that listens for the sound-wave add (the phone plays the tones in
 * AddByVoiceActivity2; the host hands hear() what the phone's AudioTrack plays). The tone code:
 * 44.1 kHz 16-bit mono PCM, 80 ms a tone; a start tone 1200 Hz, then each byte of
 * [u8 len][ssid][u8 len][password][u8 sum of the bytes before] as two half-byte tones (high
 * first) at 1500 + n * 150 Hz, then an end tone 1350 Hz. Each 80 ms is read with the Goertzel
 * algorithm. When the end tone is heard and the sum checks, the first camera in AP mode (Cameras)
 * takes that Wi-Fi and comes onto this network, where the LAN search finds it; it stays a reset
 * camera (password admin) until the app's Wi-Fi setting (command 2004) restarts it, as in the AP
 * mode add the app goes on with. Tones it cannot read change nothing.
 */
public final class SoundWaveDevice {

    static final int RATE = 44100, SYMBOL = RATE * 80 / 1000;
    static final int START_HZ = 1200, END_HZ = 1350, BASE_HZ = 1500, STEP_HZ = 150;
    /** What was heard since the last message (or since the last 80 ms with no start tone). */
    private static final ByteArrayOutputStream HEARD = new ByteArrayOutputStream();

    private SoundWaveDevice() {
    }

    /** Sound the phone plays: 16-bit little-endian mono PCM at rate Hz. */
    public static synchronized void hear(byte[] pcm, int rate) {
        if (rate != RATE) {
            return;
        }
        HEARD.write(pcm, 0, pcm.length);
        byte[] b = HEARD.toByteArray();
        double[] x = new double[b.length / 2];
        for (int i = 0; i < x.length; i++) {
            x[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        }
        int at = 0;
        while (at + SYMBOL <= x.length && share(x, at, START_HZ) < 0.9) {
            at += SYMBOL / 16;
        }
        if (at + SYMBOL > x.length) {
            HEARD.reset();
            HEARD.write(b, 2 * at, b.length - 2 * at);
            return;
        }
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        int high = -1;
        for (int p = at + SYMBOL; ; p += SYMBOL) {
            if (p + SYMBOL > x.length) {
                return; // the rest is still to come
            }
            int hz = tone(x, p);
            if (hz == END_HZ && high < 0) {
                break;
            }
            if (hz < BASE_HZ) {
                HEARD.reset();
                System.out.println("[SoundWaveDevice] tones it cannot read");
                return;
            }
            if (high < 0) {
                high = (hz - BASE_HZ) / STEP_HZ;
            } else {
                msg.write(high << 4 | (hz - BASE_HZ) / STEP_HZ);
                high = -1;
            }
        }
        HEARD.reset();
        byte[] m = msg.toByteArray();
        int sl = m.length > 0 ? m[0] & 0xff : 0;
        int pl = m.length > sl + 1 ? m[sl + 1] & 0xff : 0;
        int sum = 0;
        for (int i = 0; i < m.length - 1; i++) {
            sum += m[i] & 0xff;
        }
        if (m.length != sl + pl + 3 || (byte) sum != m[m.length - 1]) {
            System.out.println("[SoundWaveDevice] the sum does not check");
            return;
        }
        configured(new String(m, 1, sl, StandardCharsets.UTF_8), new String(m, sl + 2, pl, StandardCharsets.UTF_8));
    }

    /** The tone of the 80 ms from sample at: its frequency, or 0 if no tone of the code fills most of it. */
    private static int tone(double[] x, int at) {
        for (int hz = START_HZ; hz <= BASE_HZ + 15 * STEP_HZ; hz += STEP_HZ) {
            if (share(x, at, hz) > 0.5) {
                return hz;
            }
        }
        return 0;
    }

    /** How much of the 80 ms from sample at is the tone hz (1: all), by the Goertzel algorithm. */
    private static double share(double[] x, int at, int hz) {
        double w = 2 * Math.cos(2 * Math.PI * hz / RATE);
        double s1 = 0, s2 = 0, energy = 0;
        for (int i = at; i < at + SYMBOL; i++) {
            double s = x[i] + w * s1 - s2;
            s2 = s1;
            s1 = s;
            energy += x[i] * x[i];
        }
        double power = s1 * s1 + s2 * s2 - w * s1 * s2;
        return energy == 0 ? 0 : power / (energy * SYMBOL / 2);
    }

    private static void configured(String ssid, String password) {
        for (Cameras.Camera cam : Cameras.all()) {
            if (cam.apMode) {
                cam.wifiSsid = ssid;
                cam.wifiPassword = password;
                Cameras.setOnThisNetwork(cam.id, true);
                System.out.println("[SoundWaveDevice] " + cam.id + " joined " + ssid);
                return;
            }
        }
        System.out.println("[SoundWaveDevice] no camera in AP mode heard " + ssid);
    }
}
