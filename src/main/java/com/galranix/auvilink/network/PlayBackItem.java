/*
 * Plays back a remote stream: a worker thread pulls frames from a native reader, decodes video and
 * audio through two native decoders, and hands the decoded bytes to an IStreamNotify. Create must
 * come before Start, because Start binds the new session to the reader that Create made. Start
 * then builds the decoders and launches run, which calls HandleStream until Stop sets m_isEnd.
 * Stop joins the thread before freeing the session and decoders, and Delete calls Stop while a
 * session is open.
 */
package com.galranix.auvilink.network;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.galranix.auvilink.decode.MyVideoHandler;
import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.utils.LogUtils;

import de.greenrobot.event.EventBus;

import p2ptran.sdk.p2ptransdk;

public class PlayBackItem implements Runnable {

	MyVideoHandler mVideoHandler;
	private int replayBuffSize = 100;	//定义缓冲区大小
	private int nOffset = 0;//调节亮度

	private int mCount  = 0;
	private Bundle mBundle = null;
	/**
	 * Static, so all instances share one event object; HandleStream creates it on first use and
	 * reuses it for every post.
	 */
	private static TestEvent mEvent = null;
	long startTime2 = SystemClock.uptimeMillis();

	int totalSize = 0;
	long startTime = SystemClock.uptimeMillis();

	public class CPicture
	{
		public int mWidth;
		public int mHeight;
		public int[] m_buffer = new int[4718592];
	}
	
	BufferIn m_bufferIn = new BufferIn(4718592);
	

	/**
	 * Allocated by Start and reused for every decoded video and audio frame, so each notify
	 * callback gets an array that the next HandleStream call overwrites.
	 */
	private byte[] m_buffer = null;
	private volatile boolean m_isRunning = false;
	/**
	 * Volatile because Stop writes it on the caller's thread while run reads it on the worker.
	 */
	private volatile boolean m_isEnd = true;
	private Thread m_thread = null;

	private int m_frameDecoder = 0;
	private int m_frameAudioDecoder = 0;
	private int m_client = 0;
	private int m_session = 0;
	private int m_reader = 0;
	private IStreamNotify m_notify = null;
	private int m_nUserID = 0;
	/**
	 * While true, video frames are read but not decoded. A frame whose video type is 1 clears it,
	 * and a backlog of 30 or more frames, or Stop, sets it again.
	 */
	private boolean m_bWaitForIFrame = true;

	public int getReplayBuffSize() {
		return replayBuffSize;
	}

	public void setReplayBuffSize(int replayBuffSize) {
		this.replayBuffSize = replayBuffSize;
	}

	public void setnOffset(int nOffset) {
		this.nOffset = nOffset;
	}

	public PlayBackItem()
	{
		m_session = 0;
		m_client = 0;
		m_reader = 0;		
	}
	
