/*
 * Builds each cloud request as a MyRequest holding a URL, the JSON text and the parser for its
 * reply. It sends nothing itself. Every method starts from body(action) and then sets the
 * endpoint's own fields. Device calls add device_id, user_id and user_pass through deviceBody. api
 * resolves a path through ServerInterfaceDefinition.api, while the three event methods go through
 * ServerInterfaceDefinition.event with a host URL. The singleton holds no fields, so every
 * instance would behave the same.
 */
package com.galranix.auvilink.mynetwork;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.paser.AddDeviceParser;
import com.galranix.auvilink.paser.BaseParser;
import com.galranix.auvilink.paser.HttpDevicesParser;
import com.galranix.auvilink.paser.HttpEventListParser;
import com.galranix.auvilink.paser.LoginParser;
import com.galranix.auvilink.paser.NormalParser;
import com.galranix.auvilink.paser.RegisterParser;
import com.galranix.auvilink.paser.SharedDeviceParser;
import com.galranix.auvilink.paser.SharedUnShareParser;
import com.galranix.auvilink.paser.SingleHttpDevicesParser;
import com.galranix.auvilink.paser.VersionParser;

/**
 * Builds every cloud request: a JSON body (with its "action"), the interface URL and the parser
 * that yields the response type the caller's listener expects.
 */
public class RequestMaker {

    /**
     * Created lazily by getInstance and never reset.
     */
    private static RequestMaker sInstance;

    public static synchronized RequestMaker getInstance() {
        if (sInstance == null) {
            sInstance = new RequestMaker();
        }
        return sInstance;
    }

    private MyRequest api(Context context, String path, JSONObject body, BaseParser<?> parser) {
        // The JSON is serialized to text here, so a put on the object after this call has no
        // effect on the request.
        return new MyRequest(ServerInterfaceDefinition.api(context, path), body.toJSONString(), parser);
    }

    private static JSONObject body(String action) {
        // The ordered constructor keeps insertion order, so action is always the first key, e.g.
        // {"action":"login","terminal_type":...}.
        JSONObject jo = new JSONObject(true);
        jo.put("action", action);
        return jo;
    }

    /**
     * userId goes into user_id and password into user_pass. Some callers pass a user name in the
     * userId slot, and whatever they pass lands in user_id.
     */
    private static JSONObject deviceBody(String action, String deviceId, String userId, String password) {
        JSONObject jo = body(action);
        jo.put("device_id", deviceId);
        jo.put("user_id", userId);
        jo.put("user_pass", password);
        return jo;
    }

    /** Asks the server to deliver the code the app generated (by SMS or mail). */
    public MyRequest getVerification(Context context, String action, String type, String nameType,
                                     String userName, String code) {
        // The action comes from the caller rather than being fixed, so one builder serves every
        // verification action the caller chooses. The code is sent as given.
        JSONObject jo = body(action);
        jo.put("terminal_type", type);
        jo.put("name_type", nameType);
        jo.put("user_name", userName);
        jo.put("code", code);
        return api(context, "user/verification", jo, new NormalParser());
    }

    public MyRequest getRegister(Context context, String type, String name, String password, String userType) {
        JSONObject jo = body("register");
        jo.put("terminal_type", type);
        jo.put("user_name", name);
        jo.put("user_pass", password);
        jo.put("user_type", userType);
        return api(context, "user/register", jo, new RegisterParser());
    }

    public MyRequest getLogin(Context context, String type, String userName, String password, String userType) {
        JSONObject jo = body("login");
        jo.put("terminal_type", type);
        jo.put("user_name", userName);
        jo.put("user_pass", password);
        jo.put("user_type", userType);
        return api(context, "user/login", jo, new LoginParser());
    }

    /**
     * The new password goes under user_pass, the same key login uses for the current password. The
     * reply is parsed by RegisterParser, like register, so it yields a RegisterBean with user_id.
     */
    public MyRequest getRecoverPsw(Context context, String type, String userName, String newPassword, String nameType) {
        JSONObject jo = body("recover_password");
        jo.put("terminal_type", type);
        jo.put("user_name", userName);
        jo.put("user_pass", newPassword);
        jo.put("name_type", nameType);
        return api(context, "user/recover", jo, new RegisterParser());
    }

    public MyRequest getRewritInfo(Context context, String loginType, String userId, String oldPass, String newPass) {
        // The old password goes under user_pass and the new one under new_pass.
        JSONObject jo = body("modify_password");
        jo.put("terminal_type", loginType);
        jo.put("user_id", userId);
        jo.put("user_pass", oldPass);
        jo.put("new_pass", newPass);
        return api(context, "user/modify_password", jo, new NormalParser());
    }

    public MyRequest getVerision(Context context, String packageName, String versionCode) {
        // The caller's version code is sent as text under ver, and VersionParser reads the reply
        // into a VersionBean.
        JSONObject jo = body("version");
        jo.put("package", packageName);
        jo.put("ver", versionCode);
        return api(context, "app/version", jo, new VersionParser());
    }

    public MyRequest getDeviceList(Context context, String terminalType, String userId, String password, String token) {
        // Built from body rather than deviceBody because there is no device_id. It is the only
        // request here that sends token.
        JSONObject jo = body("device_list");
        jo.put("terminal_type", terminalType);
        jo.put("user_id", userId);
        jo.put("user_pass", password);
        jo.put("token", token);
        return api(context, "device/list", jo, new HttpDevicesParser());
    }

