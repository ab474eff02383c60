/*
 * Polls the native video decoder handle given to Start on its own thread. Each decoded picture's
 * header supplies the width, height and payload length; the YUV bytes are then copied into a
 * preallocated array and passed to IStreamNotify.OnImageData. Stop sets m_isEnd, joins the thread
 * and waits for the loop to finish. Create and Delete only return 0.
 */
package com.galranix.auvilink.network;

import p2ptran.sdk.p2ptransdk;

public class YUVItem implements Runnable{
	/**
	 * A 2048×1536 picture needs exactly 4718592 bytes (2048*1536*3/2), so any picture with more
	 * pixels is rejected by GetFrame.
	 */
	private byte[] m_yuvData = new byte[4718592];
	private int m_hVideoDecoder = 0;
	private BufferIn m_bufferVideo = new BufferIn(1024);
	private volatile boolean m_isRunning = false;
	private volatile boolean m_isEnd = true;
	private Thread m_thread = null;
	private IStreamNotify m_notify = null;	
	
	public YUVItem()
	{
		
	}
	
	/**
	 * Returns 1 when a picture was delivered, so run sleeps only when nothing was ready. The
	 * fourth argument is always 100, and the last one is the byte count.
	 */
	public int HandleStream()
	{
		int[] nWidth = new int[1];
		int[] nHeight = new int[1];
		int rv = GetFrame(m_yuvData, nWidth, nHeight);
		int ret = 0;
		if(rv > 0)
		{
			m_notify.OnImageData(m_yuvData, nWidth[0], nHeight[0], 100, rv);
			ret = 1;
		}
		return ret;
	}
	/**
	 * Returns the number of bytes copied, or 0. The width, height and length are read at offsets
	 * 16, 20 and 24 after three skipped ints and two shorts. A 640×480 picture must report 460800
	 * bytes.
	 */
	public int GetFrame(byte[] yuvData,int[] nWidth, int[] nHeight)
	{
		int ret = 0;
		if(m_hVideoDecoder==0)
			return ret;
		int len = p2ptransdk.P2PGetResultHeaderLength(m_hVideoDecoder);
		// When the header length is invalid, it returns without releasing any result data.
		if(len <= 0 || len > m_bufferVideo.m_pBuffer.length)
			return ret;
		
		m_bufferVideo.Reset();
		p2ptransdk.P2PGetResultHeader(m_hVideoDecoder, m_bufferVideo.m_pBuffer, len);
		m_bufferVideo.GetShortFromByteBuffer();
		m_bufferVideo.GetShortFromByteBuffer();
		m_bufferVideo.GetIntFromByteBuffer();
		m_bufferVideo.GetIntFromByteBuffer();
		m_bufferVideo.GetIntFromByteBuffer();
		nWidth[0] = m_bufferVideo.GetIntFromByteBuffer();
		nHeight[0] = m_bufferVideo.GetIntFromByteBuffer();
		len = m_bufferVideo.GetIntFromByteBuffer();
		// Only accept YUV420 frames of the expected size
		if(len != nWidth[0]*nHeight[0]*3/2)
		{
			p2ptransdk.P2PReleaseResultData(m_hVideoDecoder);
			return 0;
		}
		if(len <= 0 || len > yuvData.length)
		{
			p2ptransdk.P2PReleaseResultData(m_hVideoDecoder);
			return 0;
		}
		p2ptransdk.P2PGetResultByteData(m_hVideoDecoder, yuvData, len);
		// Released after the copy; rejected frames are released above.
		p2ptransdk.P2PReleaseResultData(m_hVideoDecoder);
		ret = len;
		return ret;
	}
	public int Create() 
	{
		return 0;
	}
	public int Delete() 
	{
		return 0;
	}
	@Override	
	public void run() 
	{
		while(true)
		{
			if(m_isEnd)
				break;
			int rv = HandleStream();
			if(rv<=0)
			{
				try 
				{
					Thread.sleep(10);
				} 
				catch (InterruptedException e) 
				{
				}
			}
		}
		m_isRunning = false;
	}
	public int Start(int hVideoDecoder,IStreamNotify notify)
	{
		m_notify = notify;
		m_hVideoDecoder = hVideoDecoder;
		m_isRunning = true;
		m_isEnd = false;
		m_thread = new Thread(this);
		m_thread.start();
		return 0;
	}
	public int Stop()
	{
		// Only stops a running loop; the join comes after m_isEnd is set so that run can exit.
		if(m_isEnd==false)
		{
			m_isEnd = true;
			try 
			{
				m_thread.join();		
				while(m_isRunning)					
				{
					Thread.sleep(10);
				}
			} 
			catch (InterruptedException e) 
			{
				
			}
			
		}
		return 0;
	}
}