	/**
	 * Returns 0 when the reader has no frame, so run sleeps. Returns 1 after one frame has been
	 * handled and freed.
	 */
	private int HandleStream()
	{
 		int nFrameCount = 0;
 
 		if(mEvent == null){
			mEvent = new TestEvent("com.auvilink.replay.seek");
		}


 		 if(mBundle == null) {
 			 mBundle = new Bundle();
		 }
 		int pFrame = p2ptransdk.P2PReaderGetFrame(m_reader);
		if(pFrame == 0)	return 0;
		
		int lennn = p2ptransdk.P2PFrameGetLength(pFrame);
		handleFlowRate(lennn);


		//get the nFrameCount with jni
		nFrameCount = p2ptransdk.P2PReaderGetSize(m_reader);


 		int nLength = p2ptransdk.P2PFrameGetLength(pFrame);		
		m_bufferIn.Reset();
		p2ptransdk.P2PFrameGetData(pFrame, m_bufferIn.m_pBuffer, nLength);
		m_bufferIn.GetShortFromByteBuffer();
		
		short cInfoType = m_bufferIn.GetShortFromByteBuffer();	//1:图像	2：音频
		int nPTS1 = m_bufferIn.GetIntFromByteBuffer();
		int nPTS2 = m_bufferIn.GetIntFromByteBuffer();
		long nowTime2 =  SystemClock.uptimeMillis();
		// Posts at most once per 1000 ms and never for a zero high timestamp; the same bundle and
		// event are refilled each time.
		if(nowTime2-startTime2 > 1000 && nPTS1 != 0){

			startTime2 = nowTime2;
			mBundle.putInt("highTime",nPTS1);
			mBundle.putInt("lowTime",nPTS2);
			mEvent.set_bundle(mBundle);
			EventBus.getDefault().post(mEvent);
		}

    	
		switch(cInfoType)
		{
		case 1:
		{
			// With 30 or more frames queued, this video frame is dropped undecoded and decoding
			// waits for the next type-1 frame.
			if(nFrameCount >= 30)
			{
				m_bWaitForIFrame = true;
			}
			else
			{			
				short nVideoType = m_bufferIn.GetShortFromByteBuffer();
				m_bufferIn.GetShortFromByteBuffer();
				int nWidth = m_bufferIn.GetIntFromByteBuffer();
				int nHeight = m_bufferIn.GetIntFromByteBuffer();
				m_bufferIn.GetIntFromByteBuffer();
				
				if(nVideoType == 1) 
				{
					//收到i帧使能开关
					 m_bWaitForIFrame = false; 
				}					
				
				if(m_bWaitForIFrame == false)
				{
					// The Y offset from setnOffset is pushed to the decoder before every decode,
					// so a new value applies from the next frame.
					p2ptransdk.P2PSetYOffset(m_frameDecoder, nOffset);
					LogUtils.d("setnOffset","nOffset:"+nOffset);
					int nResult = p2ptransdk.P2PFrameDecode(m_frameDecoder, pFrame);
					if(nResult > 0)
					{ 						
						int nHeadLength = p2ptransdk.P2PGetResultHeaderLength(m_frameDecoder);
						m_bufferIn.Reset();
						p2ptransdk.P2PGetResultHeader(m_frameDecoder, m_bufferIn.m_pBuffer, nHeadLength);
						
						// skip the header fields preceding the data length
						m_bufferIn.GetShortFromByteBuffer();
						m_bufferIn.GetShortFromByteBuffer();
						m_bufferIn.GetIntFromByteBuffer();
						m_bufferIn.GetIntFromByteBuffer();
						m_bufferIn.GetIntFromByteBuffer();
						m_bufferIn.GetIntFromByteBuffer();
						m_bufferIn.GetIntFromByteBuffer();
						
						// The length field follows the skipped fields, so the read order above
						// must match the decoder's result header layout.
						int nDataLen = m_bufferIn.GetIntFromByteBuffer();
						p2ptransdk.P2PGetResultByteData(m_frameDecoder, m_buffer, nDataLen); 
						m_notify.OnImageData(m_buffer, nWidth, nHeight, m_nUserID, m_buffer.length);
						p2ptransdk.P2PReleaseResultData(m_frameDecoder);
					}
				}

			}
			
			break;
		}
		case 2:
		{
			m_bufferIn.GetShortFromByteBuffer();
			m_bufferIn.GetShortFromByteBuffer();
			m_bufferIn.GetIntFromByteBuffer();
			
			int nResult = p2ptransdk.P2PFrameDecode(m_frameAudioDecoder, pFrame);
	 		if(nResult > 0)
	 		{ 						
	 			int nHeadLength = p2ptransdk.P2PGetResultHeaderLength(m_frameAudioDecoder);
	 			m_bufferIn.Reset();
	 			p2ptransdk.P2PGetResultHeader(m_frameAudioDecoder, m_bufferIn.m_pBuffer, nHeadLength);
				
				// skip the header fields preceding the data length
				m_bufferIn.GetShortFromByteBuffer();
				m_bufferIn.GetShortFromByteBuffer();
				m_bufferIn.GetIntFromByteBuffer();
				m_bufferIn.GetIntFromByteBuffer();
				m_bufferIn.GetShortFromByteBuffer();
				m_bufferIn.GetShortFromByteBuffer();
				int nDataLen = m_bufferIn.GetIntFromByteBuffer();
				p2ptransdk.P2PGetResultByteData(m_frameAudioDecoder, m_buffer, nDataLen);
				m_notify.OnAudioData(m_buffer, nDataLen, m_nUserID);
	 		}
			break;
		}
		default:
			break;
		}
		// Reached on every path once a frame was obtained, including unknown info types.
		p2ptransdk.P2PReaderFreeFrame(pFrame);
		return 1;
	}

