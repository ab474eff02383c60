/*
 * Plays incoming 16-bit mono 8 kHz PCM through a streaming AudioTrack. SendData copies each chunk
 * into a buffer taken from FrameMemoryFactory and queues it, and a maximum-priority thread
 * repeatedly takes the head frame, runs it through AudioProcess.Farend into m_out, writes the
 * result to the track and returns the buffer to the pool. SendData, Front and Pop all synchronize
 * on this object, so producer and player threads never touch the queue at once. Start creates the
 * pool, the track and the thread; Stop tears them down in the opposite order.
 */
package com.galranix.auvilink.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.galranix.auvilink.network.fisheye.AudioProcess;

import java.util.LinkedList;
import java.util.Queue;

public class AudioPlayer implements Runnable {
	 /**
	  * A queued chunk: m_data is the pool's buffer itself, m_nIndex the slot to free once played,
	  * and m_nLength the count of valid bytes.
	  */
	 public class CAudioFrame{
	        private byte[] m_data;
	        private int m_nIndex;
	        private int m_nLength;

	        CAudioFrame(){
	        }

	        public int GetType(){
	            return 0;
	        }
	        
	    }


	       private volatile boolean m_isRunning = false;
	       private volatile boolean m_isEnd = true;
	       private Thread m_thread = null;
	       /**
	        * Holds at most 25 frames; SendData drops chunks while it is full.
	        */
	       public Queue<CAudioFrame> m_queuePicture = new LinkedList<CAudioFrame>();
	       private FrameMemoryFactory m_memoryFactory = new FrameMemoryFactory(2048);
	    
	       private int m_nFrequency = 8000;
	       private int m_nChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	       private int m_nSampBit = AudioFormat.ENCODING_PCM_16BIT;
	       
	       private byte[] m_out = new byte[640];
	   
	       private AudioTrack m_AudioTrack = null;

	     
	       /**
	        * Only peeks, so the frame stays queued until HandlePlay decides to Pop it.
	        */
	       synchronized CAudioFrame Front(){
	            CAudioFrame audio = null;
	            int nCount = m_queuePicture.size();
	            if(nCount>0){
	            	audio = m_queuePicture.peek();
	            }
	            return audio;
	        }
	        synchronized int Pop(){
	            int nCount = m_queuePicture.size();
	            if(nCount>0){
	            	m_queuePicture.poll();
	            }
	            return 0;
	        }
	        public  AudioPlayer(){
	            m_AudioTrack = null;
	        }
	        public int Start(){
	            // The pool must exist before the thread starts, since SendData draws buffers from
	            // it and HandlePlay returns them.
	            m_memoryFactory.Create(25);
	            int minBufSize = AudioTrack.getMinBufferSize(m_nFrequency, m_nChannel, m_nSampBit);
	            // The track's buffer is the reported minimum for 8000 Hz mono 16-bit; MODE_STREAM
	            // lets write feed it chunk by chunk.
	            m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_nFrequency, m_nChannel, m_nSampBit, minBufSize, AudioTrack.MODE_STREAM);
	            m_AudioTrack.play();

	             m_isRunning = true;
	             m_isEnd = false;
	             m_thread = new Thread(this);
	             m_thread.setPriority(Thread.MAX_PRIORITY);
	             m_thread.start();
	            return 0;
	        }
	        /**
	         * The thread is joined before the queue is cleared and the track released, so
	         * HandlePlay never writes to a released track. A stopped player is not stopped again.
	         */
	        public int Stop(){
	             if(m_thread != null){
	                 m_isEnd = true;
	                 try {
	                     m_thread.join();
	                     while (m_isRunning){
	                     Thread.sleep(10);
	                     }
	                 } catch (InterruptedException e) {
	                 }
	                 m_queuePicture.clear();
	                 if(m_AudioTrack != null){
	                     m_AudioTrack.stop();
	                     m_AudioTrack.release();
	                 }
	                 m_memoryFactory.FreeAllMemory();
	                 m_memoryFactory.Delete();
	                 m_thread = null;
	             }
	            return 0;
	        }
	        /**
	         * Returns without queueing when data is null or empty, or when the pool has no free
	         * buffer and GetMemory returns -1.
	         */
	        public synchronized void SendData(byte[] data,int nOffset,int nLength) {
	            if (data == null || data.length == 0) {
	                 return;
	            }
	            
	            int nIndex = m_memoryFactory.GetMemory(nLength);
	            if(nIndex==-1){
	                return;
	            }
	            
	            if(m_queuePicture.size()<25){
	                CAudioFrame audio = new CAudioFrame();
	                
	                audio.m_nLength = nLength;
	                // The frame shares the pool's buffer rather than owning a copy, so that slot
	                // stays in use until HandlePlay frees m_nIndex.
	                audio.m_data = m_memoryFactory.m_memory[nIndex].m_buffer;
	                audio.m_nIndex = nIndex;
	                System.arraycopy(data, 0, audio.m_data, 0, nLength);
	                
	                m_queuePicture.add(audio);
	            }
	        }
	        
	        /**
	         * Returns 1 when a frame was consumed, so run loops at once; returns 0 when the queue
	         * is empty or Farend returned 0 or less, which keeps the frame for a retry after a 10
	         * ms sleep.
	         */
	        int HandlePlay(){
	            CAudioFrame audio = Front();
	            if(audio!=null){
	            	int total=0;
	            	try {
	            		total=AudioProcess.Farend(audio.m_data,m_out,audio.m_nLength);
		                    //处理未完成时保留该帧，下次再试
		                    if(total<=0){
		                    	return 0;
		                    }
		                    m_AudioTrack.write(m_out, 0, audio.m_nLength);
					} catch (Exception e) {
					}
	            	// Also reached when Farend or write throws, so a frame that fails is dropped
	            	// instead of being retried forever.
	            	Pop();
	                m_memoryFactory.FreeMemory(audio.m_nIndex);
	                return 1;
	            }
	            return 0;
	        }

			@Override
			public void run() {
				  // Exits once Stop sets m_isEnd; clearing m_isRunning afterwards releases the
				  // wait loop in Stop.
				  while(!m_isEnd){
		                int nActionCount = HandlePlay();
		                if(nActionCount<=0){
		                    try {
		                        Thread.sleep(10);
		                    } catch (InterruptedException e) {
		                    }
		                }
		            }
		            m_isRunning = false;
			}
}
