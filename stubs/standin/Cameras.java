package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import p2ptran.sdk.p2ptransdk;

/**
 * Stand-in for the cameras and doorbells behind the device SDK stand-in (p2ptran.sdk.p2ptransdk):
 * simulated devices in this process. Each keeps its password, settings, Wi-Fi, time zone, SD card
 * recordings and firmware; answers logins, LAN scans and commands 2000-2094 with command+1
 * (little-endian payloads, fixed-width NUL-padded strings); sends live video (a generated I420
 * picture that changes), G.711 audio and playback frames. Tests and the start command configure
 * them here.
 */
public final class Cameras {
    /** Function flag bits of the login capability block (index of ByteUtils.getFunctionBytes). */
    public static final int F_PASSWORD = 1, F_WIFI = 1 << 1, F_LED = 1 << 2, F_RESOLUTION = 1 << 3,
            F_FORMAT_SD = 1 << 4, F_PIR = 1 << 5, F_MOTION = 1 << 6, F_BATTERY = 1 << 7, F_TIME = 1 << 8,
            F_TIMEZONE = 1 << 9, F_UPGRADE = 1 << 10, F_FISHEYE = 1 << 11, F_GESTURE = 1 << 12,
            F_FLIP = 1 << 13, F_SOUND = 1 << 14;
    public static final int CAMERA_FLAGS = F_PASSWORD | F_WIFI | F_LED | F_RESOLUTION | F_FORMAT_SD | F_MOTION
            | F_TIME | F_TIMEZONE | F_UPGRADE | F_GESTURE | F_FLIP | F_SOUND;
    public static final int DOORBELL_FLAGS = F_PASSWORD | F_WIFI | F_FORMAT_SD | F_PIR | F_BATTERY | F_TIME
            | F_TIMEZONE | F_UPGRADE;
    /** A fixed day with recordings on every default camera (yyyymmdd). */
    public static final int FIXED_DAY = 20240601;
    public static final int WIDTH = 320, HEIGHT = 240;

    /** One simulated device. Fields may be read and set by tests. */
    public static final class Camera {
        public final String id;
        public final String type;
        public volatile String password;
        public volatile int flags;
        public volatile boolean fisheye;
        public volatile boolean online = true;
        public volatile boolean lan = true;
        public volatile boolean apMode;
        public volatile boolean asleep;
        public volatile boolean rebooting;
        public volatile byte audioType = 0;
        public volatile byte duplex = 0;
        public volatile int talkBuffer = 40;
        public volatile int resolution = 1, fps = 15, bitrate = 512;
        public volatile int recordMode = 2, motion = 2, pir = 2, ledColor = 1, soundLevel = 0;
        public volatile byte mirror, flip;
        public volatile int tzMinutes = 0;
        public volatile String tzName = "UTC";
        public volatile String wifiSsid = "HomeWiFi", wifiPassword = "";
        public volatile long clockOffsetMs;
        public volatile String firmware = "V1.0.0";
        public volatile int upgradeAvailable = 1;
        public volatile boolean sdCard = true;
        public volatile int totalMB = 15000, battery = 85;
        public volatile int talkBytes, panCommands;
        /** Recordings: {day yyyymmdd, begin ms of day, end ms of day, size}. */
        public final List<int[]> recordings = new CopyOnWriteArrayList<>();
        final List<Client> clients = new CopyOnWriteArrayList<>();

        Camera(String id, String password, String type, int flags, boolean fisheye, boolean online) {
            this.id = id;
            this.password = password;
            this.type = type;
            this.flags = flags;
            this.fisheye = fisheye;
            this.online = online;
            this.asleep = "1".equals(type);
        }

        public boolean isDoorbell() {
            return "1".equals(type);
        }

        /** Number of app clients logged in to this device. */
        public int loggedIn() {
            return clients.size();
        }

        int freeMB() {
            return totalMB - 100 * recordings.size();
        }
    }