	/**
	 * Adds length to a running byte count. Once more than 1000 ms have passed since the last
	 * report, it sends the count in KiB as message 1010 and resets. For example, 3,145,728 bytes
	 * gives 3072; other calls return 0.
	 */
	public int handleFlowRate(int length){
		totalSize += length;
		long nowTime =  SystemClock.uptimeMillis();
		int str = 0;
		if(nowTime-startTime > 1000){
			startTime = nowTime;
			str=(totalSize)/1024;
			Message message = new Message();
			message.obj = str;
			message.what = 1010;
			AppConst.getInstance().m_msgHandler.sendMessage(message);
			totalSize = 0;
		}
		return str;
	}



	private void msleep(int ms)
	{
		try
		{				
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		// Sleeps 10 ms only when no frame was available, so a busy stream is drained without
		// pauses.
		while(!m_isEnd)
		{
			int nActionCount = HandleStream();
			
			if(nActionCount <= 0)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
		
		m_isRunning = false;
	}

	public int Create()
	{
		m_reader = p2ptransdk.P2PCreateReader();
		return 0;
	}
	
	public int Delete()
	{
		if(m_session != 0)
		{
			Stop();
		}
		
		if(m_reader != 0)
		{
			p2ptransdk.P2PDeleteObject(m_reader);
			m_reader = 0;
		}
		
		return 0;
	}
	
	public int Start(int client, int nChannel, int nStreamID, int nUserID, IStreamNotify notify)
	{
		m_nUserID = nUserID;
		m_notify = notify;
		m_buffer = new byte[4718592];
		
		
		m_client = client;
		
		// Builds a 12-byte block of three ints (3, 0, 0) that is passed to the session as its
		// parameters.
		BufferOut bufferOut = new BufferOut(12);
		bufferOut.SetIntToByteBuffer(3);
		bufferOut.SetIntToByteBuffer(0);
		bufferOut.SetIntToByteBuffer(0);
		m_frameDecoder = p2ptransdk.P2PCreateFrameDecoder(1, 100, 512000);
		m_frameAudioDecoder = p2ptransdk.P2PCreateFrameDecoder(10, 0, 1024);
		// The session reads from m_reader, which must come from Create; none of the returned
		// handles are checked here.
		m_session = p2ptransdk.P2PCreateSession(m_client, 3, m_reader, bufferOut.m_pBuffer, 12, 1, replayBuffSize);
		mVideoHandler = MyVideoHandler.getInstance();

		m_isRunning = true;
		m_isEnd = false;
		m_thread = new Thread(this);
		m_thread.start();

		return 0;
	}

	public int Stop()
	{
		if(m_session != 0)
		{
			m_isEnd = true;
			
			try {
				// The worker must be finished before the session and decoders below are deleted,
				// since HandleStream uses them.
				m_thread.join();
				
				while(m_isRunning == true)
				{
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
			}

			if(m_session != 0)
			{
				p2ptransdk.P2PDeleteObject(m_session);
				m_session = 0;
			}
			
			if(m_frameDecoder != 0)
			{
				p2ptransdk.P2PDeleteFrameDecoder(m_frameDecoder);
				m_frameDecoder = 0;
			}
			
			if(m_frameAudioDecoder != 0)
			{
				p2ptransdk.P2PDeleteFrameDecoder(m_frameAudioDecoder);
				m_frameAudioDecoder = 0;
			}
			m_bWaitForIFrame = true;
		}
		
		return 0;
	}	
}
