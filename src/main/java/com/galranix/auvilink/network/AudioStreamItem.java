/*
 * Receives one channel's audio over a p2ptransdk session. Start drains the reader, creates a frame
 * decoder and a session bound to that reader, then launches a thread that pulls frames, parses
 * their headers, decodes audio frames and passes the PCM with the user id to
 * IStreamNotify.OnAudioData. When setSaveVideoAudio enables saving, each raw audio frame is also
 * appended to the MP4 handle. Create must precede Start; Stop frees the decoder and session, and
 * Delete frees the reader afterwards.
 */
package com.galranix.auvilink.network;

import p2ptran.sdk.p2ptransdk;

public class AudioStreamItem implements Runnable{
    
    /**
     * Reused for both the frame header and the decoder's result header; Reset rewinds it before
     * each parse.
     */
    BufferIn m_bufferIn = new BufferIn(0x400);
    /**
     * Decoded PCM is copied here only when its length fits in these 1024 bytes.
     */
    private byte[] m_bufferByte = new byte[1024];
    private volatile boolean  m_isRunning = false;
    private volatile boolean  m_isEnd = true;
    private Thread  m_thread = null;
    private int m_frameAudioDecoder = 0;
    private int    m_client = 0;
    private int    m_session= 0;
    private int    m_reader = 0;
    private int      m_nUserID = 0;
    private IStreamNotify m_notify = null;

	private boolean isSaveVideo;
	private int m_hMP4File;
    
    public AudioStreamItem(){
        m_session= 0;
        m_client = 0;
        m_reader = 0;
    }
    /**
     * Returns 0 when the reader has no frame, making run sleep 10 ms, and 1 after handling a frame
     * of any type so the next one is read at once.
     */
    private int HandleStream(){
        //整桢
        int frame = p2ptransdk.P2PReaderGetFrame(m_reader);
        if(frame==0){
            return 0;
        }
        //读取帧数据
        int nLength = p2ptransdk.P2PFrameGetLength(frame);
        m_bufferIn.Reset();
        // The length is clamped to between 0 and the buffer size, so a larger frame is truncated
        // instead of overrunning the copy.
        p2ptransdk.P2PFrameGetData(frame, m_bufferIn.m_pBuffer, Math.max(0, Math.min(nLength, m_bufferIn.m_pBuffer.length)));
        
        // The frame header is two shorts and two ints, 12 bytes, and only the command type is
        // kept.
        m_bufferIn.GetShortFromByteBuffer();           //通道号
        int nType = m_bufferIn.GetShortFromByteBuffer();            //命令类型
        m_bufferIn.GetIntFromByteBuffer();             //时间戳包的数量
        m_bufferIn.GetIntFromByteBuffer();             //时间戳
        
        //流量计算
        FlowRateCount.getInstance().handleFlowRate(nLength, nType);  
        
        // Only type 2 is decoded; every other type is counted for flow rate and then freed.
        switch(nType){
            case 2://音频
            	if(isSaveVideo){
            		// Saving uses the undecoded frame, before decoding and while this method still
            		// holds it.
            		OnAudio(frame, m_hMP4File);
                }
            	// These reads only advance m_bufferIn; decoding works on the frame handle, not on
            	// this buffer.
            	m_bufferIn.GetShortFromByteBuffer();       //编码方式
            	m_bufferIn.GetShortFromByteBuffer();         //通道
            	m_bufferIn.GetIntFromByteBuffer();      //周期
                //解码数据
                int dwRet = p2ptransdk.P2PFrameDecode(m_frameAudioDecoder, frame);
                if(dwRet>0){
                    int l = p2ptransdk.P2PGetResultHeaderLength(m_frameAudioDecoder);
                    m_bufferIn.Reset();
                    p2ptransdk.P2PGetResultHeader(m_frameAudioDecoder, m_bufferIn.m_pBuffer,Math.max(0, Math.min(l, m_bufferIn.m_pBuffer.length)));
                    
                    // Twenty bytes of format fields precede the data length, which is the only
                    // result-header value used.
                    m_bufferIn.GetShortFromByteBuffer();         //play type
                    m_bufferIn.GetShortFromByteBuffer();         //channel(mono)
                    m_bufferIn.GetIntFromByteBuffer();           //sample rate
                    m_bufferIn.GetIntFromByteBuffer();           //bit rate
                    m_bufferIn.GetShortFromByteBuffer();         //sample bit
                    m_bufferIn.GetShortFromByteBuffer();         //reserve
                    int     m_nDataLen   = m_bufferIn.GetIntFromByteBuffer();           //length of audio data
                    
                    // A negative or oversized length skips both the copy and the callback.
                    if(m_nDataLen>=0 && m_nDataLen<=m_bufferByte.length){
                        p2ptransdk.P2PGetResultByteData(m_frameAudioDecoder, m_bufferByte,m_nDataLen);
                        m_notify.OnAudioData(m_bufferByte,m_nDataLen,m_nUserID);
                    }
                }
                break;
        }
        // Freed after every frame that was read, audio or not.
        p2ptransdk.P2PReaderFreeFrame(frame);
        return 1;
    }
    
