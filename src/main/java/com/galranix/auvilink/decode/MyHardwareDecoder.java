/*
 * Decodes an H.264 ("video/avc") stream with Android's MediaCodec, rendering to a Surface and
 * handing decoded YUV frames to an IStreamNotify. The expected order is initDecode, startDecode,
 * one of the feed methods per encoded unit, then closeDecoder. initDecode creates, configures and
 * starts the codec with fixed parameter sets and caches its buffer arrays. startDecode starts a
 * DecodeThread that drains output buffers while isStartPlayer is true, and feed queues input on
 * the caller's thread. doHardDecodeDraw and decodeAndDisplay instead queue input and drain output
 * together on the caller's thread.
 */
package com.galranix.auvilink.decode;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.galranix.auvilink.network.IStreamNotify;
import com.galranix.auvilink.utils.DecodeUtils;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.VersionUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * H264 hardware decoding.
 * Android provide the class MediaCodec to do decode
 */

@SuppressLint("NewApi")
public class MyHardwareDecoder {
	
	private static final String TAG = MyHardwareDecoder.class.getSimpleName();
	private MediaCodec mCodec;	
	private int mWidth, mHeight;
	private Surface mSurface;						
	/**
	 * Volatile because the DecodeThread loop reads it; closeDecoder clears it to end that loop.
	 */
	private volatile boolean isStartPlayer = false;						
	/**
	 * Both arrays are indexed by the indices that the dequeue calls return. The output array is
	 * fetched again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private MediaCodec.BufferInfo mBufferInfo;		
	
        //H264 General Format
	private byte[] header_sps = new byte[]{0, 0, 0, 1, 0x67, 0x4d, 0, 0x20,	
											(byte) 0x8d, (byte) 0x8d, 0x40, 0x28, 0x02, (byte) 0xdd, 0x08, 0x00, 0x00, 0x38, 0x40, 0x00, 0x0a, (byte) 0xfc, (byte) 0x80, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Passed with header_sps as csd-0/csd-1 in initDecode, so the decoder has its parameter sets
	 * before the first frame arrives.
	 */
	private byte[] header_pps = new byte[]{0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * MediaCodec dequeue timeouts are in microseconds, so this waits up to one second.
	 */
	public static final int timeOut = 1000000;	
	private long mFrameCounter = 0;
	
	/**
	 * The length last passed to feed(byte[], int), forwarded as the final argument of OnImageData.
	 */
	private int mDataLen;
	
		int  count=0;

	final BlockingQueue<DecodeDataQueue> queue = new LinkedBlockingQueue<DecodeDataQueue>(100);
	private int apiVersion = VersionUtil.getAndroidSDKVersion();
	
	public class DecodeDataQueue{
		public byte[] mDataBuf;
		public int mBufLen;	
		
		public int mVideoWidth;
		public int mVideoHeight;		
	}

	@SuppressLint("NewApi")
	public MyHardwareDecoder() {
	
	}
	
        //initialize
	public void initDecode(int width, int height, Surface sf){
		

		// Repeated calls are ignored while a codec exists, so the first width, height and surface
		// stay in effect until closeDecoder nulls mCodec.
		if (isStartPlayer || mCodec != null)
			return;		
		mWidth = width;
		mHeight = height;
		mSurface = sf;
		String MIME_TYPE = "video/avc";
		try {
			mCodec = MediaCodec.createDecoderByType(MIME_TYPE);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);



        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps)); //special params
        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));

		// Configuring with a Surface makes releaseOutputBuffer(index, true) draw the frame onto
		// it.
		mCodec.configure(format, mSurface, null, 0);
		mCodec.start();
		mBufferInfo = new MediaCodec.BufferInfo();
		inputBuffers = mCodec.getInputBuffers();
		outputBuffers = mCodec.getOutputBuffers();		
	}
	
	/**
	 * Retries with zero timeouts until an input buffer is free. Each pass renders every ready
	 * output buffer, which frees codec capacity, so the loop spins rather than blocks while the
	 * codec is full. length must fit the input buffer's capacity, or put throws
	 * BufferOverflowException.
	 */
	public void doHardDecodeDraw(byte[] data, int length){				
		if (mCodec == null)
			return;
		
		boolean queued = false;
		while(!queued){
			int decodeStatus = mCodec.dequeueInputBuffer(0);
			if (decodeStatus >= 0) {
				ByteBuffer inputBuffer = inputBuffers[decodeStatus];
				inputBuffer.clear();
				inputBuffer.put(data, 0, length);	
				mCodec.queueInputBuffer(decodeStatus, 0, length, 0, 0);
				queued = true;
			}
			
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();    		
			int outIndex = mCodec.dequeueOutputBuffer(bufferInfo,0);
			// Any negative index ends the drain, including the try-again and format/buffer-change
			// codes.
			while (outIndex >= 0) {
				mCodec.releaseOutputBuffer(outIndex, true);
				outIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);		
			}	
		}
	}	
	
	IStreamNotify mNotify;

	/**
	 * The callback is stored even when the early return fires. A second call while running does
	 * not start another thread.
	 */
	public void startDecode(IStreamNotify notify){
		mNotify = notify;
		if (isStartPlayer || mCodec == null)
			return;
		isStartPlayer = true;
		DecodeThread decodeThread = new DecodeThread();
		decodeThread.start();	
	}
	
	/**
	 * Clearing the flag first lets DecodeThread leave its loop after its current wait. Nulling
	 * mCodec allows initDecode to run again.
	 */
	public void closeDecoder(){
		LogUtils.d("decodestop", "closeDecoder()");
		isStartPlayer = false;
		mFrameCounter = 0;
		if (mCodec != null){
			mCodec.stop();
			mCodec.release();
			mCodec = null;
		}
	}

	public void feed(byte[] buf, int dataLen){
		if (mCodec == null || !isStartPlayer) {
			return;
		}
		mDataLen = dataLen;
		queueInput(buf, dataLen);
	}
	
	private void queueInput(byte[] buf, int dataLen) {
		// On a one-second timeout the data is dropped and only logged.
		int inputIndex = mCodec.dequeueInputBuffer(timeOut);
		if (inputIndex >= 0) {
			long presentationTimeUs = 1000000 * count / 15;

			ByteBuffer buffer = inputBuffers[inputIndex];
			buffer.clear();
			buffer.put(buf, 0, dataLen);
			mFrameCounter ++;

			mCodec.queueInputBuffer(inputIndex, 0, dataLen, 0, 0);
			log("mFrameCounter:" + mFrameCounter);
			count++;
		} else {
			log("dequeueInputBuffer error " + mFrameCounter);
		}
	}
	
	public void feed(FrameEntity f){
		if (isStartPlayer) {
			LogUtils.d("decodestop", "feed()" + isStartPlayer);
			// Copies f.length() bytes of f.getData(); with no input buffer within one second, the
			// frame is dropped.
			int inputIndex = mCodec.dequeueInputBuffer(timeOut);
			if (inputIndex >= 0) {
				long presentationTimeUs = System.currentTimeMillis();
				mFrameCounter ++;
				log("mFrameCounter = " + mFrameCounter);

				ByteBuffer buffer = inputBuffers[inputIndex];
				buffer.clear();
				buffer.put(f.getData(), 0, f.length());
				mCodec.queueInputBuffer(inputIndex, 0, f.length(), 0, 0);
			}else{
				log("dequeueInputBuffer error " + mFrameCounter);
			}		
		}
	}
	
	@SuppressLint("NewApi")
	public int decodeAndDisplay(byte[] data, int length ){
		// If no input buffer is free within one second the data is silently skipped. The output
		// drain still runs without waiting, and the method returns 0 in every case.
		int decodeStatus = mCodec.dequeueInputBuffer(timeOut);
		if (decodeStatus >= 0) {
			ByteBuffer inputBuffer = inputBuffers[decodeStatus];
			inputBuffer.clear();
			inputBuffer.put(data, 0, length);
	        mCodec.queueInputBuffer(decodeStatus, 0, length, 0, 0);
		}
			
		int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo,0);
		while (outIndex >= 0) {
			mCodec.releaseOutputBuffer(outIndex, true);
			outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);	
		}	
		return 0;
	}
	
	private class DecodeThread extends Thread {
		public DecodeThread() {
		}

		public void run() {
			while (isStartPlayer) {
				try {
					if (mCodec != null){
						MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();  
						// The one-second wait means an idle thread re-checks isStartPlayer about
						// once a second.
						int outIndex = mCodec.dequeueOutputBuffer(bufferInfo, timeOut);
						while (outIndex >= 0) {
							long begTime = System.currentTimeMillis();

							try {
							ByteBuffer outputBuffer = outputBuffers[outIndex];
							// Position and limit narrow the buffer to the valid decoded bytes
							// described by bufferInfo.
							outputBuffer.position(bufferInfo.offset);
							outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
							int format = mCodec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);

							// Semi-planar output is converted to planar via DecodeUtils, using the
							// dimensions given to initDecode.
							if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
								if (bytes == null || bytes.length < 100) {
									bytes = new byte[outputBuffer.limit()];
								}
								outputBuffer.get(bytes);
								byte[] yuv420P = DecodeUtils.YUV420SPToYUV420P(bytes, mWidth, mHeight);
								if (mNotify != null) {
									//写数据，传入渲染器
									mNotify.OnImageData(yuv420P, mWidth, mHeight, 0, mDataLen);
								}
							} else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
								if (bytes == null || bytes.length < 100) {
									bytes = new byte[outputBuffer.limit()];
								}
								outputBuffer.get(bytes);
								if (mNotify != null) {
									mNotify.OnImageData(bytes, mWidth, mHeight, 0, mDataLen);
								}
							}
							} finally {
	                    	// In finally, so the buffer goes back to the codec even if conversion
	                    	// or the callback throws.
	                    	mCodec.releaseOutputBuffer(outIndex, true);
							}
							LogUtils.i("VKTo", "" + (System.currentTimeMillis() - begTime));

							outIndex = mCodec.dequeueOutputBuffer(bufferInfo, timeOut);								
						}
						// After the drain, outIndex is negative. Only the buffers-changed code
						// needs action here, because the cached output array is then stale.
						if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							outputBuffers = mCodec.getOutputBuffers();
						}
					}
				} catch (Exception e) {
					// Catching here keeps the thread alive until isStartPlayer is cleared.
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Reused across frames as the copy target for decoded output.
	 */
	private byte[] bytes;
		
	private void log(Object msg){
		LogUtils.d(TAG, msg + "");
	}
	
}
