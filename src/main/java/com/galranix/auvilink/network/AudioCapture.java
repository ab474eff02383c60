/*
 * Captures 8 kHz mono 16-bit microphone audio on its own thread in reads of up to 640 bytes,
 * passes each read through AudioProcess.Nearend, and hands the processed bytes with a 1 to 7 level
 * to the IAudioCaptureNotify given to Start. Calls must go Create, Start, Stop, Delete: run uses
 * the AudioRecord built in Create, and Delete releases it. Start and Stop coordinate with the
 * capture thread through the volatile m_isEnd and m_isRunning flags.
 */
package com.galranix.auvilink.network;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.galranix.auvilink.network.fisheye.AudioProcess;
import com.galranix.auvilink.utils.LogUtils;

@SuppressLint("NewApi")
public class AudioCapture implements Runnable {

	/**
	 * Receives the processed buffer, the byte count read and the level from calculateVolume;
	 * HandleCapture ignores the returned value.
	 */
	public interface IAudioCaptureNotify {
        public int OnAudioCapture(byte[] pBuffer,int nLength,int nGain);
    }
    private IAudioCaptureNotify m_notify = null;

    private byte[] m_buffer = null;
    /**
     * 640 bytes hold 320 16-bit samples, which is 40 ms of audio at 8000 Hz.
     */
    private byte[] m_out = new byte[640];
    private AudioRecord m_AudioRecord = null;
    private int m_recBufSize = 0;

    private volatile boolean  m_isRunning = false;
    private volatile boolean  m_isEnd = true;
    private Thread  m_thread = null;
    
    /**
     * Returns 0 even after a successful read, so run pauses 10 ms after every pass.
     */
    private int HandleCapture(){
        int nLength=m_AudioRecord.read(m_buffer, 0, 640);
        if(nLength<=0){
            return 0;
        }
      //判断音量    
        LogUtils.d("testRecord", "分贝值:" + calculateVolume(m_buffer));

        //调用audio处理
        AudioProcess.Nearend(m_buffer,m_out,nLength);
        
        // The level is taken over all 640 bytes of m_out, not only the nLength bytes just read.
        m_notify.OnAudioCapture(m_out,nLength,calculateVolume(m_out));
        return 0;
    }

    /**
     * Reads little-endian 16-bit samples and treats values at or above 0x8000 as negative, using
     * 0xffff minus the value as their magnitude.
     */
    private int calculateVolume(byte[] buffer) {
        double sumVolume = 0.0;
        int mult = 2;
        for (int i = 0; i < buffer.length; i += mult) {
            int data1 = buffer[i] & 0xff;
            int data2 = buffer[i + 1] & 0xff;

            //转成16位数，高八位左移八位
            int temp = data1 + (data2 << 8);

            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }
            sumVolume += Math.abs(temp);
        }

        // Dividing by twice the byte count gives a quarter of the per-sample mean; for example,
        // 640 bytes whose magnitudes sum to 128000 give 100.
        final double avgVolume = sumVolume / buffer.length / 2;

        //换算成1到7级的音量
        int volume = (int) (10 * (Math.log10(1 + avgVolume)));
        volume =  volume/3;
        if(volume>7){
            volume = 7;
        }
        if(volume<1){
            volume = 1;
        }
        
        return volume;
    }
    
    @Override
    public void run() {
        try{
        m_AudioRecord.startRecording();
        AudioProcess.StartSpeak();
        while(!m_isEnd){
            int nActionCount = HandleCapture();
            if(nActionCount<=0){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        if(m_AudioRecord!=null){
            m_AudioRecord.stop();
            AudioProcess.StopSpeak();
        }
        m_isRunning = false;
        }catch(Exception e){
            m_isRunning = false;
        }
    }
    
    public int Create(){
    	 m_recBufSize = AudioRecord.getMinBufferSize(8000,  
                 AudioFormat.CHANNEL_IN_MONO,//单声道
                 AudioFormat.ENCODING_PCM_16BIT);//量化位数 16BIT
        // The recorder's internal buffer is four times the reported minimum for this format.
        m_AudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_recBufSize * 4);  
        m_buffer = new byte[640];
        return 0;
    }
    public int Delete(){
        try{
            if(m_AudioRecord!=null){
                m_AudioRecord.release();
                m_AudioRecord = null;
            }
        }catch(Exception e){
            
        }
        return 0;
    }
    public int Start(IAudioCaptureNotify notify){
        m_notify = notify;
        m_isRunning = true;
        m_isEnd = false;
        m_thread = new Thread(this);
        m_thread.start(); 
        return 0;
    }
    /**
     * Acts only while capture is running: it joins the thread, then waits for m_isRunning to
     * clear; an interrupt abandons the wait.
     */
    public int Stop(){
        try{
            if(!m_isEnd){
                m_isEnd = true;
                m_thread.join();
                while (m_isRunning){
                    Thread.sleep(10);
                }
            }
        }catch(InterruptedException e){
        }
        return 0;
    }
}
