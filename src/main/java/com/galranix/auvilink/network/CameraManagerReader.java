/*
 * Polls the native P2P reader on a background thread and turns search-result frames into
 * NearbyDeviceBean messages for the handler. Start stores the handle and launches the loop. Each
 * pass of run handles at most one frame through HandleCameraList and sleeps 10 ms only when no
 * frame was waiting. Stop sets the end flag and waits until the thread has exited and cleared the
 * running flag.
 */
package com.galranix.auvilink.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galranix.auvilink.bean.NearbyDeviceBean;
import com.galranix.auvilink.utils.LogUtils;

import p2ptran.sdk.p2ptransdk;

public class CameraManagerReader implements Runnable {
    /**
     * Static, so it is shared by all instances: the handler from the most recently constructed
     * reader receives the messages.
     */
    static Handler m_msgHandler = null;
    private int m_hReader = 0;
    BufferIn m_bufferIn = new BufferIn(100000);
    /**
     * Cleared by the loop thread itself on exit; Stop waits on it. Volatile so the waiting thread
     * sees the change.
     */
    private volatile boolean m_isRunning = false;
    /**
     * Set by Stop to ask the loop to end. Volatile so run sees it without locking.
     */
    private volatile boolean m_isEnd = true;
    private Thread m_thread = null;
    private Context mContext = null;

    CameraManagerReader(Handler msgHandler, Context contex) {
        mContext = contex;
        m_msgHandler = msgHandler;
    }

    int Start(int hReader) {
        m_hReader = hReader;

        m_isRunning = true;
        m_isEnd = false;

        m_thread = new Thread(this);
        m_thread.start();
        return 0;
    }

    /**
     * Requires a prior Start, because m_thread is null until then. An InterruptedException ends
     * the wait early, and the method still returns 0.
     */
    int Stop() {
        m_isEnd = true;
        try {
            m_thread.join();
            while (m_isRunning) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
        }
        return 0;
    }


    /**
     * Returns 1 when a frame was consumed and 0 when none was waiting. Every fetched frame is
     * freed, including those with other message codes.
     */
    public int HandleCameraList() {

        int hFrame = p2ptransdk.P2PReaderGetFrame(m_hReader);
        if (hFrame == 0)
            return 0;

        int nMsg = p2ptransdk.P2PFrameGetMsg(hFrame);

        switch (nMsg) {
            // search result: device ID and IP of a nearby camera
            case 3:
                int nDataLength = p2ptransdk.P2PFrameGetLength(hFrame);
                p2ptransdk.P2PFrameGetData(hFrame, m_bufferIn.m_pBuffer, nDataLength);
                // Resets the read position so parsing starts at the beginning of the data just
                // copied in.
                m_bufferIn.Reset();

                {
                    // Two fixed-width fields are read in order: a 64-wide ID, then a 32-wide IP.
                    // Changing the order or the widths shifts every later field.
                    String strID = m_bufferIn.GetStringFromByteBuffer(64);
                    String strIP = m_bufferIn.GetStringFromByteBuffer(32);

                    LogUtils.d("xm", strID);
                    LogUtils.d("xm", strIP);
                    Message message = new Message();
                    message.what = 1009;
                    NearbyDeviceBean nearbyDeviceBean = new NearbyDeviceBean();
                    nearbyDeviceBean.setDeviceIp(strIP);
                    nearbyDeviceBean.setDeviceUid(strID);
                    message.obj = nearbyDeviceBean;
                    m_msgHandler.sendMessage(message);
                }

                break;

            default:
                break;
        }

        p2ptransdk.P2PReaderFreeFrame(hFrame);
        return 1;
    }

    @Override
    public void run() {
        // Sleeps only when nothing was handled, so a backlog of frames is drained without delay.
        while (!m_isEnd) {
            try {
                int nActionCount = 0;

                nActionCount += HandleCameraList();

                if (nActionCount <= 0)
                    Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        m_isRunning = false;
    }
}
