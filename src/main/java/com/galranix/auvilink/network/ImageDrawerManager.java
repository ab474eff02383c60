/*
 * Sends stream callbacks to one drawer and one audio player, both kept in slot 0 of per-slot
 * arrays, and saves JPEG snapshots. A shared static instance is reached through Instant().
 * CreateAllDrawer must run before frames or audio are played. DeleteAllDrawer clears the drawers,
 * so frames that arrive later are dropped. OnJPEGData labels each saved capture with the slot-0
 * camera ID and records it in a database that keeps one row per device.
 */
package com.galranix.auvilink.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.bean.ScreenCaptureBean;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.network.fisheye.OpenGLDrawerFE;
import com.galranix.auvilink.network.fisheye.d3d.OpenGLDrawerWA;
import com.galranix.auvilink.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

public class ImageDrawerManager implements IStreamNotify
{
    /**
     * Contract for the OpenGL renderers created in CreateAllDrawer; this class itself calls only
     * OnFunction and DrawYUV on them.
     */
    public static interface IImageDrawer {
        public View GetView();
        public int Start(boolean bCapture,String bitName,boolean saveBmp);
        public int Stop();
        public int Reset();
        public int DrawYUV(byte[] imageData, int width, int height, int flag);
        public int DrawRGB(int[] rgb, int width, int height);
        public int OnFunction(int iFunction);
        public int setFEConfig(int SrcWidth, int SrcHeight, int DstWidth);
        public void setIGestureInterface(
                IGestureInterface iGestureInterface);

        public int displayModel(int i);

        public void setOnSingleTouchListener(OpenGLDrawer.OnSingleTouchListener l);
        public void setUuid(String uuid);
        public void setM_bCapture(boolean b,String bitName,boolean saveBmp);
        public void setSaveBmp(boolean b);
        public void setBitName(String b);
    }

    public static interface ITouchNotify {
        public int OnTouch(int flag);
    }

    /**
     * Created eagerly when the class loads.
     */
    static ImageDrawerManager m_imgDrawerManager = new ImageDrawerManager();
    public boolean isPlaying = false;
    /**
     * The arrays below read this value during construction, so each holds exactly one slot.
     */
    public int m_nMaxImageDrawerCount = 1;

    public String[] m_strCameraID = new String[m_nMaxImageDrawerCount];
    public AudioPlayer[] m_audioPlayer = new AudioPlayer[m_nMaxImageDrawerCount];
    public IImageDrawer[] m_imageDrawer = new IImageDrawer[m_nMaxImageDrawerCount];
    private int mDisplayMode = 0;
    private Context m_activity = null;

    public static ImageDrawerManager Instant() {
        return m_imgDrawerManager;
    }

    /**
     * Modes 0, 1 and 2 pick the drawer type. Any other mode leaves the drawer slot null, so
     * OnImageData drops frames, but an audio player is still created and started. The earlier
     * player is stopped first.
     */
    public int CreateAllDrawer(Context activity, int DisplayMode) {
        // Set even when the mode matches no drawer type.
        isPlaying = true;
        m_activity = activity;
        mDisplayMode = DisplayMode;
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            if (m_audioPlayer[i] != null) {
                // Stops the previous player so that two players are not running at once.
                m_audioPlayer[i].Stop();
            }
            m_audioPlayer[i] = new AudioPlayer();
            m_audioPlayer[i].Start();
            switch (DisplayMode) {
                case 0:
                    m_imageDrawer[i] = new OpenGLDrawer(m_activity);
                    break;
                case 1:
                    m_imageDrawer[i] = new OpenGLDrawerFE(m_activity);
                    // The fisheye drawer receives OnFunction(0) straight after it is built.
                    m_imageDrawer[i].OnFunction(0);
                    break;    
                case 2:
                    m_imageDrawer[i] = new OpenGLDrawerWA(m_activity);
                    break;
            
            default:
                break;
            }    
        }

