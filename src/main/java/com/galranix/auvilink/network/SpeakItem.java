/*
 * Sends microphone audio to a peer. Start opens a session on the client, and only if the session
 * handle is nonzero it starts AudioCapture with this object as listener. Each OnAudioCapture
 * callback encodes the captured bytes, sends them over the session, and forwards positive volume
 * levels to the optional UpdateVolume. Stop halts capture and deletes the session.
 */
package com.galranix.auvilink.network;

import com.galranix.auvilink.utils.LogUtils;

import p2ptran.sdk.p2ptransdk;

public class SpeakItem implements AudioCapture.IAudioCaptureNotify {
    private AudioCapture audioCapture = new AudioCapture();
    public UpdateVolume updateVolume;

    public UpdateVolume getUpdateVolume() {
        return updateVolume;
    }

    public void setUpdateVolume(UpdateVolume updateVolume) {
        this.updateVolume = updateVolume;
    }

    public interface UpdateVolume{
        void updateVolume(int volume);
    }
	
	public SpeakItem()
	{
	}
	
	private int nAudioEncodeType = 0;

	private int m_client = 0;	
	private int m_session = 0;
	
	public int Start(int client, int nChannel, int nStreamID, int localBufferSize, int nUserID)
	{
		m_client = client;
		
		// Only one int is written, and only its 4 bytes are passed as the session parameters.
		BufferOut bufferOut = new BufferOut(8);
		bufferOut.SetIntToByteBuffer(1);
		m_session = p2ptransdk.P2PCreateSession(m_client, 2, 0, bufferOut.m_pBuffer, 4, localBufferSize, 1);

		if(m_session != 0)
		{
			audioCapture.Create();
			audioCapture.Start(this);
		}
		
		return 0;
	}

	public int Stop()
	{
		try
		{

			if(m_session != 0)
			{
				audioCapture.Stop();
				audioCapture.Delete();
				
				p2ptransdk.P2PDeleteObject(m_session);
				m_session = 0;
			}
		}
		catch(Exception e)
		{
		}
		
		return 0;
	}

	public void setAudioEncodeType(int nAudioEncodeType)
	{
		this.nAudioEncodeType = nAudioEncodeType;
	}

	/**
	 * Encodes only when nAudioEncodeType is 0 or 1, re-running AEInit on each call; otherwise, or
	 * for null or empty input, it returns -1. The output is half the input length, so 640 captured
	 * bytes send 320. nLen is only logged.
	 */
	public int sendDate(byte []dataIn,int nLen)
	{
		byte []dataOut;
		int result = -1;
		LogUtils.d("jjhome record ",nLen+"");

		if(dataIn == null || dataIn.length == 0)
			return result;
		if(nAudioEncodeType == 0 || nAudioEncodeType == 1)
		{
			p2ptransdk.AEInit(nAudioEncodeType);
			dataOut = new byte[dataIn.length / 2];
			p2ptransdk.AEEncode(dataIn, dataOut,dataIn.length);
			LogUtils.d("record",nLen+"");
			result = p2ptransdk.P2PSessionSend(m_session, dataOut, dataOut.length);
		}
		
		return result;
	}

	@Override
	public int OnAudioCapture(byte[] data, int length, int volume) {
		LogUtils.d("audios",length+"");

		sendDate(data,length);
		if(volume >0 && updateVolume != null){
			updateVolume.updateVolume(volume);
		}
		return 0;
	}
}
