/*
 * Holds process-wide native audio handles in static fields and passes sample buffers through them.
 * Start creates one audioaecmsdk handle plus a capture and a player handle each of audioagcsdk and
 * audionsmsdk, and Stop deletes the nonzero ones and resets them to 0. Farend handles playback
 * samples and feeds the shared audioaecmsdk handle, while Nearend handles captured samples against
 * that same handle. modePlayer and modeCapture pick the stages for each path, and until Start runs
 * the zero handle turns both paths into plain copies.
 */
package com.galranix.auvilink.network.fisheye;

import audio.aecm.audioaecmsdk;
import audio.agc.audioagcsdk;
import audio.nsm.audionsmsdk;

public class AudioProcess {

    /**
     * Picks the Farend stages from 0 to 3; other values leave farend_buf unwritten.
     */
    public static int modePlayer=1 ;
    /**
     * Picks the Nearend stages; values above 1 also make Farend pass playback samples to
     * m_hAGCCapture.
     */
    public static int modeCapture=3;
    public static int m_hAGCCapture=0;
    public static int m_hAGCPlayer=0;

    public static int m_hNSCapture=0;
    public static int m_hNSPlayer=0;

    /**
     * Zero means not created, and both paths then just copy.
     */
    public static int m_hAEC=0;

    /**
     * When false, Start and Stop do nothing and both paths only copy.
     */
    public static boolean m_bEnable=true;
    /**
     * Last audioaecmsdk.getstate value, refreshed after each processed Nearend call.
     */
    public static int m_echo=0;
    /**
     * While false, Farend copies without feeding any handle; Nearend ignores this flag.
     */
    public static boolean m_bSpeaking=false;

    /**
     * Assigns fresh handles without deleting old ones, so call Stop before starting again.
     */
    public static  int Start(int nAntiDrop, String strLogDir)
    {
        if(m_bEnable) {
            m_hAEC = audioaecmsdk.create(8000, 0, strLogDir, 0, 3, 0);

            m_hAGCCapture = audioagcsdk.create(8000, 2, 20, 1);
            m_hAGCPlayer = audioagcsdk.create( 8000, 2, 20, 1);

            m_hNSCapture = audionsmsdk.create(8000);
            m_hNSPlayer = audionsmsdk.create(8000);
        }
        return 0;
    }
    public static int Stop()
    {
        if(m_bEnable) {

            // Each handle is deleted only if nonzero and then zeroed, so a second Stop deletes
            // nothing.
            if(m_hNSPlayer!=0) {
                audionsmsdk.delete(m_hNSPlayer);
                m_hNSPlayer=0;
            }

            if(m_hNSCapture!=0) {
                audionsmsdk.delete(m_hNSCapture);
                m_hNSCapture=0;
            }


            if(m_hAGCCapture!=0) {
                audioagcsdk.delete(m_hAGCCapture);
                m_hAGCCapture=0;
            }

            if(m_hAGCPlayer!=0) {
                audioagcsdk.delete(m_hAGCPlayer);
                m_hAGCPlayer=0;
            }

            if(m_hAEC!=0) {
                audioaecmsdk.delete(m_hAEC);
                m_hAEC=0;
            }
        }
        return 0;
    }
    public static int StartSpeak(){
        m_bSpeaking=true;
        return  0;
    }
    public static int StopSpeak(){
        m_bSpeaking=false;
        return  0;
    }
    public static int Farend(byte[] data,byte[] farend_buf, int len){
        if (!m_bEnable){
            System.arraycopy(data,0,farend_buf,0,len);
        }
        else if (m_hAEC==0) {
            System.arraycopy(data, 0, farend_buf, 0, len);
        }
        else if(!m_bSpeaking)
        {
            System.arraycopy(data, 0, farend_buf, 0, len);
        }
        else if(audioaecmsdk.getfreesize(m_hAEC)<2)
        {
            return 0;
        }
        else {

            if (modeCapture > 1) {
               audioagcsdk.addfarend(m_hAGCCapture, data, len);
            }

            switch (modePlayer) {
                case 0:
                    System.arraycopy(data, 0, farend_buf, 0, len);
                    break;
                case 1:
                    System.arraycopy(data, 0, farend_buf, 0, len);
                    audioaecmsdk.farend(m_hAEC, data, len);
                    break;
                case 2:
                    audioagcsdk.process(m_hAGCPlayer, data, farend_buf, len,0);
                    audioaecmsdk.farend(m_hAEC, farend_buf, len);
                    break;
                // NS output goes to farend_buf, AGC writes back into data, and the copy leaves
                // both buffers holding the processed samples, so the caller's data changes.
                case 3:
                    audionsmsdk.process(m_hNSPlayer, data, farend_buf, len);
                    audioagcsdk.process(m_hAGCPlayer, farend_buf, data, len,0);
                    System.arraycopy(data, 0, farend_buf, 0, len);

                    audioaecmsdk.farend(m_hAEC, farend_buf, len);
                    break;
            }
        }
        return 1;
    }

    //录音采样数据处理
    public static  int Nearend(byte[] data, byte[] nearend_buf, int len){
        if (!m_bEnable){
            System.arraycopy(data,0,nearend_buf,0,len);
        }
        else if (m_hAEC==0) {
            System.arraycopy(data, 0, nearend_buf, 0, len);
        }
        else {
           int gapEcho=40;

            switch (modeCapture) {
                case 0:
                    System.arraycopy(data, 0, nearend_buf, 0, len);
                    break;
                case 1:
                    audioaecmsdk.nearend(m_hAEC, data, nearend_buf, len, gapEcho);
                    break;
                // Like case 3 without the NS step; the copy moves the AGC result into nearend_buf.
                case 2:
                    audioagcsdk.addnearend(m_hAGCCapture, data, len);
                    audioaecmsdk.nearend(m_hAEC, data, nearend_buf, len, gapEcho);
                    audioagcsdk.process(m_hAGCCapture, nearend_buf, data, len, audioaecmsdk.getstate(m_hAEC));
                    System.arraycopy(data, 0, nearend_buf, 0, len);
                    break;
                // Default path: data goes through audioaecmsdk into nearend_buf, then back into
                // data through the capture AGC using the current state, then through the capture
                // NS into nearend_buf.
                case 3:
                    audioagcsdk.addnearend(m_hAGCCapture, data, len);
                    audioaecmsdk.nearend(m_hAEC, data, nearend_buf, len, gapEcho);
                    audioagcsdk.process(m_hAGCCapture, nearend_buf, data, len, audioaecmsdk.getstate(m_hAEC));
                    audionsmsdk.process(m_hNSCapture, data, nearend_buf, len);
                    break;
            }
            m_echo = audioaecmsdk.getstate(m_hAEC);

        }
        return 0;
    }
    /**
     * Reads from the shared handle, so it is meaningful only between Start and Stop.
     */
    public static int getrealdelay()
    {
       return audioaecmsdk.getdelay(m_hAEC);
    }
}