        return 0;
    }

    public int DeleteAllDrawer() {
        // Only the drawers are cleared; the audio players keep running and keep receiving
        // OnAudioData.
        isPlaying = false;
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            m_imageDrawer[i] = null;
        }

        return 0;
    }

    public int AddCameraID(int nIndex, String strCameraID) {
        // nIndex must be 0, because any other value is outside the one-slot array and throws.
        m_strCameraID[nIndex] = strCameraID;
        return 0;
    }

    public int DeleteCameraID(int nIndex) {
        m_strCameraID[nIndex] = null;
        return 0;
    }

    public int DeleteCameraID(String strCameraID) {
        // Clears only the first slot that matches, comparing IDs without regard to case.
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            if (m_strCameraID[i].equalsIgnoreCase(strCameraID)) {
                m_strCameraID[i] = null;
                break;
            }
        }
        return 0;
    }

    /**
     * Counts the filled slots, which can only give 0 or 1.
     */
    public int GetCameraCount() {
        int nCount = 0;
        for (int i = 0; i < m_nMaxImageDrawerCount; i++) {
            if (m_strCameraID[i] != null) {
                nCount++;
            }
        }

        return nCount;
    }

    public String GetCameraID(int nIndex) {
        return m_strCameraID[nIndex];
    }

    public int OnImageData(byte[] image, int width, int height, int DrawerIndex,
                           int len) {
        LogUtils.d("ImageDrawerManager", "HandleStream=" + Integer.toString(width) + "x" + Integer.toString(height));
        // DrawerIndex is ignored and slot 0 is always used; len is passed as DrawYUV's flag
        // argument.
        if(image == null || m_imageDrawer[0] == null) return 0;
        m_imageDrawer[0].DrawYUV(image, width, height, len);

        return 0;
    }

    public int OnAudioData(byte[] audio, int len, int DrawerIndex) {
        LogUtils.d("ImageDrawerManager", "OnAudioData=" + Integer.toString(len));
        if(audio == null || m_audioPlayer[0] == null) return 0;
        // Plays len bytes starting at offset 0.
        m_audioPlayer[0].SendData(audio, 0, len);
        return 0;
    }

    public int OnJPEGData(byte[] JPEG, int Flag, int PTSSecond, int PTSMSecond, int len, int DrawerIndex) {
        // Decoding starts at byte 28 and reads len bytes, so the buffer must hold at least 28 +
        // len bytes. The result is null if the data cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeByteArray(JPEG, 28, len);

        String fileName = "/JJhome/";
        String SavePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + fileName;

        File path = new File(SavePath);
        // Each capture gets a unique name from the current time in milliseconds, such as
        // <storage>/JJhome/<millis>.jpg.
        String filepath = SavePath + System.currentTimeMillis() + ".jpg";
        File file = new File(filepath);

        LogUtils.d("savebmp", "filepath" + filepath);

        FileOutputStream fOut = null;
        try {
            if (!path.exists()) {
                path.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            fOut = new FileOutputStream(file);
            // A null bitmap throws here, and the catch block then deletes the empty file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            TestEvent e = new TestEvent("com.auvilink.device.capture");
            Bundle bundle = new Bundle();
            // Subscribers to TestEvent receive the decoded bitmap under the key "device_capture".
            bundle.putParcelable("device_capture", bitmap);
            e.set_bundle(bundle);
            EventBus.getDefault().post(e);
            //把本地的图片加入媒体库中
            Intent intent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            // Asks the media scanner to index the new file so that gallery apps can see it.
            AppConst.getInstance().sendBroadcast(intent);

            ScreenCaptureBean screenCaptureBean = new ScreenCaptureBean();
            // File type 1 marks the capture; the device ID comes from slot 0 and is null if no
            // camera ID was added.
            screenCaptureBean.setDeviceId(m_strCameraID[0]);
            screenCaptureBean.setFileType(1);
            screenCaptureBean.setImgPath(filepath);
            updateScreenImgDB(screenCaptureBean);
        } catch (Exception e) {
            e.printStackTrace();
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ignored) {
                }
            }
            if (bitmap == null) {
                file.delete();
            }
        }

        return 0;
    }

    protected void updateScreenImgDB(ScreenCaptureBean screenCaptureBean) {
        try {
            DbUtils db = DbUtils.create(AppConst.getInstance(), "captureimginfo");
            db.configAllowTransaction(true);
            db.configDebug(false);
            // If a row exists for this device, every row for that device is deleted before saving,
            // so the table keeps only the latest capture per device.
            ScreenCaptureBean tmpbean = db.findFirst(Selector.from(ScreenCaptureBean.class).where("deviceId", "=", screenCaptureBean.getDeviceId()));
            if(tmpbean == null) {
                db.save(screenCaptureBean);
            }else {
                db.delete(ScreenCaptureBean.class,
                        WhereBuilder.b("deviceId", "==", screenCaptureBean.getDeviceId()));
                db.save(screenCaptureBean);
            }

        }catch (DbException e){
            // Database errors are only printed, and the saved image file stays on disk.
            e.printStackTrace();
        }
    }
}