    static final class Client {
        final int handle, reader;
        volatile String cameraId, password;
        volatile boolean wantLogin, loggedIn, connecting;
        volatile Camera camera;

        Client(int handle, int reader) {
            this.handle = handle;
            this.reader = reader;
        }
    }

    static final class Search {
        final int reader;
        final String cameraId;

        Search(int reader, String cameraId) {
            this.reader = reader;
            this.cameraId = cameraId;
        }
    }

    static final class Session {
        final int client, type, reader;
        ScheduledFuture<?> task;
        long tick;
        volatile boolean playing, paused;
        volatile int day, pos;

        Session(int client, int type, int reader) {
            this.client = client;
            this.type = type;
            this.reader = reader;
        }
    }

    private static final Map<String, Camera> CAMERAS = new ConcurrentHashMap<>();
    private static final Map<Integer, Object> HANDLES = new ConcurrentHashMap<>();
    private static volatile int searchReader;
    private static final ScheduledExecutorService CONTROL = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "camera-control"));
    private static final ScheduledExecutorService MEDIA = Executors.newScheduledThreadPool(2, r -> daemon(r, "camera-media"));

    static {
        NativeAudio.load();
        reset();
    }

    private Cameras() {
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- configuration (tests, start command, other stand-ins) ----

    /**
     * Drops every app connection and session (a clean network for the next test: call it before
     * the app adds cameras), removes every camera and adds the default ones again (DEVICE.md).
     */
    public static synchronized void reset() {
        for (Object o : HANDLES.values()) {
            if (o instanceof Client) {
                ((Client) o).wantLogin = false;
                drop((Client) o, true);
            } else if (o instanceof Session && ((Session) o).task != null) {
                ((Session) o).task.cancel(false);
            }
        }
        HANDLES.clear();
        for (String id : new ArrayList<>(CAMERAS.keySet())) {
            remove(id);
        }
        add("AUVI000000000001", "123456", "0", CAMERA_FLAGS, false, true);
        add("AUVI000000000002", "123456", "1", DOORBELL_FLAGS, false, true).duplex = 1;
        add("AUVI000000000003", "123456", "0", CAMERA_FLAGS | F_FISHEYE, true, true);
        setApMode(add("AUVI000000000004", "123456", "0", CAMERA_FLAGS, false, true).id, true);
    }

    /** Adds (or replaces) a device with recordings on today, yesterday and FIXED_DAY. */
    public static Camera add(String id, String password, String type, int flags, boolean fisheye, boolean online) {
        remove(id);
        Camera cam = new Camera(id, password, type, flags, fisheye, online);
        int today = today(0);
        for (int day : new int[] {today, today(-1), FIXED_DAY}) {
            addRecording(cam, day, 8 * 3600, 600);
            addRecording(cam, day, 12 * 3600 + 1800, 900);
            addRecording(cam, day, 18 * 3600, 300);
        }
        CAMERAS.put(id, cam);
        changed(cam);
        return cam;
    }

    public static void remove(String id) {
        Camera cam = CAMERAS.remove(id);
        if (cam != null) {
            cam.online = false;
            changed(cam);
        }
    }

    public static Camera get(String id) {
        return CAMERAS.get(id);
    }

    public static List<Camera> all() {
        return new ArrayList<>(CAMERAS.values());
    }

    /** A recording of durationSec seconds from beginSec (seconds of the day) on day yyyymmdd. */
    public static void addRecording(Camera cam, int day, int beginSec, int durationSec) {
        cam.recordings.add(new int[] {day, beginSec * 1000, (beginSec + durationSec) * 1000, durationSec * 64});
    }

    public static void setOnline(String id, boolean online) {
        Camera cam = CAMERAS.get(id);
        if (cam != null) {
            cam.online = online;
            changed(cam);
        }
    }

    /** Whether the device answers the LAN scan and is reached directly (else through the relay). */
    public static void setOnThisNetwork(String id, boolean lan) {
        Camera cam = CAMERAS.get(id);
        if (cam != null) {
            cam.lan = lan;
        }
    }

    /**
     * AP mode: the device was reset (password "admin", no Wi-Fi), is awake and on the phone's
     * network. Command 2004 (Wi-Fi) makes it leave AP mode: it restarts and comes back online.
     */
    public static void setApMode(String id, boolean ap) {
        Camera cam = CAMERAS.get(id);
        if (cam != null) {
            cam.apMode = ap;
            if (ap) {
                cam.password = "admin";
                cam.wifiSsid = "";
                cam.online = true;
                cam.lan = true;
                cam.asleep = false;
            }
            changed(cam);
        }
    }

    /** A doorbell goes to sleep: its connections drop until P2PWakeup or a button press. */
    public static void sleep(String id) {
        Camera cam = CAMERAS.get(id);
        if (cam != null && cam.isDoorbell()) {
            cam.asleep = true;
            changed(cam);
        }
    }

    /** Someone presses the doorbell button: it wakes up and raises its visitor alarm (push stand-in). */
    public static void pressButton(String id) {
        Camera cam = CAMERAS.get(id);
        if (cam != null) {
            cam.asleep = false;
            changed(cam);
            if ("1".equals(cam.type)) {
                PushServer.raiseAlarm(id, 1); // the doorbell's visitor alarm (helper "push")
            }
        }
    }

    /**
     * A device's alarm at timeMillis: it records a minute's clip from then and gives its picture
     * of then, its video frame as a JPEG (null if there is no such device).
     */
    public static byte[] alarm(String id, long timeMillis) {
        Camera cam = CAMERAS.get(id);
        if (cam == null) {
            return null;
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(timeMillis);
        addRecording(cam, day(at),
                at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND), 60);
        byte[] f = videoFrame(cam, 0, 0, timeMillis / 100);
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        int u = 28 + WIDTH * HEIGHT, v = u + WIDTH * HEIGHT / 4;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int c = y / 2 * WIDTH / 2 + x / 2;
                double luma = f[28 + y * WIDTH + x] & 0xff, cb = (f[u + c] & 0xff) - 128, cr = (f[v + c] & 0xff) - 128;
                img.setRGB(x, y, new Color(clamp(luma + 1.402 * cr), clamp(luma - 0.344 * cb - 0.714 * cr),
                        clamp(luma + 1.772 * cb)).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }

    // ---- called by the SDK stand-in ----

    public static void setSearchReader(int hReader) {
        searchReader = hReader;
    }

    /** LAN scan: one message 3 (char id[64], char ip[32]) per online device on this network. */
    public static void scan() {
        for (Camera cam : CAMERAS.values()) {
            if (cam.online && cam.lan && searchReader != 0) {
                ByteBuffer b = buf(96);
                putString(b, cam.id, 64);
                putString(b, "127.0.0.1", 32);
                int reader = searchReader;
                CONTROL.schedule(() -> p2ptransdk.deliver(reader, 3, 0, b.array()), 20, TimeUnit.MILLISECONDS);
            }
        }
    }

    public static void createClient(int handle, int reader) {
        HANDLES.put(handle, new Client(handle, reader));
    }

    public static void createSearch(int handle, int reader, String cameraId) {
        HANDLES.put(handle, new Search(reader, cameraId));
    }

    public static int login(int hClient, String cameraId, String user, String password) {
        Client c = client(hClient);
        if (c == null) {
            return -1;
        }
        c.cameraId = cameraId;
        c.password = "admin".equals(user) ? password : null;
        c.wantLogin = true;
        later(() -> connect(c));
        return 0;
    }

    public static int reconnect(int hClient) {
        Client c = client(hClient);
        if (c == null || c.cameraId == null) {
            return -1;
        }
        drop(c, false);
        c.wantLogin = true;
        later(() -> connect(c));
        return 0;
    }

    public static void logout(int hClient) {
        Client c = client(hClient);
        if (c != null) {
            leave(c);
        }
    }

    /** Message 1 asked the app to search: the device answers with its address (message 2). */
    public static int search(int hSearch) {
        Object o = HANDLES.get(hSearch);
        if (!(o instanceof Search)) {
            return -1;
        }
        Search s = (Search) o;
        Camera cam = CAMERAS.get(s.cameraId);
        if (available(cam) && cam.lan) {
            ByteBuffer b = buf(64);
            putString(b, "127.0.0.1:" + (9001 + Math.abs(cam.id.hashCode() % 1000)), 64);
            later(() -> p2ptransdk.deliver(s.reader, 2, 0, b.array()));
        }
        return 0;
    }

    public static int setAddr(int hClient, String addr) {
        Client c = client(hClient);
        if (c == null) {
            return -1;
        }
        later(() -> finishLogin(c, 2));
        return 0;
    }

    public static int wakeup(String cameraId) {
        Camera cam = CAMERAS.get(cameraId);
        if (cam == null || !cam.online) {
            return -1;
        }
        if (cam.asleep) {
            cam.asleep = false;
            changed(cam);
        }
        return 0;
    }

    public static void closeHandle(int h) {
        Object o = HANDLES.remove(h);
        if (o instanceof Client) {
            leave((Client) o);
        } else if (o instanceof Session && ((Session) o).task != null) {
            ((Session) o).task.cancel(false);
        }
    }

    public static int command(int hClient, int cmd, int requestId, byte[] data) {
        Client c = client(hClient);
        Camera cam = c == null ? null : c.camera;
        if (cam == null || !c.loggedIn) {
            return -1;
        }
        later(() -> answer(c, cam, cmd, requestId, data));
        return 0;
    }

    /**
     * Media session: 1 live video, (channel << 16) + 4 live audio, 2 talk (uplink), 3 playback
     * (frames after command 2036). Frames flow while the client is logged in.
     */
    public static int openSession(int handle, int hClient, int type, int reader) {
        if (client(hClient) == null) {
            return -1;
        }
        Session s = new Session(hClient, type, reader);
        HANDLES.put(handle, s);
        long period = type == 1 ? 100 : (type & 0xffff) == 4 || type == 3 ? 40 : 0;
        if (period > 0) {
            s.task = MEDIA.scheduleAtFixedRate(() -> produce(s), period, period, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    /** Talk audio from the app: the device takes it (counted in talkBytes). */
    public static int sessionSend(int hSession, byte[] data, int len) {
        Object o = HANDLES.get(hSession);
        if (!(o instanceof Session) || ((Session) o).type != 2) {
            return -1;
        }
        Client c = client(((Session) o).client);
        Camera cam = c == null ? null : c.camera;
        if (cam == null || !c.loggedIn) {
            return -1;
        }
        cam.talkBytes += len;
        return len;
    }

    // ---- connection ----

    private static Client client(int h) {
        Object o = HANDLES.get(h);
        return o instanceof Client ? (Client) o : null;
    }

    private static boolean available(Camera cam) {
        return cam != null && cam.online && !cam.rebooting && !(cam.isDoorbell() && cam.asleep);
    }

    private static void later(Runnable r) {
        CONTROL.schedule(r, 20, TimeUnit.MILLISECONDS);
    }

    /** Connection state 1 (punching); then direct (LAN: messages 1, 2) or relayed (3, 4). */
    private static void connect(Client c) {
        if (!c.wantLogin || c.loggedIn || c.connecting || !HANDLES.containsKey(c.handle)) {
            return;
        }
        Camera cam = CAMERAS.get(c.cameraId);
        p2ptransdk.deliver(c.reader, 4, 0, intBytes(1));
        if (!available(cam)) {
            return;
        }
        c.connecting = true;
        if (cam.lan) {
            p2ptransdk.deliver(c.reader, 1, 0, null);
        } else {
            p2ptransdk.deliver(c.reader, 4, 0, intBytes(3));
            later(() -> finishLogin(c, 4));
        }
    }

    /** Login reply (message 5): err 2 for a wrong password, else the capability block. */
    private static void finishLogin(Client c, int state) {
        Camera cam = CAMERAS.get(c.cameraId);
        if (!c.wantLogin || c.loggedIn || !c.connecting) {
            return;
        }
        c.connecting = false;
        if (!available(cam)) {
            return;
        }
        if (c.password == null || !c.password.equals(cam.password)) {
            c.wantLogin = false;
            p2ptransdk.deliver(c.reader, 5, 0, intBytes(2));
            return;
        }
        p2ptransdk.deliver(c.reader, 4, 0, intBytes(state));
        ByteBuffer b = buf(28);
        b.putInt(0).putShort((short) 1).putShort((short) 0).putShort((short) 100).putShort((short) cam.talkBuffer);
        b.put((byte) cam.flags).put((byte) (cam.flags >> 8)).put(cam.audioType).put(cam.duplex);
        c.loggedIn = true;
        c.camera = cam;
        cam.clients.add(c);
        p2ptransdk.deliver(c.reader, 5, 0, b.array());
        sendUserCount(cam);
    }

    /** Message 6 to every client: short online, short max. */
    private static void sendUserCount(Camera cam) {
        for (Client o : cam.clients) {
            p2ptransdk.deliver(o.reader, 6, 0, buf(4).putShort((short) cam.clients.size()).putShort((short) 4).array());
        }
    }

    private static void drop(Client c, boolean tell) {
        Camera cam = c.camera;
        boolean was = c.loggedIn;
        c.loggedIn = false;
        c.connecting = false;
        c.camera = null;
        if (cam == null || !was) {
            return;
        }
        cam.clients.remove(c);
        if (tell) {
            p2ptransdk.deliver(c.reader, 4, 0, intBytes(1));
        }
        sendUserCount(cam);
    }

    /** A doorbell falls asleep when the last app client has left. */
    private static void leave(Client c) {
        Camera cam = c.camera;
        c.wantLogin = false;
        drop(c, false);
        if (cam != null && cam.isDoorbell() && !cam.apMode && cam.clients.isEmpty()) {
            cam.asleep = true;
        }
    }

    /** After a state change: drop connections of an unavailable device, connect waiting clients. */
    private static void changed(Camera cam) {
        later(() -> {
            boolean up = CAMERAS.get(cam.id) == cam && available(cam);
            for (Object o : HANDLES.values()) {
                if (o instanceof Client && cam.id.equals(((Client) o).cameraId)) {
                    Client c = (Client) o;
                    if (!up) {
                        c.connecting = false;
                        drop(c, true);
                    } else if (up && c.wantLogin && !c.loggedIn) {
                        connect(c);
                    }
                }
            }
        });
    }

    // ---- commands ----

    private static void reply(Client c, int cmd, int requestId, byte[] payload) {
        p2ptransdk.deliver(c.reader, cmd + 1, requestId, payload);
    }

    private static void answer(Client c, Camera cam, int cmd, int requestId, byte[] data) {
        if (!c.loggedIn) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(java.util.Arrays.copyOf(data, Math.max(data.length, 300))).order(ByteOrder.LITTLE_ENDIAN);
        int result = 0;
        switch (cmd) {
            case 2000: {
                ByteBuffer b = buf(204);
                putString(b, cam.isDoorbell() ? "DOORBELL" : cam.fisheye ? "IPC-FISHEYE" : "IPC", 64);
                putString(b, cam.firmware, 64);
                putString(b, "Stand-in device", 64);
                b.putInt(cam.sdCard ? cam.totalMB : 0).putInt(cam.sdCard ? cam.freeMB() : 0).putInt(cam.battery);
                reply(c, cmd, requestId, b.array());
                return;
            }
            case 2002:
                sendRecordings(c, cam, requestId, in.getInt(28), in.getInt(32), in.getInt(36), in.getInt(40));
                return;
            case 2004:
                cam.wifiSsid = string(data, 0, 32);
                cam.wifiPassword = string(data, 32, 32);
                if (cam.apMode) {
                    CONTROL.schedule(() -> restart(cam), 1000, TimeUnit.MILLISECONDS);
                }
                break;
            case 2006:
                reply(c, cmd, requestId, buf(8).putShort((short) 0).putShort((short) cam.resolution)
                        .putShort((short) cam.fps).putShort((short) cam.bitrate).array());
                return;
            case 2008:
                cam.resolution = in.getShort(2);
                break;
            case 2014:
                if (string(data, 0, 32).equals(cam.password)) {
                    cam.password = string(data, 32, 32);
                } else {
                    result = 1;
                }
                break;
            case 2016: {
                ByteBuffer b = buf(260).putInt(cam.tzMinutes);
                putString(b, cam.tzName, 256);
                reply(c, cmd, requestId, b.array());
                return;
            }
            case 2018:
                cam.tzMinutes = in.getInt(0);
                cam.tzName = string(data, 4, 256);
                break;
            case 2020: {
                int[] t = new int[7];
                p2ptransdk.HL2Time(in.getInt(0), in.getInt(4), t);
                Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
                cal.clear();
                cal.set(t[0], t[1] - 1, t[2], t[3], t[4], t[5]);
                cam.clockOffsetMs = cal.getTimeInMillis() - System.currentTimeMillis();
                break;
            }
            case 2022:
                if (cam.sdCard) {
                    cam.recordings.clear();
                } else {
                    result = 1;
                }
                break;
            case 2024:
                reply(c, cmd, requestId, smallReply(cam.recordMode));
                return;
            case 2026:
                cam.recordMode = in.get(2);
                break;
            case 2028:
                reply(c, cmd, requestId, smallReply(cam.motion));
                return;
            case 2030:
                cam.motion = in.get(2);
                break;
            case 2032:
                reply(c, cmd, requestId, smallReply(cam.pir));
                return;
            case 2034:
                cam.pir = in.get(2);
                break;
            case 2036:
                play(c, cam, in.getInt(16), in.getInt(20));
                break;
            case 2038:
                for (Session s : sessions(c, 3)) {
                    s.paused = !s.paused;
                }
                break;
            case 2040:
                for (Session s : sessions(c, 3)) {
                    s.playing = false;
                }
                break;
            case 2042: {
                ByteBuffer b = buf(32);
                putString(b, cam.wifiSsid, 32);
                reply(c, cmd, requestId, b.array());
                return;
            }
            case 2048:
                cam.panCommands++;
                break;
            case 2056:
                cam.mirror = in.get(2);
                cam.flip = in.get(3);
                break;
            case 2060:
                result = cam.upgradeAvailable;
                break;
            case 2062:
                upgrade(c, cam, requestId);
                break;
            case 2066:
                cam.ledColor = in.get(2);
                break;
            case 2068:
                reply(c, cmd, requestId, smallReply(cam.ledColor));
                return;
            case 2072:
                reply(c, cmd, requestId, buf(10).putShort((short) 0).putShort((short) (cam.fisheye ? 1 : 0))
                        .putShort((short) (WIDTH / 2)).putShort((short) (HEIGHT / 2)).putShort((short) (HEIGHT / 2)).array());
                return;
            case 2074:
                reply(c, cmd, requestId, buf(4).putShort((short) 0).put(cam.mirror).put(cam.flip).array());
                return;
            case 2076:
                cam.mirror = in.get(2);
                cam.flip = in.get(3);
                break;
            case 2080:
                cam.soundLevel = in.get(2);
                break;
            case 2082:
                reply(c, cmd, requestId, smallReply(cam.soundLevel));
                return;
            default:
                break;
        }
        reply(c, cmd, requestId, intBytes(result));
    }

    private static byte[] smallReply(int value) {
        return buf(4).putShort((short) 0).put((byte) value).put((byte) 0).array();
    }

    /** Reply 2003 in pages of 10: short begin index, short count, char id[24], count x 36 bytes. */
    private static void sendRecordings(Client c, Camera cam, int requestId, int beginHi, int beginLo, int endHi, int endLo) {
        long begin = (long) beginHi * 100000000L + beginLo;
        long end = (long) endHi * 100000000L + endLo;
        List<int[]> found = new ArrayList<>();
        for (int[] r : cam.recordings) {
            long t = (long) r[0] * 100000000L + r[1];
            if (cam.sdCard && t >= begin && t <= end) {
                found.add(r);
            }
        }
        found.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        int index = 0;
        do {
            int n = Math.min(10, found.size() - index);
            ByteBuffer b = buf(28 + 36 * n);
            b.putShort((short) (cam.sdCard ? index : -1)).putShort((short) n);
            putString(b, cam.id, 24);
            for (int i = index; i < index + n; i++) {
                int[] r = found.get(i);
                b.putInt(cam.recordings.indexOf(r) + 1).putInt(r[0]).putInt(r[1]).putInt(0);
                b.putInt(r[0]).putInt(r[1]).putInt(r[0]).putInt(r[2]).putInt(r[3]);
            }
            reply(c, 2002, requestId, b.array());
            index += n;
        } while (index < found.size());
    }

    private static void restart(Camera cam) {
        cam.apMode = false;
        cam.rebooting = true;
        changed(cam);
        CONTROL.schedule(() -> {
            cam.rebooting = false;
            changed(cam);
        }, 2000, TimeUnit.MILLISECONDS);
    }

    /** Firmware upgrade: 2065 progress 0..100 every 200 ms, then the new version. */
    private static void upgrade(Client c, Camera cam, int requestId) {
        for (int p = 0; p <= 10; p++) {
            int percent = p * 10;
            CONTROL.schedule(() -> {
                if (percent == 100) {
                    cam.firmware = "V1.0." + (Integer.parseInt(cam.firmware.substring(cam.firmware.lastIndexOf('.') + 1)) + 1);
                    cam.upgradeAvailable = 0;
                }
                if (c.loggedIn) {
                    p2ptransdk.deliver(c.reader, 2065, requestId, intBytes(percent));
                }
            }, 200L * (p + 1), TimeUnit.MILLISECONDS);
        }
    }

    private static List<Session> sessions(Client c, int type) {
        List<Session> list = new ArrayList<>();
        for (Object o : HANDLES.values()) {
            if (o instanceof Session && ((Session) o).client == c.handle && ((Session) o).type == type) {
                list.add((Session) o);
            }
        }
        return list;
    }

    /** Playback from the recording that holds (or follows) the time asked on that day. */
    private static void play(Client c, Camera cam, int day, int ms) {
        int[] r = recordingFrom(cam, day, ms);
        for (Session s : sessions(c, 3)) {
            s.day = day;
            s.pos = r == null ? ms : Math.max(ms, r[1]);
            s.paused = false;
            s.playing = r != null;
        }
    }

    private static int[] recordingFrom(Camera cam, int day, int ms) {
        int[] best = null;
        for (int[] r : cam.recordings) {
            if (r[0] == day && r[2] > ms && (best == null || r[1] < best[1])) {
                best = r;
            }
        }
        return best;
    }

    // ---- media ----

    private static void produce(Session s) {
        Client c = client(s.client);
        if (c == null) {
            s.task.cancel(false);
            return;
        }
        Camera cam = c.camera;
        if (cam == null || !c.loggedIn || !available(cam)) {
            return;
        }
        long n = s.tick++;
        if (s.type == 3) {
            if (!s.playing || s.paused) {
                return;
            }
            int[] r = recordingFrom(cam, s.day, s.pos);
            if (r == null) {
                s.playing = false;
                return;
            }
            s.pos = Math.max(s.pos, r[1]);
            if (n % 2 == 0) {
                p2ptransdk.deliver(s.reader, 0, 0, videoFrame(cam, s.day, s.pos, s.pos / 80));
            }
            p2ptransdk.deliver(s.reader, 0, 0, audioFrame(s.day, s.pos, n));
            s.pos += 40;
            return;
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + cam.clockOffsetMs);
        int[] hl = new int[2];
        p2ptransdk.Time2HL(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), now.get(Calendar.MILLISECOND), hl);
        if (s.type == 1) {
            p2ptransdk.deliver(s.reader, 0, 0, videoFrame(cam, hl[1], hl[0], n));
        } else if ((s.type & 0xffff) == 4) {
            p2ptransdk.deliver(s.reader, 0, 0, audioFrame(hl[1], hl[0], n));
        }
    }

    /**
     * Video frame: short ch, short 1, int hi, int lo; short kind (1 = key frame every 10th),
     * short 0, int width, int height, int 0; I420 picture: a gradient that moves, a bright square
     * that crosses the picture, a tint of its own per device.
     */
    static byte[] videoFrame(Camera cam, int hi, int lo, long n) {
        int ySize = WIDTH * HEIGHT;
        ByteBuffer b = buf(28 + ySize * 3 / 2);
        b.putShort((short) 0).putShort((short) 1).putInt(hi).putInt(lo);
        b.putShort((short) (n % 10 == 0 ? 1 : 0)).putShort((short) 0).putInt(WIDTH).putInt(HEIGHT).putInt(0);
        byte[] f = b.array();
        int box = (int) (n * 4 % (WIDTH - 40));
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean inBox = x >= box && x < box + 40 && y >= 100 && y < 140;
                f[28 + y * WIDTH + x] = (byte) (inBox ? 235 : 40 + ((x + y + (int) n * 3) & 0x7f));
            }
        }
        int tint = cam.id.hashCode();
        java.util.Arrays.fill(f, 28 + ySize, 28 + ySize + ySize / 4, (byte) (96 + (tint & 0x3f)));
        java.util.Arrays.fill(f, 28 + ySize + ySize / 4, f.length, (byte) (96 + ((tint >> 6) & 0x3f)));
        return f;
    }

    /** Audio frame: 12-byte header (type 2), short codec 0 (mu-law), short 1, int 40; 320 bytes = 40 ms of a tone. */
    static byte[] audioFrame(int hi, int lo, long n) {
        ByteBuffer b = buf(20 + 320);
        b.putShort((short) 0).putShort((short) 2).putInt(hi).putInt(lo);
        b.putShort((short) 0).putShort((short) 1).putInt(40);
        for (int i = 0; i < 320; i++) {
            double t = (n * 320 + i) / 8000.0;
            b.put(p2ptransdk.linear2ulaw((int) (6000 * Math.sin(2 * Math.PI * 440 * t))));
        }
        return b.array();
    }

    // ---- bytes ----

    private static ByteBuffer buf(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] intBytes(int v) {
        return buf(4).putInt(v).array();
    }

    private static void putString(ByteBuffer b, String s, int width) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(t.length, width);
        b.put(t, 0, n);
        b.put(new byte[width - n]);
    }

    private static String string(byte[] data, int off, int width) {
        int end = off;
        while (end < Math.min(data.length, off + width) && data[end] != 0) {
            end++;
        }
        return off >= end ? "" : new String(data, off, end - off, StandardCharsets.UTF_8);
    }

    /** Today (offset in days) as yyyymmdd in this machine's time zone. */
    public static int today(int offsetDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offsetDays);
        return day(cal);
    }

    /** The day of cal as yyyymmdd. */
    private static int day(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }
}
