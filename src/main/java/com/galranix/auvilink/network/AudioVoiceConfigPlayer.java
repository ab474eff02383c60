/*
 * Writes the PCM handed to SendData straight into an AudioTrack at a sample rate chosen on each
 * Start, with no queue or thread of its own, so writes run on the caller's thread.
 */
package com.galranix.auvilink.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioVoiceConfigPlayer {
		
	 private boolean isPlaying = false;//标记是否已开始播放
	 
	 private int m_nChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	 private int m_nSampBit = AudioFormat.ENCODING_PCM_16BIT;
	   
	
	 private AudioTrack m_AudioTrack = null;//播放器
	     
	       public  AudioVoiceConfigPlayer(){
	            m_AudioTrack = null;
	        }
	       //初始化AudioTrack，包括frequency等音频数据结构
	       public int Start(int frequency){
	    	   int m_nFrequency=frequency;
	    	   // Releases any earlier track first, so Start can be called again to change the
	    	   // rate.
	    	   Stop();
	            int minBufSize = AudioTrack.getMinBufferSize(m_nFrequency, m_nChannel, m_nSampBit);
	            m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_nFrequency, m_nChannel, m_nSampBit, minBufSize, AudioTrack.MODE_STREAM);
	            m_AudioTrack.play();
	            isPlaying = true;
	            return 0;
	        }
	      
	    	//向AudioTrack写入PCM数据
	        public void SendData(byte[] data,int nOffset,int nLength) {
	            if (data == null || data.length == 0) {
	                 return;
	            }
	            
	            // Write failures are ignored, including a call made when no track exists.
	            try{
	            	m_AudioTrack.write(data, nOffset, nLength);
	            }catch(Exception e){
	            	
	            }
	        }
	               
	        public int Stop(){
	        	// isPlaying keeps a second Stop from stopping or releasing the track again.
	        	if(m_AudioTrack!=null && isPlaying){
	        		m_AudioTrack.stop();
	        		m_AudioTrack.release();
	        		m_AudioTrack = null;
	        		isPlaying = false;
	        	}
	        	return 0;
	        }
}
