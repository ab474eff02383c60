package p2ptran.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Cameras;

/**
 * Stand-in for the camera vendor's native P2P device SDK, written from the app's calls.
 * It runs in process: one handle table holds readers (frame queues), frames, clients, search and
 * media sessions, frame decoders and recording files; the simulated cameras behind clients and
 * sessions live in standin.Cameras. Payloads are little-endian, as network.BufferIn/BufferOut.
 * Frame decoders take the stand-in camera's frames: video payload is raw YUV420P (I420), audio
 * payload is G.711 mu-law (codec 0) or A-law (codec 1), decoded to 16-bit PCM.
 * Device time packing (Time2HL): high = yyyymmdd, low = milliseconds of the day.
 * Encrypt/Decrypt copy the text unchanged (the cloud stand-in speaks plain JSON).
 * The fisheye renderer calls are no-ops returning success.
 */
public class p2ptransdk {
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final Map<Integer, Object> OBJECTS = new ConcurrentHashMap<>();
    /** Frames kept per reader at most; older ones are dropped like a full SDK buffer. */
    private static final int READER_LIMIT = 200;

    static final class Reader {
        final ConcurrentLinkedQueue<Integer> frames = new ConcurrentLinkedQueue<>();
    }

    static final class Frame {
        final int msg;
        final int userData;
        final byte[] data;

        Frame(int msg, int userData, byte[] data) {
            this.msg = msg;
            this.userData = userData;
            this.data = data;
        }
    }

    /** A client, search session or media session: the camera side is in standin.Cameras. */
    static final class Remote {
        final char kind;

        Remote(char kind) {
            this.kind = kind;
        }
    }

    static final class Decoder {
        final int kind;
        int yOffset;
        byte[] header;
        byte[] data;

        Decoder(int kind) {
            this.kind = kind;
        }
    }

    private static int put(Object o) {
        int h = NEXT.getAndIncrement();
        OBJECTS.put(h, o);
        return h;
    }