    public MyRequest getSingleDeviceInfo(Context context, String deviceId, String userId, String password) {
        return api(context, "device/info", deviceBody("device_info", deviceId, userId, password),
                new SingleHttpDevicesParser());
    }

    /** action "try_add_device" (fails when another account owns the device) or "add_device". */
    public MyRequest getAddSingleDevice(Context context, String action, String loginType, String deviceId,
                                        String deviceName, String devicePass, String deviceType,
                                        String userId, String password) {
        // The caller's action, try_add_device or add_device, replaces deviceBody's usual fixed
        // action, so both variants share this builder and path.
        JSONObject jo = deviceBody(action, deviceId, userId, password);
        jo.put("terminal_type", loginType);
        jo.put("device_name", deviceName);
        jo.put("device_pass", devicePass);
        // The device type is sent under the key type, not device_type.
        jo.put("type", deviceType);
        return api(context, "device/add", jo, new AddDeviceParser());
    }

    public MyRequest getDeleteDevice(Context context, String deviceId, String userId, String password) {
        return api(context, "device/delete", deviceBody("delete_device", deviceId, userId, password),
                new NormalParser());
    }

    public MyRequest getDeleteShareDevice(Context context, String deviceId, String userId, String password) {
        // Uses its own path and action, delete_share, separate from getDeleteDevice, with the same
        // three id fields.
        return api(context, "device/delete_share",
                deviceBody("delete_share_device", deviceId, userId, password), new NormalParser());
    }

    public MyRequest getRewriteDevice(Context context, String terminalType, String deviceId, String deviceName,
                                      String userName, String password) {
        // The userName parameter is written into user_id by deviceBody.
        JSONObject jo = deviceBody("rename_device", deviceId, userName, password);
        jo.put("terminal_type", terminalType);
        jo.put("device_name", deviceName);
        return api(context, "device/rename", jo, new NormalParser());
    }

    public MyRequest getRewriteDevicePsw(Context context, String loginType, String deviceId, String devicePass,
                                         String userName, String password) {
        // devicePass goes under device_pass, and userName again lands in user_id.
        JSONObject jo = deviceBody("device_password", deviceId, userName, password);
        jo.put("terminal_type", loginType);
        jo.put("device_pass", devicePass);
        return api(context, "device/password", jo, new NormalParser());
    }

    public MyRequest getSharedDevices(Context context, String deviceId, String userId, String password) {
        return api(context, "share/list", deviceBody("shared_list", deviceId, userId, password),
                new SharedDeviceParser());
    }

    public MyRequest shareDevice(Context context, String deviceId, String userId, String shareName,
                                 String password, String nameType, String remark) {
        JSONObject jo = deviceBody("share_device", deviceId, userId, password);
        // remark is sent under ref_name, and the shared account's name under share_name with its
        // kind in name_type.
        jo.put("share_name", shareName);
        jo.put("name_type", nameType);
        jo.put("ref_name", remark);
        // Share and unshare replies go through the same SharedUnShareParser.
        return api(context, "share/add", jo, new SharedUnShareParser());
    }

    public MyRequest getUnSharedDevices(Context context, String deviceId, String userId, String password,
                                        String sharedUserId) {
        JSONObject jo = deviceBody("unshare_device", deviceId, userId, password);
        // The other account's id goes under shared_user_id, next to the caller's own user_id.
        jo.put("shared_user_id", sharedUserId);
        return api(context, "share/remove", jo, new SharedUnShareParser());
    }

    public MyRequest getAddLive(Context context, String title, String deviceId, String userId, String password) {
        JSONObject jo = deviceBody("add_live", deviceId, userId, password);
        jo.put("title", title);
        return api(context, "live/add", jo, new NormalParser());
    }

    public MyRequest getRemoveLive(Context context, String deviceId, String userId, String password) {
        return api(context, "live/remove", deviceBody("remove_live", deviceId, userId, password),
                new NormalParser());
    }

    /** Event list of a device, posted to the event host serverUrl ("http://ip/ipc"). */
    public MyRequest getEventList(Context context, String serverUrl, String opt, String terminalType, String userId,
                                  String password, String deviceId, int pageNo, int pageSize) {
        // opt is used as the action. page_no and page_size are ints, so they serialize as JSON
        // numbers, e.g. "page_no":1.
        JSONObject jo = deviceBody(opt, deviceId, userId, password);
        jo.put("terminal_type", terminalType);
        jo.put("page_no", pageNo);
        jo.put("page_size", pageSize);
        return new MyRequest(ServerInterfaceDefinition.event(context, serverUrl), jo.toJSONString(),
                new HttpEventListParser());
    }

    /** Deletes the events whose create_time is in eventTimes (comma separated). */
    public MyRequest deleteEvent(Context context, String serverIp, String userId, String password, String deviceId,
                                 String eventTimes) {
        JSONObject jo = deviceBody("delete_event", deviceId, userId, password);
        // The comma-separated times go in as one string, e.g. "t1,t2" stays a single JSON string
        // value.
        jo.put("create_time", eventTimes);
        return new MyRequest(ServerInterfaceDefinition.event(context, "http://" + serverIp + "/ipc"),
                jo.toJSONString(), new NormalParser());
    }

    public MyRequest deleteAllEvent(Context context, String serverIp, String userId, String password, String deviceId) {
        // Sends only the action and the three ids, so every event of that device is in scope.
        return new MyRequest(ServerInterfaceDefinition.event(context, "http://" + serverIp + "/ipc"),
                deviceBody("delete_all_event", deviceId, userId, password).toJSONString(), new NormalParser());
    }
}