    @Override
    public void run() {
        while(!m_isEnd){
            int nActionCount = HandleStream();
            if(nActionCount<=0){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        m_isRunning = false;
    }
    public int Create(){
        m_reader = p2ptransdk.P2PCreateReader();
        return 0;
    }
    public int Delete(){
        if(m_reader!=0){
            p2ptransdk.P2PDeleteObject(m_reader);
            m_reader = 0;
        }
        return 0;
    }
    public int Start(int client,int nChannel,int nStreamID,int nUserID,int nBufferSize,IStreamNotify notify){
        m_nUserID = nUserID;
        m_notify = notify;
        m_client = client;
        
        int nPacketSize = nBufferSize;
        // The session command is three ints, 2, 0 and 0, 12 bytes in all.
        int nCmdSize = 12;
        BufferOut bf=new BufferOut(nCmdSize);
        bf.SetIntToByteBuffer(2);
        bf.SetIntToByteBuffer(0);
        bf.SetIntToByteBuffer(0);
       
        //清空所有缓存数据
        int frame;
        // Frees frames left in the reader by an earlier session so the new stream starts with
        // fresh data.
        do{
            frame = p2ptransdk.P2PReaderGetFrame(m_reader);
            if(frame!=0){
                p2ptransdk.P2PReaderFreeFrame(frame);
            }
        }while(frame!=0);
        //创建音频解码句柄
        m_frameAudioDecoder = p2ptransdk.P2PCreateFrameDecoder(10,0, 1024);
		
        // Puts the channel in the high 16 bits and 4 in the low bits; channel 3 gives 0x00030004.
        int nSessionID = (nChannel<<16)+0x00000004;//生成通道号和通讯方式
        
        //创建会话，04为音频
        	m_session = p2ptransdk.P2PCreateSession(m_client,nSessionID,m_reader,bf.m_pBuffer,nCmdSize,1,nPacketSize);
       
        m_isRunning = true;
        m_isEnd = false;
        m_thread = new Thread(this);
        m_thread.start();
        
        return 0;
    }
    public int Stop(){
        // Joins the thread before deleting the decoder and session, so HandleStream is no longer
        // using them; the reader survives until Delete.
        if(m_session!=0){
            m_isEnd = true;
            try {
                m_thread.join();
                 while (m_isRunning){
                     Thread.sleep(10);
                 }
            } catch (InterruptedException e) {
            }
            if(m_frameAudioDecoder!=0){
                p2ptransdk.P2PDeleteFrameDecoder(m_frameAudioDecoder);
                m_frameAudioDecoder = 0;
            }
            if(m_session!=0){
                p2ptransdk.P2PDeleteObject(m_session);
                m_session = 0;
            }
        }
        return 0;
    }
    public void setSaveVideoAudio(boolean isSaveVideo, int hMP4File){
    	this.isSaveVideo = isSaveVideo;
    	m_hMP4File = hMP4File;
    }
    /**
     * Adds and flushes the frame each time it is called; a zero handle skips both.
     */
    public int OnAudio(int frame, int hMP4File){
    	if(hMP4File!=0){
    		p2ptransdk.MP4AddFrame(hMP4File, frame);
    		p2ptransdk.MP4Flush(hMP4File);
    	}
    	return 0;
	}
}
