/*
 * Pulls frames from a native p2ptransdk reader on a worker thread and parses each frame's 12-byte
 * header from m_bufferIn. Video frames go to recording and to a native frame decoder, whose output
 * YUVItem polls on its own thread; audio frames are decoded and their bytes are passed to
 * IStreamNotify.OnAudioData. Start passes the reader made by Create into session creation, so
 * Create comes first. Stop sets m_isEnd, joins the thread, then frees the session and decoders;
 * Delete calls Stop if a session is open and then frees the reader. startSaveVideo and
 * closeSaveVideo hand the recorder's file handle to the audio item, so its audio is written to the
 * same recording.
 */
package com.galranix.auvilink.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.view.Surface;

import com.galranix.auvilink.decode.MyVideoHandler;
import com.galranix.auvilink.decode.fh.MyMediaCodec;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.LogUtils;

import java.util.LinkedList;
import java.util.Queue;

import p2ptran.sdk.p2ptransdk;

public class StreamItem implements Runnable {
    private static final String TAG = "StreamItem";

    private static MediaCodec mCodec;
    public static final int PACK_SIZE = 4718592;
    /**
     * Integer arithmetic: 4718592 / 3 = 1572864, times 2 gives 3145728.
     */
    public static final int PACK_RGB_SIZE = PACK_SIZE / 3 * 2;
    private static final int MSG_SEND_DATA = 0;
    private byte[] bytes;
    private MyMediaCodec mMediaCodec;
    MyVideoHandler mVideoHandler;
    /**
     * Passed as the last argument of P2PCreateSession, so a change only takes effect on the next
     * Start.
     */
    private int liveBuffSize = 160;
    private String mInputUrl = "rtmp://YOUR_BIZ_ID.livepush.myqcloud.com/live/YOUR_STREAM_KEY?bizid=YOUR_BIZ_ID";

    private boolean isOpenRtmp=false;
    private int nOffset = 0;

    private Queue<byte[]> queue = new LinkedList<>();

    public int getLiveBuffSize() {
        return liveBuffSize;
    }

    public void setLiveBuffSize(int liveBuffSize) {
        this.liveBuffSize = liveBuffSize;
    }

    private void log(Object o){
        LogUtils.d(TAG,o+"");
    }

    /**
     * Holds one 1 MiB raw frame at a time; video and audio parsing reuse it, and the audio path
     * overwrites it with the decoder's result header.
     */
    BufferIn m_bufferIn = new BufferIn(1024 * 1024);
    private boolean m_bWaitForIFrame = true;
    /**
     * Allocated with PACK_SIZE bytes in Start; receives decoded audio before it is handed to the
     * notify callback.
     */
    private byte[] m_buffer = null;
    /**
     * Volatile because the worker thread clears it and Stop polls it from the caller's thread.
     */
    private volatile boolean m_isRunning = false;
    private volatile boolean m_isEnd = true;
    private Thread m_thread = null;
    private int m_frameDecoder = 0;
    private int m_frameAudioDecoder = 0;
    private int m_client = 0;
    private int m_session = 0;
    private int m_reader = 0;
    private IStreamNotify m_notify = null;
    private RecordItem m_recordItem = new RecordItem();

    private int m_nUserID = 0;

    private int m_hmp4file = 0;
    private boolean isOpenVideo=false;
    private boolean isFirstFrame=true;
    private int m_mp4time=0;
    private boolean waitMp4IFrame =true;
    private boolean m_bRecord=false;
    private YUVItem m_YUVItem = new YUVItem();
    private AudioStreamItem m_audioItem = new AudioStreamItem();
    private Surface mSurface;
    private Context mContext;

    private SharedPrefHelper spfs;

    public StreamItem(Context context) {
        mContext=context;
        m_bWaitForIFrame = true;
        m_session = 0;
        m_client = 0;
        m_reader = 0;
        spfs=SharedPrefHelper.getInstance(context);
    }

    /**
     * Applied through P2PSetYOffset just before each video frame is decoded, so a new value
     * affects the next decoded frame.
     */
    public void setnOffset(int nOffset) {
        this.nOffset = nOffset;
    }


