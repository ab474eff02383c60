/*
 * Keeps a static, process-wide list of camera items and forwards each per-camera request (connect,
 * bell, live view, playback, recording, commands) to the item whose ID matches. Init must run
 * first: it creates the native reader handle, starts the native libraries and device search,
 * starts the network checker, and starts a reader thread that posts nearby-device results to the
 * handler. DeInit stops that thread before releasing the native side. Most per-camera methods
 * follow one pattern: FindCamera turns the ID into a list index, the method returns 1 when the ID
 * is absent, and otherwise delegates to the item and returns 0.
 */
package com.galranix.auvilink.network;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.galranix.auvilink.network.fisheye.AudioProcess;
import com.galranix.auvilink.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import p2ptran.sdk.p2ptransdk;

public class CameraManager {
    /**
     * Native reader handle from P2PCreateReader. It is zero until Init runs, is used by the search
     * start and the reader thread, and is released in DeInit without being reset.
     */
    static int m_hReader = 0;

    static CameraManagerReader m_cameraManagerReader = null;
    static NetworkChecker m_networkChecker = new NetworkChecker();

    static Handler m_msgHandler = null;
    public static String cameraP2pIp;

    static IStreamNotify m_notify = null;

    /**
     * Kept in insertion order. An index from FindCamera is only valid until the next add or
     * remove.
     */
    public static List<CameraItem> m_lstCamera = new ArrayList<CameraItem>();
    /**
     * Set by Init and passed to each new CameraItem. A camera added before Init receives a null
     * context.
     */
    private static Context mContext;

    /**
     * Steps run in a fixed order: the reader handle is created before the search start and the
     * reader thread use it. Always returns 0.
     */
    public static int Init(Handler msgHandler, IStreamNotify notify, Context context) {
        mContext = context;
        m_msgHandler = msgHandler;
        m_notify = notify;

        m_hReader = p2ptransdk.P2PCreateReader();
        p2ptransdk.InitFrameDecoderLib();
        p2ptransdk.InitP2P("");
        p2ptransdk.P2PStartSearchClient(m_hReader, 9000);

        m_networkChecker.Start(mContext);

        // The reader thread gets the same handler that camera items receive in AddCamera, so
        // search results and camera messages reach one place.
        m_cameraManagerReader = new CameraManagerReader(msgHandler, context);
        m_cameraManagerReader.Start(m_hReader);
        return 0;
    }

    /**
     * Requires a prior Init, because m_cameraManagerReader is null until then. The reader thread
     * is stopped (joined) before P2PDeleteObject, so the loop never reads from a freed handle. The
     * camera list and its items are left untouched.
     */
    public static int DeInit() {
        m_cameraManagerReader.Stop();
        m_networkChecker.End();

        p2ptransdk.P2PStopSearchClient();
        p2ptransdk.DeInitP2P();
        p2ptransdk.DeInitFrameDecoderLib();

        p2ptransdk.P2PDeleteObject(m_hReader);

        return 0;
    }

