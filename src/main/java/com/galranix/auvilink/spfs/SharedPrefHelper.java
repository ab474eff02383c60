/*
 * Keeps app settings and login state in one private SharedPreferences file named by SP_FILE_NAME.
 * getInstance builds a single helper on first call, and its constructor stores the preferences in
 * a static field that every instance method reads and writes. sp opens the same file directly for
 * callers that want raw access. Each setter writes one key and calls commit, which writes
 * synchronously before returning, and each getter supplies its own default when the key is absent.
 * The clean methods store an empty string instead of removing the key, so their getters return the
 * same value either way.
 */
package com.galranix.auvilink.spfs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefHelper {
    /**
     * getInstance's constructor and sp both open this name, so they reach the same stored data.
     */
    private static final String SP_FILE_NAME = "APPLICATION_SP";
    /**
     * Created once in getInstance and never reset.
     */
    private static SharedPrefHelper sharedPrefHelper = null;
    /**
     * Assigned only in the private constructor, which getInstance runs once; the Context given to
     * later getInstance calls is not used.
     */
    private static SharedPreferences sharedPreferences = null;

    private static final String KEY_QQ_ID = "qqid";
    private static final String KEY_QQ_NAME = "qqName";
    private static final String KEY_QQ_ACCESS_TOKEN = "qq_access_token";
    private static final String KEY_QQ_EXPIRES_IN = "qq_expires_in";

    private static final String KEY_SINA_UID = "sina_uid";
    private static final String KEY_SINA_NAME = "sinaName";
    private static final String KEY_SINA_ACCESS_TOKEN = "sina_access_token";
    private static final String KEY_SINA_EXPIRES_IN = "sina_expires_in";


    /**
     * 获取SharedPrefHelper 单例
     * @param context
     * @return SharedPrefHelper 单例
     */
    public static synchronized SharedPrefHelper getInstance(Context context) {
        // Because the method is synchronized, two threads calling at once cannot both see null and
        // build two helpers.
        if (sharedPrefHelper == null) {
            sharedPrefHelper = new SharedPrefHelper(context);
        }
        return sharedPrefHelper;
    }

    private SharedPrefHelper(Context context) {
        // MODE_PRIVATE limits the file to this app.
        sharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取已配置的SP，用来保存配置信息
     */
    public static SharedPreferences sp(Context context) {

        // Reads the file straight from the given Context without the singleton, so it works even
        // before getInstance has been called.
        return context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * 设置首次登录属性
     * @param isFirstLogin <b>true</b> 第一次登录，<b>false</b> 非首次登录。
     */
    public void setFirstLogin(boolean isFirstLogin) {
        // Uses key "firstlogin1", distinct from the "isFirstLogin" key below, so the two
        // first-login flags are stored and read independently.
        sharedPreferences.edit().putBoolean("firstlogin1", isFirstLogin).commit();
    }

    /**
     * 获取首次登录属性（默认第一次登录）
     * @return <b>true</b> 第一次登录，<b>false</b> 非首次登录（默认第一次登录）
     */
    public boolean getFirstLogin() {
        // Defaults to true, so a fresh install reports a first login until setFirstLogin(false) is
        // stored.
        return sharedPreferences.getBoolean("firstlogin1", true);
    }


    /**
     * 设置是第一次登录
     * @param isFirstLogin <b>true</b> 第一次登录，<b>false</b> 非首次登录。
     */
    public void setIsFirstLogin(boolean isFirstLogin) {
        sharedPreferences.edit().putBoolean("isFirstLogin", isFirstLogin).commit();
    }

    /**
     * 获取是否第一次登录（默认第一次登录）
     * @return <b>true</b> 第一次登录，<b>false</b> 非首次登录（默认第一次登录）
     */
    public boolean getIsFirstLogin() {
        // Defaults to true like getFirstLogin, but reads its own key.
        return sharedPreferences.getBoolean("isFirstLogin", true);
    }

    /**
     * 设置是否已经登录
     * @param isLogin <b>true</b> 已经登录，<b>false</b> 没有登录。
     */
    public void setIsLogin(boolean isLogin) {
        sharedPreferences.edit().putBoolean("isLogin", isLogin).commit();
    }

    /**
     * 判断是否已经登录（默认没有登陆）
     * @return <b>true</b> 已经登录，<b>false</b> 没有登录（默认没有登陆）
     */
    public boolean getIsLogin() {
        // Defaults to false: a missing key counts as not logged in.
        return sharedPreferences.getBoolean("isLogin", false);
    }


    /**
     * 设置是否是游客身份
     * @param isVisitor <b>true</b> 是游客，<b>false</b> 不是游客。
     */
    public void setIsVisitor(boolean isVisitor) {
        sharedPreferences.edit().putBoolean("isVisitor", isVisitor).commit();
    }


    /**
     * 判断是否是游客身份（默认不是游客）
     * @return <b>true</b> 是游客，<b>false</b> 不是游客（默认不是游客）
     */
    public boolean getIsVisitor() {
        return sharedPreferences.getBoolean("isVisitor", false);
    }

    /**
     * 设置登陆类型
     * @param type 本地登陆/游客(非登陆模式登陆)/QQ登陆/微信登陆等。
     */
    public void setLoginType(String type) {
        sharedPreferences.edit().putString("type", type).commit();
    }

    /**
     * 获取登录类型。（默认为空字符串）
     * @return 本地登陆/游客(非登陆模式登陆)/QQ登陆/微信登陆等。
     */
    public String getLoginType() {
        // Returns an empty string, not null, when no type was saved.
        return sharedPreferences.getString("type", "");
    }



    /**
     * 存储用户Id
     * @param userId
     */
    public void setUserId(String userId) {
        sharedPreferences.edit().putString("userId", userId).commit();
    }

    /**
     * 获取用户Id
     * @return  如果用户Id不存在，则为空字符串。
     */
    public String getUserId() {
        // An empty result covers both a user id that was never set and one cleared by cleanUserId.
        return sharedPreferences.getString("userId", "");
    }

    /**
     * 清除用户Id
     */
    public void cleanUserId() {
        sharedPreferences.edit().putString("userId", "").commit();
    }


    /**
     * 存储用户名
     * @param userName
     */
    public void setUserName(String userName) {
        sharedPreferences.edit().putString("userName", userName).commit();
    }

    /**
     * 获取用户名
     * @return 如果用户名不存在，则为空字符串。
     */
    public String getUserName() {
        return sharedPreferences.getString("userName", "");
    }

    /**
     * 清除用户名信息
     */
    public void cleanUserName() {
        sharedPreferences.edit().putString("userName", "").commit();
    }

    /**
     * 存储用户密码
     * @param password
     */
    public void setPassword(String password) {
        sharedPreferences.edit().putString("password", password).commit();
    }

    /**
     * 获取用户密码
     * @return 如果用户密码不存在，则为空字符串。
     */
    public String getPassword() {
        return sharedPreferences.getString("password", "");
    }

    /**
     * 清除用户密码
     */
    public void cleanPassword() {
        sharedPreferences.edit().putString("password", "").commit();
    }

    public void setCode(String code) {
        sharedPreferences.edit().putString("code", code).commit();
    }

    public String getCode() {
        // Shares the empty-string default with the other string getters; cleanCode resets to that
        // same value.
        return sharedPreferences.getString("code", "");
    }


    /**
     * 清除code
     */
    public void cleanCode() {
        sharedPreferences.edit().putString("code", "").commit();
    }

    /**
     * 存储极光Id
     * @param jPushId
     */
    public void setJPushId(String jPushId) {
        sharedPreferences.edit().putString("jPushId", jPushId).commit();
    }

    /**
     * 获取极光Id
     * @return 如果极光Id不存在，则为空字符串。
     */
    public String getJPushId() {
        return sharedPreferences.getString("jPushId", "");
    }

    /**
     * 清除极光Id
     */
    public void cleanJPushId() {
        sharedPreferences.edit().putString("jPushId", "").commit();
    }


    /**
     * 是否接收通知
     * @param isAccept
     */
    public void setAcceptNotify(boolean isAccept) {
        sharedPreferences.edit().putBoolean("isAccept", isAccept).commit();
    }

    /**
     * 获取是否接收通知。默认接收。
     */
    public boolean getAcceptNotify() {
        // Defaults to true, so notifications count as accepted until turned off.
        return sharedPreferences.getBoolean("isAccept", true);
    }


    /**
     * 设置是否铃声提醒
     * @param isOpenBell
     */
    public void setOpenBell(boolean isOpenBell) {
        sharedPreferences.edit().putBoolean("isOpenBell", isOpenBell).commit();
    }

    /**
     * 获取是否铃声提醒。默认提醒。
     */
    public boolean getOpenBelly() {
        // Reads the "isOpenBell" key written by setOpenBell and defaults to true.
        return sharedPreferences.getBoolean("isOpenBell", true);
    }

    /**
     * 设置是否振动提醒
     * @param isOpenShock
     */
    public void setOpenShock(boolean isOpenShock) {
        sharedPreferences.edit().putBoolean("isOpenShock", isOpenShock).commit();
    }

    /**
     * 获取是否振动提醒。默认提醒。
     */
    public boolean getOpenShock() {
        return sharedPreferences.getBoolean("isOpenShock", true);
    }


    /**
     * 设置是否记住密码。
     * @param isRemember
     */
    public void setRememberPsw(boolean isRemember) {
        sharedPreferences.edit().putBoolean("isRemember", isRemember).commit();
    }

    /**
     * 获取是否记住密码。默认记住密码。
     */
    public boolean getRememberPsw() {
        // Defaults to true: remembering the password is on unless switched off.
        return sharedPreferences.getBoolean("isRemember", true);
    }


    /**
     * 存储设备类型
     * @param deviceType
     */
    public void setDeviceType(String deviceType) {
        sharedPreferences.edit().putString("deviceType", deviceType).commit();
    }

    /**
     * 获取设备类型
     * @return 如果设备类型不存在，则为空字符串。
     */
    public String getDeviceType() {
        return sharedPreferences.getString("deviceType", "");
    }

    /**
     * 清除设备类型
     */
    public void cleanDeviceType() {
        sharedPreferences.edit().putString("deviceType", "").commit();
    }

    /**
     * 设置推送IP地址。
     * @param pushIp
     */
    public void setPushIp(String pushIp) {
        sharedPreferences.edit().putString("pushIp", pushIp).commit();
    }

    /**
     * 获取推送IP地址。默认没有。
     */
    public String getPushIp() {
        return sharedPreferences.getString("pushIp", "");
    }

    /**
     * 设置保存IP地址Set集合。
     * @param pushSet
     */
    @SuppressLint("NewApi")
	public void setPushIps(Set<String> pushSet) {
        sharedPreferences.edit().putStringSet("pushIps", pushSet).commit();

    }

    @SuppressLint("NewApi")
	public Set<String> getPushIps() {
        // When the key is absent a new empty HashSet is returned; when it is present, Android
        // requires callers not to modify the returned set, so copy it before editing.
        return sharedPreferences.getStringSet("pushIps", new HashSet<String>());
    }


    /**
     * 存储推送端口号
     * @param serverPort
     */
    public void setPushServePort(String serverPort) {
        sharedPreferences.edit().putString("serverPort", serverPort).commit();
    }

    /**
     * 获取推送端口号
     * @return 默认没有端口号。
     */
    public String getPushServePort() {
        return sharedPreferences.getString("serverPort", "");
    }

    /**
     * 存储推送端口号
     * @param pushPort
     */
    public void setPushPort(int pushPort) {
        // Stored as an int under "pushPort", separate from the string kept under "serverPort" by
        // setPushServePort.
        sharedPreferences.edit().putInt("pushPort", pushPort).commit();
    }


    /**
     * 获取推送端口号，默认 0。
     */
    public int getPushPort() {
        // Returns 0 when no port has been saved.
        return sharedPreferences.getInt("pushPort", 0);
    }

    /**
     * 保存上一次显示模式。
     * @param displayMode 上一次显示模式。
     */
    public void setLastDisplayMode(int displayMode) {
        sharedPreferences.edit().putInt("displayMode", displayMode).commit();
    }

    /**
     * 获取上一次显示模式。默认显示模式：2。
     * @return 上一次显示模式。
     */
    public int getLastDisplayMode() {
        // Returns display mode 2 when nothing has been saved.
        return sharedPreferences.getInt("displayMode", 2);
    }

    /**
     * 保存当前切换的语言。
     * @param language 当前语言。
     */
    public void setNowLangue(int language){
        sharedPreferences.edit().putInt("language", language).commit();
    }

    /**
     * 获取当前语言。默认 ： 0。
     * @return 当前的语言。
     */
    public int getNowLangue(){
        // Returns 0 when no language has been saved.
        return sharedPreferences.getInt("language", 0);
    }

    /**
     * 保存验证码所对应的手机号
     * @param codephonenum
     */
    public void setCodePhoneNumber(String codephonenum) {
        sharedPreferences.edit().putString("codephonenum", codephonenum).commit();
    }

    /**
     * 获取验证码所对应的手机号。默认为空。
     */
    public String getCodePhoneNumber() {
        return sharedPreferences.getString("codephonenum", "");
    }

    /**
     * 保存GCM Id
     * @param gcmId
     */
    public void setGcmId(String gcmId) {
        sharedPreferences.edit().putString("gcmid", gcmId).commit();
    }

    /**
     * 获取GCM Id。默认为空。
     */
    public String getGcmId() {
        return sharedPreferences.getString("gcmid", "");
    }


    /**
     * 保存是否需要刷新设备列表数据。
     * @param isRefresh
     */
    public void setIsRefresh(boolean isRefresh) {
        sharedPreferences.edit().putBoolean("isRefresh", isRefresh).commit();
    }

    /**
     * 获取是否需要刷新设备列表数据。默认需要。
     */
    public boolean getIsRefresh() {
        // Defaults to true, so the device list is refreshed until false is saved.
        return sharedPreferences.getBoolean("isRefresh", true);
    }

    /**
     * 保存首次登陆的设备的标记。
     * @param isFirstDevice true 第一次进入设备界面，false 不是第一次进入设备界面。
     */
    public void setFirstLoginDevice(boolean isFirstDevice) {
        sharedPreferences.edit().putBoolean("isFirstDevice", isFirstDevice).commit();
    }

    /**
     * 获取首次登陆的设备的标记。默认首次登陆。
     */
    public boolean getFirstLoginDevice() {
        // Defaults to true until setFirstLoginDevice(false) is stored.
        return sharedPreferences.getBoolean("isFirstDevice", true);
    }

    /**
     * 保存判断某台设备是否同步时区。
     * @param deviceId 某台设备的ID。
     * @param isSyncTimezone true 已经同步了。false 没有同步。
     */
    public void setIsSyncTimezone(String deviceId, boolean isSyncTimezone) {
        // The device id itself is the key, so it shares one key space with every other setting in
        // this file; an id equal to another key here, such as "isLogin", would read and write that
        // same entry.
        sharedPreferences.edit().putBoolean(deviceId, isSyncTimezone).commit();
    }

    /**
     * 获取设备是否已经同步了时区。默认没有同步。
     * @param deviceId 某台设备的ID。
     */
    public boolean getIsSyncTimezone(String deviceId) {
        // Defaults to false, so a device counts as not synced until setIsSyncTimezone(id, true) is
        // stored.
        return sharedPreferences.getBoolean(deviceId, false);
    }


    /**
     * 保存P2P IP地址。
     * @param p2pIp P2P IP地址。
     */
    public void setP2pIp(String p2pIp) {
        sharedPreferences.edit().putString("p2pIp", p2pIp).commit();
    }

    /**
     * 获取P2P IP地址。默认没有。
     */
    public String getP2pIp() {
        return sharedPreferences.getString("p2pIp", "");
    }


    /**
     * 保存是否采用MediaCodec解码录像
     * @param isMediaCodec
     */
    public void setIsMediacodec(boolean isMediaCodec){
        sharedPreferences.edit().putBoolean("isMediaCodec",isMediaCodec).commit();
    }

    /**
     *获取是否采用MediaCodec解码录像
     */
    public boolean getIsMediacodec(){
        // Defaults to false, so MediaCodec decoding is off unless enabled.
        return sharedPreferences.getBoolean("isMediaCodec", false);
    }


    /**
     * 保存GCM推送设备Id
     * @param gCMDeviceId
     */
    public void setGCMDeviceId(String gCMDeviceId){
        sharedPreferences.edit().putString("GCMpushDeviceId",gCMDeviceId).commit();
    }

    /**
     *获取GCM推送设备Id
     */
    public String getGCMPushDeviceId(){
        // Reads "GCMpushDeviceId", a different key from "gcmid" used by getGcmId and from
        // "pushDeviceId" used by getPushDeviceId.
        return sharedPreferences.getString("GCMpushDeviceId", "");
    }

    /**
     * 保存推送设备Id
     * @param pushDeviceId
     */
    public void setPushDeviceId(String pushDeviceId){
        sharedPreferences.edit().putString("pushDeviceId",pushDeviceId).commit();
    }
    /**
     * 获取推送设备Id
     */
    public String getPushDeviceId(){
        return sharedPreferences.getString("pushDeviceId", "");
    }
    /**
     * 保存登录成功后获取的token
     * @param loginToken
     */
    public void setLoginToken(String loginToken){
        sharedPreferences.edit().putString("loginToken",loginToken).commit();
    }
    /**
     * 获取token
     */
    public String getLoginToken(){
        // Empty when no token has been stored.
        return sharedPreferences.getString("loginToken", "");
    }

    public void setCruiseState(boolean curise){
        // Stored under "isCruising" and read back by getCruseState.
        sharedPreferences.edit().putBoolean("isCruising",curise).commit();
    }


    public boolean getCruseState(){
        // Defaults to false when no state was saved.
        return sharedPreferences.getBoolean("isCruising",false);
    }

    public void setCountryCode(String countryCode){
        sharedPreferences.edit().putString("countryCode",countryCode).commit();
    }
    public String getCountryCode(){
        // Unlike the other string getters, this defaults to "+86" rather than an empty string.
        return sharedPreferences.getString("countryCode", "+86");
    }
}