    private static <T> T get(int h, Class<T> type) {
        Object o = OBJECTS.get(h);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /**
     * The network side: queues a frame on a reader (used by the simulated cameras).
     * Returns false when the reader is gone.
     */
    public static boolean deliver(int hReader, int msg, int userData, byte[] data) {
        Reader r = get(hReader, Reader.class);
        if (r == null) {
            return false;
        }
        r.frames.add(put(new Frame(msg, userData, data == null ? new byte[0] : data)));
        while (r.frames.size() > READER_LIMIT) {
            Integer old = r.frames.poll();
            if (old != null) {
                OBJECTS.remove(old);
            }
        }
        return true;
    }

    // ---- library and LAN search ----

    public static int InitFrameDecoderLib() {
        return 0;
    }

    public static int DeInitFrameDecoderLib() {
        return 0;
    }

    public static int InitP2P(String cfg) {
        return 0;
    }

    public static int DeInitP2P() {
        return 0;
    }

    public static int P2PStartSearchClient(int hReader, int port) {
        Cameras.setSearchReader(hReader);
        return 0;
    }

    public static int P2PStopSearchClient() {
        Cameras.setSearchReader(0);
        return 0;
    }

    public static int P2PClientScan() {
        Cameras.scan();
        return 0;
    }

    public static int P2PSetLocalAddr(String ip, int port) {
        return 0;
    }

    // ---- readers and frames ----

    public static int P2PCreateReader() {
        return put(new Reader());
    }

    public static int P2PReaderGetFrame(int hReader) {
        Reader r = get(hReader, Reader.class);
        Integer f = r == null ? null : r.frames.poll();
        return f == null ? 0 : f;
    }

    public static int P2PReaderGetSize(int hReader) {
        Reader r = get(hReader, Reader.class);
        return r == null ? 0 : r.frames.size();
    }

    public static int P2PReaderFreeFrame(int hFrame) {
        return OBJECTS.remove(hFrame) != null ? 0 : -1;
    }

    public static int P2PFrameGetMsg(int hFrame) {
        Frame f = get(hFrame, Frame.class);
        return f == null ? 0 : f.msg;
    }

    public static int P2PFrameGetLength(int hFrame) {
        Frame f = get(hFrame, Frame.class);
        return f == null ? 0 : f.data.length;
    }

    public static int P2PFrameGetUserData(int hFrame) {
        Frame f = get(hFrame, Frame.class);
        return f == null ? 0 : f.userData;
    }

    public static int P2PFrameGetData(int hFrame, byte[] dst, int len) {
        Frame f = get(hFrame, Frame.class);
        if (f == null || dst == null) {
            return 0;
        }
        int n = Math.max(0, Math.min(len, Math.min(f.data.length, dst.length)));
        System.arraycopy(f.data, 0, dst, 0, n);
        return n;
    }

    /** Deletes any handle: reader (and its frames), client, search session, session. */
    public static int P2PDeleteObject(int h) {
        Object o = OBJECTS.remove(h);
        if (o instanceof Reader) {
            for (Integer f : ((Reader) o).frames) {
                OBJECTS.remove(f);
            }
        } else if (o instanceof Remote) {
            Cameras.closeHandle(h);
        }
        return o == null ? -1 : 0;
    }

    // ---- clients ----

    public static int P2PCreateClient(int hReader, int a, int b, int connectTimeout, int loginTimeout) {
        int h = put(new Remote('c'));
        Cameras.createClient(h, hReader);
        return h;
    }

    public static int P2PCreateSearchSession(int hReader, String cameraId) {
        int h = put(new Remote('s'));
        Cameras.createSearch(h, hReader, cameraId);
        return h;
    }

    public static int P2PClientLogin(int hClient, String server, int p, String cameraId, String user, String pwd) {
        return get(hClient, Remote.class) == null ? -1 : Cameras.login(hClient, cameraId, user, pwd);
    }

    public static int P2PClientLogout(int hClient) {
        Cameras.logout(hClient);
        return 0;
    }

    public static int P2PClientReconnect(int hClient, int connectTimeout, int loginTimeout) {
        return Cameras.reconnect(hClient);
    }

    public static int P2PClientSearch(int hSearch) {
        return Cameras.search(hSearch);
    }

    public static int P2PClientSetAddr(int hClient, String addr) {
        return Cameras.setAddr(hClient, addr);
    }

    public static int P2PClientSend(int hClient, int msg, int requestId, byte[] data, int len) {
        byte[] copy = new byte[Math.max(0, data == null ? 0 : Math.min(len, data.length))];
        if (copy.length > 0) {
            System.arraycopy(data, 0, copy, 0, copy.length);
        }
        return Cameras.command(hClient, msg, requestId, copy);
    }

    public static int P2PWakeup(String serverIp, String cameraId) {
        return Cameras.wakeup(cameraId);
    }

    // ---- media sessions ----

    public static int P2PCreateSession(int hClient, int type, int hReader, byte[] cmd, int cmdLen, int p6, int p7) {
        int h = put(new Remote('m'));
        if (Cameras.openSession(h, hClient, type, hReader) != 0) {
            OBJECTS.remove(h);
            return 0;
        }
        return h;
    }

    public static int P2PSessionSend(int hSession, byte[] data, int len) {
        return Cameras.sessionSend(hSession, data, len);
    }

    // ---- frame decoders ----

    public static int P2PCreateFrameDecoder(int codec, int p2, int bufSize) {
        return put(new Decoder(codec));
    }

    public static int P2PDeleteFrameDecoder(int h) {
        return OBJECTS.remove(h) != null ? 0 : -1;
    }

    public static int P2PSetYOffset(int h, int offset) {
        Decoder d = get(h, Decoder.class);
        if (d != null) {
            d.yOffset = offset;
        }
        return 0;
    }

    /**
     * Decodes a stand-in camera frame: 12-byte header (short ch, short type 1 video / 2 audio,
     * int, int); video adds short kind, short, int width, int height, int and raw I420;
     * audio adds short codec, short channels, int period and G.711 bytes.
     * Returns the decoded byte count (0 when the frame is not of the decoder's kind).
     */
    public static int P2PFrameDecode(int hDec, int hFrame) {
        Decoder d = get(hDec, Decoder.class);
        Frame f = get(hFrame, Frame.class);
        if (d == null || f == null || f.data.length < 12) {
            return 0;
        }
        ByteBuffer in = ByteBuffer.wrap(f.data).order(ByteOrder.LITTLE_ENDIAN);
        int type = in.getShort(2);
        ByteBuffer head;
        byte[] out;
        if (d.kind == 1 && type == 1 && f.data.length >= 28) {
            int w = in.getInt(16);
            int h = in.getInt(20);
            int len = w * h * 3 / 2;
            if (w <= 0 || h <= 0 || f.data.length < 28 + len) {
                return 0;
            }
            out = new byte[len];
            System.arraycopy(f.data, 28, out, 0, len);
            for (int i = 0; i < w * h && d.yOffset != 0; i++) {
                out[i] = (byte) Math.max(0, Math.min(255, (out[i] & 0xff) + d.yOffset));
            }
            head = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
            head.putShort((short) 0).putShort((short) 0).putInt(0).putInt(0).putInt(0);
            head.putInt(w).putInt(h).putInt(len);
        } else if (d.kind != 1 && type == 2 && f.data.length >= 20) {
            int codec = in.getShort(12);
            int n = f.data.length - 20;
            out = new byte[n * 2];
            for (int i = 0; i < n; i++) {
                int s = codec == 1 ? alaw2linear(f.data[20 + i]) : ulaw2linear(f.data[20 + i]);
                out[2 * i] = (byte) s;
                out[2 * i + 1] = (byte) (s >> 8);
            }
            head = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            head.putShort((short) 0).putShort((short) 1).putInt(8000).putInt(128000);
            head.putShort((short) 16).putShort((short) 0).putInt(out.length);
        } else {
            return 0;
        }
        synchronized (d) {
            d.header = head.array();
            d.data = out;
        }
        return out.length;
    }

    public static int P2PGetResultHeaderLength(int hDec) {
        Decoder d = get(hDec, Decoder.class);
        if (d == null) {
            return 0;
        }
        synchronized (d) {
            return d.header == null ? 0 : d.header.length;
        }
    }

    public static int P2PGetResultHeader(int hDec, byte[] dst, int len) {
        return copyResult(hDec, true, dst, len);
    }

    public static int P2PGetResultByteData(int hDec, byte[] dst, int len) {
        return copyResult(hDec, false, dst, len);
    }

    private static int copyResult(int hDec, boolean header, byte[] dst, int len) {
        Decoder d = get(hDec, Decoder.class);
        if (d == null || dst == null) {
            return 0;
        }
        synchronized (d) {
            byte[] src = header ? d.header : d.data;
            if (src == null) {
                return 0;
            }
            int n = Math.max(0, Math.min(len, Math.min(src.length, dst.length)));
            System.arraycopy(src, 0, dst, 0, n);
            return n;
        }
    }

    public static int P2PReleaseResultData(int hDec) {
        Decoder d = get(hDec, Decoder.class);
        if (d != null) {
            synchronized (d) {
                d.header = null;
                d.data = null;
            }
        }
        return 0;
    }

    // ---- HTTP body cipher: the text is copied unchanged, NUL-terminated ----

    public static int Encrypt(String plain, byte[] out) {
        return copyText(plain, out);
    }

    public static int Decrypt(String cipher, byte[] out) {
        return copyText(cipher, out);
    }

    private static int copyText(String s, byte[] out) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, out.length);
        System.arraycopy(b, 0, out, 0, n);
        if (n < out.length) {
            out[n] = 0;
        }
        return n;
    }

    // ---- device time: high = yyyymmdd, low = milliseconds of the day ----

    public static int Time2HL(int year, int month, int day, int hour, int min, int sec, int ms, int[] out) {
        out[1] = year * 10000 + month * 100 + day;
        out[0] = ((hour * 60 + min) * 60 + sec) * 1000 + ms;
        return 0;
    }

    public static int HL2Time(int high, int low, int[] out) {
        out[0] = high / 10000;
        out[1] = high / 100 % 100;
        out[2] = high % 100;
        out[3] = low / 3600000;
        out[4] = low / 60000 % 60;
        out[5] = low / 1000 % 60;
        out[6] = low % 1000;
        return 0;
    }

    // ---- recording: each frame given is appended to the file as (int length, frame bytes) ----

    public static int MP4Open(String path, int bitrate, int flags) {
        try {
            return put(new FileOutputStream(path));
        } catch (IOException e) {
            return 0;
        }
    }

    public static int MP4SetFrameRate(int h, int rate) {
        return 0;
    }

    public static int MP4AddFrame(int h, int hFrame) {
        FileOutputStream out = get(h, FileOutputStream.class);
        Frame f = get(hFrame, Frame.class);
        if (out == null || f == null) {
            return -1;
        }
        try {
            synchronized (out) {
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(f.data.length).array());
                out.write(f.data);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int MP4Flush(int h) {
        FileOutputStream out = get(h, FileOutputStream.class);
        try {
            if (out != null) {
                out.flush();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int MP4Close(int h) {
        Object out = OBJECTS.remove(h);
        try {
            if (out instanceof FileOutputStream) {
                ((FileOutputStream) out).close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int AVIOpen(String path) {
        return 0;
    }

    // ---- talk encoder: G.711, type 0 mu-law, type 1 A-law ----

    private static volatile int encodeType = 0;

    public static int AEInit(int type) {
        encodeType = type;
        return 0;
    }

    /** Encodes len bytes of 16-bit little-endian PCM into len/2 bytes. */
    public static int AEEncode(byte[] in, byte[] out, int len) {
        int n = Math.min(len / 2, out.length);
        for (int i = 0; i < n; i++) {
            int s = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
            out[i] = encodeType == 1 ? linear2alaw(s) : linear2ulaw(s);
        }
        return n;
    }

    public static byte linear2ulaw(int s) {
        int sign = s < 0 ? 0x80 : 0;
        int mag = Math.min(Math.abs(s), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (mag & mask) == 0 && exp > 0; mask >>= 1) {
            exp--;
        }
        int mant = (mag >> (exp + 3)) & 0x0f;
        return (byte) ~(sign | (exp << 4) | mant);
    }

    public static int ulaw2linear(byte b) {
        int u = ~b & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    public static byte linear2alaw(int s) {
        int sign = s >= 0 ? 0x80 : 0;
        int mag = Math.min(s < 0 ? -s - 1 : s, 32767) >> 3;
        int seg = 0;
        while (seg < 8 && mag > (0x20 << seg) - 1) {
            seg++;
        }
        int v = seg >= 8 ? 0x7f : (seg << 4) | ((seg < 2 ? mag >> 1 : mag >> seg) & 0x0f);
        return (byte) ((sign | v) ^ 0x55);
    }

    public static int alaw2linear(byte b) {
        int a = (b ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int seg = (a & 0x70) >> 4;
        t = seg == 0 ? t + 8 : seg == 1 ? t + 0x108 : (t + 0x108) << (seg - 1);
        return (a & 0x80) != 0 ? t : -t;
    }

    // ---- fisheye renderer: no-ops returning success ----

    public static int init(int a) {
        return 0;
    }

    public static int release() {
        return 0;
    }

    public static int create(int mode) {
        return NEXT.getAndIncrement();
    }

    public static int delete(int h) {
        return 0;
    }

    public static int setviewangle(int h, float deg) {
        return 0;
    }

    public static int setcamera(int h, float rx, float ry, float rz) {
        return 0;
    }

    public static int getvariables(int h, VariableInfo out) {
        out.fRxMin = 0;
        out.fRxMax = 90;
        out.fRyMin = -180;
        out.fRyMax = 180;
        out.fRzMin = -180;
        out.fRzMax = 180;
        return 0;
    }

    public static int updateimage(ImageInfo info, byte[] data) {
        return 0;
    }

    public static int setwin(int h, int l, int t, int w, int hh, float cut) {
        return 0;
    }

    public static int setview(int h, float rx, float ry, float rz, float depth) {
        return 0;
    }

    public static int drawimage(int h, int flag) {
        return 0;
    }

    public static int drawframe(int l, int t, int w, int hh) {
        return 0;
    }

    public static int setmask(int h, float rx, float ry, float rz, float depth) {
        return 0;
    }

    public static int enablemask(int h, int on) {
        return 0;
    }
}