    @SuppressLint("NewApi")
    private int HandleStream() {
        // Returns 1 whenever a frame was taken from the reader, even if it is rejected, so run
        // only sleeps when the reader is empty. Every taken frame is freed, either on the early
        // return or after the switch.
        int nAction = 0;
        int hFrame = p2ptransdk.P2PReaderGetFrame(m_reader);
        if (hFrame != 0) {
            nAction++;
            int nFrameCount = p2ptransdk.P2PReaderGetSize(m_reader);
            int nLen = p2ptransdk.P2PFrameGetLength(hFrame);
            // Frames larger than the 1 MiB parse buffer are freed unread.
            if (nLen < 0 || nLen > m_bufferIn.m_pBuffer.length) {
                p2ptransdk.P2PReaderFreeFrame(hFrame);
                return nAction;
            }
            m_bufferIn.Reset();
            p2ptransdk.P2PFrameGetData(hFrame, m_bufferIn.m_pBuffer, nLen);
            // Header layout: a short that is skipped, the type short, then two skipped ints, 12
            // bytes in total.
            m_bufferIn.GetShortFromByteBuffer();
            short nType = m_bufferIn.GetShortFromByteBuffer();
            m_bufferIn.GetIntFromByteBuffer();
            m_bufferIn.GetIntFromByteBuffer();

            FlowRateCount.getInstance().handleFlowRate(nLen,nType);

            switch (nType) {
                case 1: {
                    // Too many queued frames: drop them and wait for the next key frame
                    if (nFrameCount >= 30) {
                        m_bWaitForIFrame = true;
                        break;
                    }

                    // The sign type is read at offset 12; a value of 1 clears the wait flag, so
                    // decoding restarts only from such a frame after a drop or a Stop.
                    int signType = m_bufferIn.GetShortFromByteBuffer();
                    m_bufferIn.GetShortFromByteBuffer();
                    m_bufferIn.GetIntFromByteBuffer();
                    m_bufferIn.GetIntFromByteBuffer();
                    m_bufferIn.GetIntFromByteBuffer();
                    if (signType == 1) {
                        m_bWaitForIFrame = false;
                    }

                    if (!m_bWaitForIFrame) {
                        byte flag2 = m_bufferIn.m_pBuffer[0x20];
                        flag2 = (byte) (flag2 & 0x1f);

                        p2ptransdk.P2PSetYOffset(m_frameDecoder, nOffset);
                        // Recording sees the frame before the decoder, and only once decoding is
                        // allowed.
                        m_recordItem.OnVideo(hFrame);
                        p2ptransdk.P2PFrameDecode(m_frameDecoder, hFrame);
                    }
                }
                    break;
                case 2: {
                    // 处理音频
                    m_bufferIn.GetShortFromByteBuffer();
                    m_bufferIn.GetShortFromByteBuffer();
                    m_bufferIn.GetIntFromByteBuffer();

                    m_recordItem.OnAudio(hFrame);

                    int nSize = p2ptransdk.P2PFrameDecode(m_frameAudioDecoder, hFrame);
                    if (nSize > 0) {
                        // The audio decoder's output is described by a result header whose payload
                        // length sits at offset 20, after a short, a short, two ints, a short and
                        // a short.
                        nLen = p2ptransdk.P2PGetResultHeaderLength(m_frameAudioDecoder);
                        if (nLen <= 0 || nLen > m_bufferIn.m_pBuffer.length) {
                            break;
                        }
                        m_bufferIn.Reset();
                        p2ptransdk.P2PGetResultHeader(m_frameAudioDecoder, m_bufferIn.m_pBuffer, nLen);
                        m_bufferIn.GetShortFromByteBuffer();
                        m_bufferIn.GetShortFromByteBuffer();
                        m_bufferIn.GetIntFromByteBuffer();
                        m_bufferIn.GetIntFromByteBuffer();
                        m_bufferIn.GetShortFromByteBuffer();
                        m_bufferIn.GetShortFromByteBuffer();
                        nLen = m_bufferIn.GetIntFromByteBuffer();
                        // The payload must fit in m_buffer (PACK_SIZE bytes); otherwise it is
                        // skipped without notifying.
                        if (nLen <= 0 || nLen > m_buffer.length) {
                            break;
                        }
                        p2ptransdk.P2PGetResultByteData(m_frameAudioDecoder, m_buffer, nLen);
                        m_notify.OnAudioData(m_buffer, nLen, m_nUserID);
                    }
                }
                break;
                default:
                    break;
            }
            p2ptransdk.P2PReaderFreeFrame(hFrame);
        }
        return nAction;
    }