    public static int GetCameraCount() {
        return m_lstCamera.size();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to GetCameraCount() - 1.
     */
    public static CameraItem GetCamera(int nIndex) {
        return m_lstCamera.get(nIndex);
    }

    /**
     * Returns null for a null or empty ID, or when no item matches. Items whose own ID is null
     * never match, because equals with null is false.
     */
    public static CameraItem getCamera(String strCameraID) {
        if (!TextUtils.isEmpty(strCameraID)) {
            int nSize = m_lstCamera.size();
            for (int i = 0; i < nSize; i++) {
                CameraItem ci = m_lstCamera.get(i);
                if (strCameraID.equals(ci.GetCameraID())) {
                    return ci;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Unlike getCamera, there is no empty check. A null ID throws NullPointerException as soon as
     * the list has an item with a non-null ID, and an empty ID can match an item whose ID is
     * empty.
     */
    public static CameraItem getCameraItem(String strCameraID) {
        int nSize = m_lstCamera.size();
        for (int i = 0; i < nSize; i++) {
            CameraItem ci = m_lstCamera.get(i);
            if (ci.GetCameraID() != null) {
                if (strCameraID.equals(ci.GetCameraID())) {
                    return ci;
                }
            }

        }
        return null;
    }

    /**
     * Drops every item without stopping or deleting it, and always returns null. It has the same
     * effect on the list as clearDevice.
     */
    public static CameraItem clearCamera() {

        m_lstCamera.clear();
        return null;
    }

    /**
     * Linear scan that returns the index of the first match, or -1 for a null or empty ID. For
     * example, with the list [A, B], "B" gives 1 and "C" gives -1.
     */
    static int FindCamera(String strCameraID) {
        if (!TextUtils.isEmpty(strCameraID)) {
            int nSize = m_lstCamera.size();
            for (int i = 0; i < nSize; i++) {
                CameraItem ci = m_lstCamera.get(i);
                if (strCameraID.equals(ci.GetCameraID())) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int Reconnect(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.Reconnect();
        return 0;
    }

    public static int setnOffset(String strCameraID, int offset) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.setnOffset(offset);
        return 0;
    }

    static int SetNATAddr(String strCameraID, String strLocalNATAddr, String strRemoteNATAddr) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.SetNATAddr(strLocalNATAddr, strRemoteNATAddr);
        return 0;
    }

    static String GetLocalNATAddr(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return "";

        CameraItem ci = m_lstCamera.get(nIndex);
        return ci.GetLocalNATAddr();
    }

    static String GetRemoteNATAddr(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return "";

        CameraItem ci = m_lstCamera.get(nIndex);
        return ci.GetRemoteNATAddr();
    }

    /**
     * Calls stop unconditionally before startBell, whatever the item's state. connectCamera, by
     * contrast, starts only an item that is already stopped.
     */
    public static int startCamera(String strCameraID, String deviceType) {

        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.stop();
        ci.startBell(deviceType);
        LogUtils.d("testevent", "startCamera()" + strCameraID + "threadid:" + Thread.currentThread().getId() + " " + System.currentTimeMillis());
        return 0;
    }

    /**
     * Returns the item's own result. If weakUpBell itself returns 1, the caller cannot tell it
     * apart from an unknown ID.
     */
    public static int weakUpBell(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        return ci.weakUpBell();
    }

    public static int stopCamera(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.stop();
        LogUtils.d("testevent", "stopCamera()" + strCameraID + "threadid:" + Thread.currentThread().getId());
        return 0;
    }

    /**
     * A duplicate ID is rejected with 1 and leaves the list unchanged. A null deviceType throws at
     * equals only after the new item was created and never added.
     */
    public static int AddCamera(final String strCameraID, final String strCameraName, final String strPassword, String deviceType, boolean isShare, String shareBy) {
        LogUtils.d("cameraitem", "AddCamera");
        int nIndex = FindCamera(strCameraID);
        if (nIndex != -1) {

            return 1;
        }

        CameraItem ci = new CameraItem(mContext);
        ci.Create(strCameraID, strCameraName, strPassword, m_msgHandler, deviceType, isShare,shareBy);
        if (TextUtils.isEmpty(cameraP2pIp)) {
            cameraP2pIp = "0.0.0.0-0";
        }
        ci.SetCameraIp(cameraP2pIp);
        // Only deviceType "0" is started here. Other types are added to the list without being
        // started.
        if (deviceType.equals("0")) {
            ci.stop();
            ci.start(deviceType);
            LogUtils.d("testevent", "AddCamera() deviceType=" + deviceType + "threadid:" + Thread.currentThread().getId());
        }
        // The item is appended only after it was created and, for type "0", started, so FindCamera
        // cannot see a half-built item.
        m_lstCamera.add(ci);

        LogUtils.d("testevent", "AddCamera()" + strCameraID + "threadid:" + Thread.currentThread().getId() + " " + System.currentTimeMillis());
        return 0;
    }

    public void setP2PIp(String ip) {
    }

    /**
     * Stops the item only if it is still running, then calls Delete, then removes it by the index
     * found in this same call.
     */
    public static int DeleteCamera(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        if (!ci.getIsStop()) {
            ci.stop();
        }
        ci.Delete();
        m_lstCamera.remove(nIndex);
        LogUtils.d("testevent", "DeleteCamera()" + strCameraID + "threadid:" + Thread.currentThread().getId());
        return 0;
    }

    public static void clearDevice() {
        m_lstCamera.clear();
    }

    /**
     * Stops the item only if it is running. The item stays in the list, so connectCamera can start
     * it again later.
     */
    public static int unConnectCamera(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        if (!ci.getIsStop()) {
            ci.stop();
        }

        return 0;
    }

    /**
     * Starts the item only when it is stopped, so a second call while the item is running does
     * nothing and still returns 0.
     */
    public static int connectCamera(String strCameraID, String deviceType) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        if (ci.getIsStop()) {
            ci.start(deviceType);
        }


        return 0;
    }

    /**
     * AudioProcess is started before the stream, and the notify object given to Init receives the
     * stream callbacks.
     */
    public static int StartLive(String strCameraID, int nChannel, int nStreamID, int nUserID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        AudioProcess.Start(1, "");
        CameraItem ci = m_lstCamera.get(nIndex);
        ci.StartLive(nChannel, nStreamID, nUserID, m_notify);
        return 0;
    }

    public static int StartLive(String strCameraID, int nChannel, int nStreamID, int nUserID, Surface surface) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        AudioProcess.Start(1, "");
        CameraItem ci = m_lstCamera.get(nIndex);
        ci.StartLive(nChannel, nStreamID, nUserID, m_notify, surface);
        return 0;
    }

    /**
     * The live stream is stopped before AudioProcess.Stop, which reverses the order used in
     * StartLive.
     */
    public static int StopLive(String strCameraID, int nChannel, int nStreamID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.StopLive(nChannel, nStreamID);

        AudioProcess.Stop();

        return 0;
    }

    public static int startRecord(String strCameraID, int nChannel, int nStreamID, int nUserID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.StartRecord(nChannel, nStreamID, nUserID);
        return 0;
    }

    public static int setUpdateVolume(String strCameraID, SpeakItem.UpdateVolume updateVolume) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.setUpdateVolume(updateVolume);
        return 0;
    }

    public static int stopRecord(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.stopRecord();
        return 0;
    }

    public static int Play(String strCameraID, int[] nHandle, int nHighTime, int nLowTime) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.Play(nHandle, nHighTime, nLowTime);
        return 0;
    }

    public static int Stop(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.Stop();
        return 0;
    }

    public static int Pause(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.Pause();
        return 0;
    }

    /**
     * Uses the same notify object from Init as live view does.
     */
    public static int StartPlayback(String strCameraID, int nChannel, int nStreamID, int nUserID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.StartPlayback(nChannel, nStreamID, nUserID, m_notify);
        return 0;
    }

    public static int StopPlayback(String strCameraID, int nChannel, int nStreamID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.StopPlayback(nChannel, nStreamID);
        return 0;
    }

    /**
     * Returns 1 for an unknown ID. Otherwise it returns whatever SendCMD returns, so a result of 1
     * from SendCMD is ambiguous.
     */
    public static int SendCameraCMD(String strCameraID, int cmd_start, int nRequestID, byte[] pData, int nLen) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        strCameraID = ci.GetCameraID();
        LogUtils.i("VKCmd", "CameraManager SendCameraCMD() cmd " + cmd_start);
        return ci.SendCMD(cmd_start, nRequestID, pData, nLen);
    }

    /**
     * Valid only after Init has started the network checker.
     */
    static String GetLocalIP() {
        return m_networkChecker.GetLocalIP();
    }

    /**
     * Only triggers the scan. Found devices arrive later through CameraManagerReader as handler
     * messages.
     */
    public static int Scan() {
        p2ptransdk.P2PClientScan();
        return 0;
    }

    /**
     * 开启保存视频
     */
    public static int startSaveVideo(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.startSaveVideo();
        return 0;
    }

    /**
     * 关闭保存视频
     */
    public static int stopSaveVideo(String strCameraID) {
        int nIndex = FindCamera(strCameraID);
        if (nIndex == -1)
            return 1;

        CameraItem ci = m_lstCamera.get(nIndex);
        ci.closeSaveVideo();
        return 0;
    }
}
