/*
 * Writes stream frames into an MP4 file through the native MP4 calls. StartRecord opens a file
 * named by the current time under external storage and stores its handle. OnAudio and OnVideo
 * append and flush each frame while the handle is nonzero. StopRecord clears the handle, closes
 * the file and posts its path on EventBus.
 */
package com.galranix.auvilink.network;

import android.os.Bundle;
import android.os.Environment;

import com.galranix.auvilink.event.TestEvent;

import de.greenrobot.event.EventBus;

import java.io.File;

import p2ptran.sdk.p2ptransdk;

public class RecordItem {

	private int m_hMP4File = 0;

	private String mFilePath;

	
	/**
	 * Synchronized with SetFileHandle, so an append never overlaps a handle change.
	 */
	public synchronized int OnAudio(int pFrame)
	{
		if(m_hMP4File != 0)
		{
			p2ptransdk.MP4AddFrame(m_hMP4File, pFrame);
			p2ptransdk.MP4Flush(m_hMP4File);
		}
		
		return 0;
	}

	public synchronized int OnVideo(int pFrame)
	{
		if(m_hMP4File != 0)
		{
			p2ptransdk.MP4AddFrame(m_hMP4File, pFrame);
			p2ptransdk.MP4Flush(m_hMP4File);
		}
		
		return 0;
	}
	
	public synchronized int SetFileHandle(int hMP4File)
	{
		m_hMP4File = hMP4File;
		
		return 0;
	}
	
	public boolean IsStarted()
	{
		if(m_hMP4File != 0)
		{
			return true;
		}
		
		return false;
	}

	public int StartRecord(){


		String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/JJhome/";
		File path = new File(SavePath);
		if (!path.exists()) {
			path.mkdirs();
		}
		long name = System.currentTimeMillis();
		mFilePath = SavePath + name + ".mp4";
		// Whatever handle MP4Open returns is stored and returned; a zero handle leaves OnAudio and
		// OnVideo doing nothing.
		int hFile = p2ptransdk.MP4Open(mFilePath, 512000, 3);

		p2ptransdk.MP4SetFrameRate(hFile, 15);

		SetFileHandle(hFile);

		return m_hMP4File;
	}
	
	public void StopRecord()
	{
		// The handle is cleared through the synchronized setter before closing, so a concurrent
		// append waits and then sees 0 instead of a closed file.
		int hFile =  m_hMP4File;
		SetFileHandle(0);	
		if(hFile != 0)
		{
			p2ptransdk.MP4Close(hFile);
			TestEvent mEvent = new TestEvent("com.auvilink.recording.success");
			Bundle mBundle = new Bundle();
			mBundle.putString("recording_mp4_path",mFilePath);
			mEvent.set_bundle(mBundle);
			EventBus.getDefault().post(mEvent);
		}
	}	
}