    /**
     * Sleeps for the given milliseconds; an interrupt is printed and ignored.
     */
    private void msleep(int paramInt) {
        long l = paramInt;
        try {
            Thread.sleep(l);
            return;
        } catch (InterruptedException localInterruptedException) {
            localInterruptedException.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Exits once Stop sets m_isEnd, and sleeps 10 ms only when no frame was available, to
        // avoid a busy loop.
        while (true) {
            if (m_isEnd) {
                break;
            }

            int nAction = HandleStream();
            if (nAction <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        // Stop waits on this flag after join.
        m_isRunning = false;
    }

    public int Create() {
        m_reader = p2ptransdk.P2PCreateReader();
        m_audioItem.Create();
        m_YUVItem.Create();
        LogUtils.d("onevent", "m_reader:" + m_reader + " threadid:" + Thread.currentThread().getId());
        return 0;
    }

    public int Delete() {
        // Stop runs first so that the worker threads no longer touch the decoders and the session
        // when the reader is freed.
        if (this.m_session != 0) {
            Stop();
        }
        m_YUVItem.Delete();
        m_audioItem.Delete();
        if (this.m_reader != 0) {
            p2ptransdk.P2PDeleteObject(this.m_reader);
            LogUtils.d("onevent", "m_reader:" + m_reader + " threadid:" + Thread.currentThread().getId());
            this.m_reader = 0;
        }
        return 0;
    }

    public int Start(int client, int channel, int streamID, int nUserID, IStreamNotify notify) {
        try {
            // Returns -1 while a previous Start is still running.
            if (!this.m_isEnd) {
                return -1;
            }
            m_nUserID = nUserID;
            m_notify = notify;
            this.m_buffer = new byte[PACK_SIZE];
            this.m_client = client;
            // Session parameter block of three ints (2, 0, 0), 12 bytes, matching the length
            // passed to P2PCreateSession.
            BufferOut bufOut = new BufferOut(12);

            bufOut.SetIntToByteBuffer(2);
            bufOut.SetIntToByteBuffer(0);
            bufOut.SetIntToByteBuffer(0);

            // 1024*500 is 512000, the same size the Surface overload passes.
            this.m_frameDecoder = p2ptransdk.P2PCreateFrameDecoder(1, 100, 1024*500);
            this.m_frameAudioDecoder = p2ptransdk.P2PCreateFrameDecoder(0xa, 0, 1024);
            this.m_session = p2ptransdk.P2PCreateSession(this.m_client, 1, this.m_reader, bufOut.m_pBuffer, 12, 1, liveBuffSize);

            m_audioItem.Start(m_client, channel, streamID, nUserID, 20, notify);
            // YUVItem polls this same decoder handle for decoded pictures.
            m_YUVItem.Start(m_frameDecoder, m_notify);

            m_isRunning = true;
            m_isEnd = false;
            this.m_thread = new Thread(this);
            this.m_thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception returns -1, even if some native objects were already created above.
            return -1;
        }
        return 0;

    }

    /**
     * Unlike the other overload, this one does not check m_isEnd.
     */
    public int Start(int client, int channel, int streamID, int nUserID, IStreamNotify notify, Surface mSurface) {
        {
            m_nUserID = nUserID;
            m_notify = notify;
            this.m_buffer = new byte[PACK_SIZE];
            this.m_client = client;
            BufferOut bufOut = new BufferOut(12);

            bufOut.SetIntToByteBuffer(2);
            bufOut.SetIntToByteBuffer(0);
            bufOut.SetIntToByteBuffer(0);

            this.m_frameDecoder = p2ptransdk.P2PCreateFrameDecoder(1, 100, 512000);
            this.m_frameAudioDecoder = p2ptransdk.P2PCreateFrameDecoder(0xa, 0, 1024);
            this.m_session = p2ptransdk.P2PCreateSession(this.m_client, 1, this.m_reader, bufOut.m_pBuffer, 12, 1, liveBuffSize);

            m_audioItem.Start(m_client, channel, streamID, nUserID, 20, notify);
            m_YUVItem.Start(m_frameDecoder, m_notify);

            this.mSurface=mSurface;
            m_isRunning = true;
            m_isEnd = false;
            this.m_thread = new Thread(this);
            this.m_thread.start();
        }

        return 0;
    }

    public int Stop() {
        // Does nothing unless a session is open, so repeated calls are harmless.
        if (this.m_session != 0) {
            // Set before join so that run leaves its loop and join can return.
            m_isEnd = true;
            try {
                this.m_thread.join();
                while (m_isRunning) {
                    Thread.sleep(1);
                }
            } catch (InterruptedException ex) {

            }
            // The YUV poller is stopped before the frame decoder it reads from is deleted below.
            m_YUVItem.Stop();
            if (this.m_session != 0) {
                p2ptransdk.P2PDeleteObject(this.m_session);
                this.m_session = 0;
            }
            m_audioItem.Stop();
            if (this.m_frameDecoder != 0) {
                p2ptransdk.P2PDeleteFrameDecoder(this.m_frameDecoder);
                this.m_frameDecoder = 0;
            }
            if (this.m_frameAudioDecoder != 0) {
                p2ptransdk.P2PDeleteFrameDecoder(this.m_frameAudioDecoder);
                this.m_frameAudioDecoder = 0;
            }
            // The next Start then ignores video until a frame with sign type 1 arrives.
            this.m_bWaitForIFrame = true;
        }
        return 0;
    }

    public void closeSaveVideo() {
        m_recordItem.StopRecord();
        m_audioItem.setSaveVideoAudio(false,0);
    }

	public void startSaveVideo(){
        // The handle returned by the recorder is shared with the audio item, which writes audio
        // into it; closeSaveVideo passes 0 instead.
        int m_hMP4File = m_recordItem.StartRecord();
		m_audioItem.setSaveVideoAudio(true,m_hMP4File);
	}

    public class CPicture {
        /**
         * PACK_SIZE ints, which is 4718592 × 4 = 18874368 bytes per instance.
         */
        public int[] m_buffer = new int[PACK_SIZE];
        public int mWidth;
        public int mHeight;
    }

}
