package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stand-in for the app's cloud server (accounts, devices, shares, public live, app version, and the
 * event host the app reaches at http://ip/ipc). Plain HTTP on 127.0.0.1:18080, state in memory.
 * Request bodies are the plain JSON the app's RequestMaker builds (the p2ptransdk stand-in leaves
 * the text as it is); every reply is one JSON object with "errcode" and "errinfo". Verification
 * codes are printed in this log (no SMS or mail goes out).
 *
 * Run alone: java -cp target/classes:fastjson.jar standin.CloudServer
 */
public class CloudServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    public static final int PUSH_PORT = 9999;
    public static final int P2P_PORT = 7000;
    public static final String GUEST_NAME = "guest@vendor.example";
    public static final String GUEST_PASS = "<guest-password>";
    /** The account of the README's example (no devices). */
    public static final String DEMO_NAME = "13800000000";
    public static final String DEMO_PASS = "123456";

    /** System property key of the running server's entry point (shared by every class loader). */
    private static final String KEY = "standin.CloudServer";

    // ---- state (guarded by the instance lock) ----
    private final Map<String, JSONObject> users = new LinkedHashMap<>();      // user_id -> user
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();    // device_id -> device
    private final List<JSONObject> shares = new ArrayList<>();                // {device_id,user_id,ref_name}
    private final Map<String, List<JSONObject>> events = new LinkedHashMap<>(); // device_id -> newest first
    private final Map<Integer, byte[]> images = new LinkedHashMap<>();
    private final Map<String, String> codes = new LinkedHashMap<>();          // user_name -> last code
    private int nextUserId = 10001;
    private int nextImage = 1;
    private String appVersion = "1";

    private CloudServer() {
        reset();
    }

    // =================================================================================== start

    /** Starts the server once per JVM (waits while another process still holds the port). */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) != null) {
                return;
            }
            final CloudServer cloud = new CloudServer();
            HttpServer server = null;
            boolean waiting = false;
            long deadline = System.currentTimeMillis() + 900_000;
            while (server == null) {
                try {
                    server = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
                } catch (BindException e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("CloudServer: port " + PORT + " stays busy", e);
                    }
                    if (!waiting) {
                        log("port " + PORT + " busy (another process), waiting for it");
                        waiting = true;
                    }
                    sleep(1000);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            server.createContext("/", cloud::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "CloudServer");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            Function<String, String> entry = cloud::control;
            System.getProperties().put(KEY, entry);
            log("listening on http://" + HOST + ":" + PORT + "/");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        Thread.currentThread().join();
    }

    // ============================================================ state for tests (any class loader)

    /** Forgets everything (users, devices, shares, events, codes); the guest and demo accounts stay. */
    public static void clear() {
        call("reset", new JSONObject());
    }

    /** Adds an account (e-mail or phone number with its country code; an existing one gets this password); returns its user_id. */
    public static String addUser(String userName, String password) {
        JSONObject jo = new JSONObject();
        jo.put("user_name", userName);
        jo.put("user_pass", password);
        return call("add_user", jo).getString("user_id");
    }

    /** Binds a device to an account (type "0" camera, "1" doorbell), taking it from any owner. */
    public static void bindDevice(String userName, String deviceId, String deviceName, String devicePass, String type) {
        JSONObject jo = new JSONObject();
        jo.put("user_name", userName);
        jo.put("device_id", deviceId);
        jo.put("device_name", deviceName);
        jo.put("device_pass", devicePass);
        jo.put("type", type);
        call("bind_device", jo);
    }

    /** Shares an owned device with another account. */
    public static void shareDevice(String deviceId, String toUserName, String refName) {
        JSONObject jo = new JSONObject();
        jo.put("device_id", deviceId);
        jo.put("user_name", toUserName);
        jo.put("ref_name", refName);
        call("share", jo);
    }

    /** Ends the share of a device with an account. */
    public static void unshareDevice(String deviceId, String userName) {
        JSONObject jo = new JSONObject();
        jo.put("device_id", deviceId);
        jo.put("user_name", userName);
        call("unshare", jo);
    }

    /** The newest app version code the version check answers. */
    public static void setAppVersion(int versionCode) {
        JSONObject jo = new JSONObject();
        jo.put("ver", String.valueOf(versionCode));
        call("set_version", jo);
    }

    /** Another phone logs in to this account: the token the app holds stops being valid (errcode 1100). */
    public static void loginElsewhere(String userName) {
        JSONObject jo = new JSONObject();
        jo.put("user_name", userName);
        call("login_elsewhere", jo);
    }

    /** Adds a device event (newest first); image may be null. createTime is yyyyMMddHHmmss. */
    public static void addEvent(String deviceId, int type, String createTime, byte[] image) {
        addEvent(deviceId, type, createTime, image, "1", "");
    }

    /** As above with recordmode ("0" = no clip to replay) and event_parameter (battery % for type 2). */
    public static void addEvent(String deviceId, int type, String createTime, byte[] image,
                                String recordmode, String parameter) {
        JSONObject jo = new JSONObject();
        jo.put("device_id", deviceId);
        jo.put("event_type", type);
        jo.put("create_time", createTime);
        jo.put("image", image);
        jo.put("recordmode", recordmode);
        jo.put("event_parameter", parameter);
        call("add_event", jo);
    }

    /** A copy of the account (user_id, user_name, user_type, user_pass, token), or null. */
    public static JSONObject user(String userName) {
        JSONObject jo = new JSONObject();
        jo.put("user_name", userName);
        return call("get_user", jo).getJSONObject("user");
    }

    /** A copy of the device (device fields + owner_id, live_broadcast, title, shares, events), or null. */
    public static JSONObject device(String deviceId) {
        JSONObject jo = new JSONObject();
        jo.put("device_id", deviceId);
        return call("get_device", jo).getJSONObject("device");
    }

    /** The last verification code the app asked to deliver to this name, or null. */
    public static String verificationCode(String userName) {
        JSONObject jo = new JSONObject();
        jo.put("user_name", userName);
        return call("get_code", jo).getString("code");
    }

    @SuppressWarnings("unchecked")
    private static JSONObject call(String op, JSONObject args) {
        ensureStarted();
        args.put("op", op);
        Function<String, String> entry = (Function<String, String>) System.getProperties().get(KEY);
        return JSON.parseObject(entry.apply(JSON.toJSONString(args)));
    }

    // ======================================================================== test control (local)

    private synchronized String control(String text) {
        JSONObject in = JSON.parseObject(text);
        JSONObject out = ok();
        String op = in.getString("op");
        if ("reset".equals(op)) {
            reset();
        } else if ("add_user".equals(op)) {
            JSONObject u = userByName(in.getString("user_name"));
            if (u == null) {
                u = newUser(in.getString("user_name"), in.getString("user_pass"));
            }
            u.put("user_pass", in.getString("user_pass"));
            out.put("user_id", u.getString("user_id"));
        } else if ("bind_device".equals(op)) {
            JSONObject u = userByName(in.getString("user_name"));
            bind(u, in.getString("device_id"), in.getString("device_name"), in.getString("device_pass"),
                    in.getString("type"));
        } else if ("share".equals(op)) {
            JSONObject s = new JSONObject();
            s.put("device_id", in.getString("device_id"));
            s.put("user_id", userByName(in.getString("user_name")).getString("user_id"));
            s.put("ref_name", in.getString("ref_name"));
            shares.add(s);
        } else if ("unshare".equals(op)) {
            shares.remove(share(in.getString("device_id"), userByName(in.getString("user_name")).getString("user_id")));
        } else if ("set_version".equals(op)) {
            appVersion = in.getString("ver");
        } else if ("login_elsewhere".equals(op)) {
            userByName(in.getString("user_name")).put("token", UUID.randomUUID().toString());
        } else if ("add_event".equals(op)) {
            JSONObject e = new JSONObject(true);
            e.put("create_time", in.getString("create_time"));
            e.put("event_type", in.getInteger("event_type"));
            byte[] image = in.getBytes("image");
            String path = "";
            if (image != null) {
                int n = nextImage++;
                images.put(n, image);
                path = "http://" + HOST + ":" + PORT + "/ipc/img/" + n + ".jpg";
            }
            e.put("file_path1", path);
            e.put("file_path2", "");
            e.put("recordmode", in.getString("recordmode"));
            e.put("event_parameter", in.getString("event_parameter"));
            eventsOf(in.getString("device_id")).add(0, e);
            log("event " + e.getInteger("event_type") + " of " + in.getString("device_id") + " at " + e.getString("create_time"));
        } else if ("get_user".equals(op)) {
            JSONObject u = userByName(in.getString("user_name"));
            out.put("user", u == null ? null : u.clone());
        } else if ("get_device".equals(op)) {
            JSONObject d = devices.get(in.getString("device_id"));
            if (d != null) {
                JSONObject copy = d.clone();
                copy.put("shares", sharesOf(d.getString("device_id")));
                copy.put("events", eventsOf(d.getString("device_id")));
                out.put("device", copy);
            }
        } else if ("get_code".equals(op)) {
            out.put("code", codes.get(in.getString("user_name")));
        }
        return JSON.toJSONString(out);
    }

    private void reset() {
        users.clear();
        devices.clear();
        shares.clear();
        events.clear();
        images.clear();
        codes.clear();
        appVersion = "1";
        newUser(GUEST_NAME, GUEST_PASS);
        newUser(DEMO_NAME, DEMO_PASS);
    }

    // ================================================================================= HTTP side

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply;
        String type = "text/plain; charset=utf-8";
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                reply = download(path);
                type = path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
                if (reply == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
            } else {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                int nul = body.indexOf('\0');
                if (nul >= 0) {
                    body = body.substring(0, nul);
                }
                JSONObject req = body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
                JSONObject out;
                synchronized (this) {
                    out = dispatch(path, req);
                }
                log(path + " " + req.getString("action") + " -> " + out.getInteger("errcode") + " " + out.getString("errinfo"));
                // Non-ASCII goes out as \\uXXXX: the app sizes its reply buffer by characters.
                reply = JSON.toJSONString(out, SerializerFeature.BrowserCompatible).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            log("bad request " + path + ": " + e);
            reply = JSON.toJSONString(error(99, "bad request")).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        OutputStream os = ex.getResponseBody();
        os.write(reply);
        os.close();
    }

    private synchronized byte[] download(String path) {
        if (path.startsWith("/ipc/img/")) {
            try {
                return images.get(Integer.parseInt(path.substring(9, path.length() - 4)));
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (path.equals("/app.apk")) {
            return ("apk " + appVersion).getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private JSONObject dispatch(String path, JSONObject req) {
        switch (path) {
            case "/user/verification": return verification(req);
            case "/user/register": return register(req);
            case "/user/login": return login(req);
            case "/user/recover": return recover(req);
            case "/user/modify_password": return modifyPassword(req);
            case "/app/version": return version();
            case "/ipc": return eventHost(req);
            default: break;
        }
        JSONObject user = auth(req);
        if (user == null) {
            return error(20, "wrong user or password");
        }
        switch (path) {
            case "/device/list": return deviceList(user, req);
            case "/device/add": return addDevice(user, req);
            default: break;
        }
        JSONObject device = devices.get(req.getString("device_id"));
        if (device == null) {
            return error(30, "device not found");
        }
        String deviceId = device.getString("device_id");
        boolean owner = user.getString("user_id").equals(device.getString("owner_id"));
        JSONObject myShare = share(deviceId, user.getString("user_id"));
        if (!owner && myShare == null) {
            return error(31, "no right on this device");
        }
        JSONObject out = ok();
        switch (path) {
            case "/device/info":
                out.put("device_info", deviceJson(device, user));
                return out;
            case "/device/delete_share":
                if (myShare != null) {
                    shares.remove(myShare);
                }
                return out;
            case "/device/rename":
                device.put("device_name", req.getString("device_name"));
                return out;
            case "/device/password":
                device.put("device_pass", req.getString("device_pass"));
                return out;
            case "/share/list":
                JSONArray list = new JSONArray();
                for (JSONObject s : sharesOf(deviceId)) {
                    list.add(shareEntry(s.getString("user_id"), s.getString("ref_name")));
                }
                out.put("shared_device_list", list);
                return out;
            default:
                break;
        }
        if (!owner) {
            return error(31, "only the owner can do this");
        }
        switch (path) {
            case "/device/delete":
                devices.remove(deviceId);
                shares.removeAll(sharesOf(deviceId));
                events.remove(deviceId);
                return out;
            case "/live/add":
                device.put("live_broadcast", 1);
                device.put("title", req.getString("title"));
                return out;
            case "/live/remove":
                device.put("live_broadcast", 0);
                return out;
            case "/share/add": return addShare(user, deviceId, req);
            case "/share/remove":
                JSONObject s = share(deviceId, req.getString("shared_user_id"));
                if (s == null) {
                    return error(42, "not shared with this account");
                }
                shares.remove(s);
                return shareEntry(s.getString("user_id"), s.getString("ref_name"));
            default:
                return error(90, "unknown interface " + path);
        }
    }

    // ---- accounts ----

    private JSONObject verification(JSONObject req) {
        String name = req.getString("user_name");
        String code = req.getString("code");
        codes.put(name, code);
        String via = "send_email".equals(req.getString("action")) ? "mail" : "SMS";
        log("verification code for " + name + " (" + via + "): " + code);
        return ok();
    }

    private JSONObject register(JSONObject req) {
        String name = req.getString("user_name");
        String pass = req.getString("user_pass");
        if (isEmpty(name) || isEmpty(pass)) {
            return error(23, "user name and password are required");
        }
        if (userByName(name) != null) {
            return error(22, "account already exists");
        }
        JSONObject out = ok();
        out.put("user_id", newUser(name, pass).getString("user_id"));
        return out;
    }

    private JSONObject login(JSONObject req) {
        JSONObject u = userByName(req.getString("user_name"));
        if (u == null) {
            return error(21, "account not found");
        }
        if (!u.getString("user_pass").equals(req.getString("user_pass"))) {
            return error(20, "wrong password");
        }
        if (!GUEST_NAME.equals(u.getString("user_name"))) {
            u.put("token", UUID.randomUUID().toString());
        }
        JSONObject out = ok();
        out.put("user_id", u.getString("user_id"));
        out.put("p2pserver_ip", HOST);
        out.put("user_token", u.getString("token"));
        out.put("p2pserver_port", P2P_PORT);
        out.put("pushserver_ip", HOST);
        out.put("push_port", PUSH_PORT);
        return out;
    }

    private JSONObject recover(JSONObject req) {
        JSONObject u = userByName(req.getString("user_name"));
        if (u == null) {
            return error(21, "account not found");
        }
        u.put("user_pass", req.getString("user_pass"));
        JSONObject out = ok();
        out.put("user_id", u.getString("user_id"));
        return out;
    }

    private JSONObject modifyPassword(JSONObject req) {
        JSONObject u = auth(req);
        if (u == null) {
            return error(20, "wrong password");
        }
        u.put("user_pass", req.getString("new_pass"));
        return ok();
    }

    private JSONObject version() {
        JSONObject out = ok();
        out.put("ver", appVersion);
        out.put("url", "http://" + HOST + ":" + PORT + "/app.apk");
        return out;
    }

    // ---- devices ----

    private JSONObject deviceList(JSONObject user, JSONObject req) {
        String token = req.getString("token");
        if (!isEmpty(token) && !token.equals(user.getString("token"))) {
            return error(1100, "account logged in on another phone");
        }
        JSONArray list = new JSONArray();
        String me = user.getString("user_id");
        boolean guest = GUEST_NAME.equals(user.getString("user_name"));
        for (JSONObject d : devices.values()) {
            if (guest ? d.getIntValue("live_broadcast") == 1
                    : me.equals(d.getString("owner_id")) || share(d.getString("device_id"), me) != null) {
                JSONObject item = deviceJson(d, user);
                if (guest && !isEmpty(d.getString("title"))) {
                    item.put("device_name", d.getString("title"));
                }
                list.add(item);
            }
        }
        JSONObject out = ok();
        out.put("device_list", list);
        return out;
    }

    private JSONObject addDevice(JSONObject user, JSONObject req) {
        String deviceId = req.getString("device_id");
        if (isEmpty(deviceId)) {
            return error(30, "device not found");
        }
        JSONObject d = devices.get(deviceId);
        JSONObject owner = d == null ? null : users.get(d.getString("owner_id"));
        if ("try_add_device".equals(req.getString("action")) && owner != null
                && !owner.getString("user_id").equals(user.getString("user_id"))) {
            JSONObject out = error(32, "device already bound to another account");
            out.put("user_id", owner.getString("user_id"));
            out.put("pushserver_ip", HOST);
            out.put("push_port", PUSH_PORT);
            out.put("device_pushserver_ip", HOST);
            return out;
        }
        bind(user, deviceId, req.getString("device_name"), req.getString("device_pass"), req.getString("type"));
        return ok();
    }

    private void bind(JSONObject user, String deviceId, String name, String pass, String type) {
        JSONObject d = devices.get(deviceId);
        if (d == null) {
            d = new JSONObject(true);
            d.put("device_id", deviceId);
            d.put("live_broadcast", 0);
            d.put("title", "");
            devices.put(deviceId, d);
        }
        if (!user.getString("user_id").equals(d.getString("owner_id"))) {
            shares.removeAll(sharesOf(deviceId));
        }
        d.put("owner_id", user.getString("user_id"));
        d.put("device_name", isEmpty(name) ? deviceId : name);
        d.put("device_pass", pass == null ? "" : pass);
        d.put("type", isEmpty(type) ? "0" : type);
    }

    private JSONObject deviceJson(JSONObject d, JSONObject viewer) {
        JSONObject owner = users.get(d.getString("owner_id"));
        boolean shared = !viewer.getString("user_id").equals(d.getString("owner_id"));
        JSONObject jo = new JSONObject(true);
        jo.put("device_id", d.getString("device_id"));
        jo.put("device_name", d.getString("device_name"));
        jo.put("device_pass", d.getString("device_pass"));
        jo.put("type", d.getString("type"));
        jo.put("share", shared);
        jo.put("shared_by", shared && owner != null ? owner.getString("user_name") : "");
        jo.put("live_broadcast", d.getIntValue("live_broadcast"));
        jo.put("p2pserver_ip", HOST);
        jo.put("p2pserver_port", P2P_PORT);
        jo.put("pushserver_ip", HOST);
        jo.put("push_port", PUSH_PORT);
        jo.put("service_port", 0);
        return jo;
    }

    // ---- shares ----

    private JSONObject addShare(JSONObject user, String deviceId, JSONObject req) {
        JSONObject target = userByName(req.getString("share_name"));
        if (target == null) {
            return error(40, "account to share with not found");
        }
        String targetId = target.getString("user_id");
        if (targetId.equals(user.getString("user_id"))) {
            return error(41, "cannot share with yourself");
        }
        JSONObject s = share(deviceId, targetId);
        if (s == null) {
            s = new JSONObject();
            s.put("device_id", deviceId);
            s.put("user_id", targetId);
            shares.add(s);
        }
        s.put("ref_name", req.getString("ref_name"));
        return shareEntry(targetId, s.getString("ref_name"));
    }

    private JSONObject shareEntry(String userId, String refName) {
        JSONObject jo = ok();
        jo.put("user_id", userId);
        jo.put("ref_name", refName == null ? "" : refName);
        jo.put("push_port", PUSH_PORT);
        jo.put("pushserver_ip", HOST);
        return jo;
    }

    private JSONObject share(String deviceId, String userId) {
        for (JSONObject s : shares) {
            if (s.getString("device_id").equals(deviceId) && s.getString("user_id").equals(userId)) {
                return s;
            }
        }
        return null;
    }

    private List<JSONObject> sharesOf(String deviceId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : shares) {
            if (s.getString("device_id").equals(deviceId)) {
                list.add(s);
            }
        }
        return list;
    }

    // ---- event host (/ipc) ----

    private JSONObject eventHost(JSONObject req) {
        JSONObject user = auth(req);
        if (user == null) {
            return error(20, "wrong user or password");
        }
        List<JSONObject> list = eventsOf(req.getString("device_id"));
        String action = req.getString("action");
        JSONObject out = ok();
        if ("event_list".equals(action)) {
            int size = Math.max(1, req.getIntValue("page_size"));
            int from = (Math.max(1, req.getIntValue("page_no")) - 1) * size;
            JSONArray page = new JSONArray();
            for (int i = from; i < list.size() && i < from + size; i++) {
                page.add(list.get(i));
            }
            out.put("event_list", page);
        } else if ("delete_event".equals(action)) {
            List<String> times = java.util.Arrays.asList(req.getString("create_time").split(","));
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                if (times.contains(it.next().getString("create_time"))) {
                    it.remove();
                }
            }
        } else if ("delete_all_event".equals(action)) {
            list.clear();
        } else {
            return error(90, "unknown action " + action);
        }
        return out;
    }

    private List<JSONObject> eventsOf(String deviceId) {
        List<JSONObject> list = events.get(deviceId);
        if (list == null) {
            list = new ArrayList<>();
            events.put(deviceId, list);
        }
        return list;
    }

    // ---- helpers ----

    private JSONObject newUser(String name, String pass) {
        JSONObject u = new JSONObject(true);
        u.put("user_id", String.valueOf(nextUserId++));
        u.put("user_name", name);
        u.put("user_type", name.contains("@") ? "email" : "phone_no");
        u.put("user_pass", pass);
        u.put("token", UUID.randomUUID().toString());
        users.put(u.getString("user_id"), u);
        return u;
    }

    private JSONObject userByName(String name) {
        for (JSONObject u : users.values()) {
            if (u.getString("user_name").equals(name)) {
                return u;
            }
        }
        return null;
    }

    /** The account named by user_id whose password is user_pass, else null. */
    private JSONObject auth(JSONObject req) {
        JSONObject u = users.get(req.getString("user_id"));
        return u != null && u.getString("user_pass").equals(req.getString("user_pass")) ? u : null;
    }

    private static JSONObject ok() {
        JSONObject jo = new JSONObject(true);
        jo.put("errcode", 0);
        jo.put("errinfo", "ok");
        return jo;
    }

    private static JSONObject error(int code, String info) {
        JSONObject jo = new JSONObject(true);
        jo.put("errcode", code);
        jo.put("errinfo", info);
        return jo;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void log(String msg) {
        System.out.println("[CloudServer] " + msg);
    }
}
