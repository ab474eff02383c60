/*
 * Process-wide singleton that owns a MyHardwareDecoder and the parser and buffer objects around
 * it. init stores the Surface and creates missing members. process starts the decoder, which
 * really happens only on the first call because the decoder ignores repeats, and then feeds each
 * packet's bytes. release sets isStop, closes the decoder, frees the buffers and closes the dump
 * file. After release, startDecode does nothing until init runs again.
 */
package com.galranix.auvilink.decode;

import android.util.Log;
import android.view.Surface;

import com.galranix.auvilink.network.IStreamNotify;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

public class MyVideoHandler {
	
	private static final String TAG = MyVideoHandler.class.getSimpleName();
	private MyHardwareDecoder mDecoder = null;
	private Timer mTimer = null;
	private static final long TIMER_INTERAVAL = 20;	
	private Surface surface;	
	private Queue<byte[]> mQueue = null;
	private RandomAccessFile raf = null;
	private static MyVideoHandler sInstance; 
	
	private int width = 640;
	private int height = 480;
	
	private FragParser mFragParser;
	private SingleParser mSingleParser;
	private LinearBuffer mLinearBuffer;
	
	private boolean isStop = false;
	
	/**
	 * Locking on the class object ensures that concurrent first calls create only one instance.
	 */
	public static MyVideoHandler getInstance(){
		synchronized (MyVideoHandler.class) {
			if (sInstance == null) {
				sInstance = new MyVideoHandler();
			}
			return sInstance;
		}
	}

	/**
	 * process dereferences mDecoder, so init must run before it.
	 */
	public void init(Surface sf) {
		surface = sf;
		isStop = false;
		
		if (mQueue == null) 
			mQueue = new ArrayBlockingQueue<byte[]>(3000);
		if (mDecoder == null)
			mDecoder = new MyHardwareDecoder();
		if (mFragParser == null) 
			mFragParser = new FragParser();
		if (mSingleParser == null) 
			mSingleParser = new SingleParser();
		if (mLinearBuffer == null)
			mLinearBuffer = new LinearBuffer();
	}

	public void startDecode(int width, int height, IStreamNotify notify){
		// Returns without starting after release, before init, or for non-positive sizes such as
		// width 0.
		if (isStop || mDecoder == null || surface == null || width <= 0 || height <= 0)
			return;
		mDecoder.initDecode(width, height, surface);
		mDecoder.startDecode(notify);
	}
	
	public void release(){
		isStop = true;
		if (mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		if (mDecoder != null){
			mDecoder.closeDecoder();
			surface = null;
		}
		if (mLinearBuffer != null) {
			mLinearBuffer.release();
			mLinearBuffer = null;
		}
		if (mQueue != null){
			mQueue = null;
		}
		
		try {
			if(raf != null){
				raf.close();
				raf = null;
			}
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * packNum is the byte count of rtpPack and is passed to feed as the data length.
	 */
	public void process(byte[] rtpPack, int packNum, int width, int height, IStreamNotify notify) {
		startDecode(width, height, notify);
		mDecoder.feed(rtpPack, packNum);
		Log.d(TAG, "length:" + packNum);
	}

	/**
	 * On the first call of a session it deletes the fixed output file and reopens it. Later calls
	 * append to the open file until release closes it.
	 */
	private void saveH264(byte[] data, int len) {
		try {
			if (raf == null) {
				String path = "/sdcard/out2.h264";
				File file = new File(path);
				file.delete();
				log("delete " + file.getName());
				raf = new RandomAccessFile(path, "rw");
			}
			if (raf != null)
				raf.write(data, 0, len);			
		} catch (IOException e) {
			log(e);
			e.printStackTrace();
		}
	}
	
	
	private void log(Object msg){
		Log.d(TAG, ""+msg);
	}
}
