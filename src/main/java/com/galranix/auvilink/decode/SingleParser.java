/*
 * Turns a packet carrying one whole NAL unit into an Annex-B frame. putSingleData strips the
 * 19-byte header, copies the payload after the start code that the constructor pre-writes into
 * mVideoBuf, and records the type, sequence byte and NAL count on a reused FrameEntity.
 * getSingleData returns that entity once per put and null otherwise. Buffer and entity are shared,
 * so each put overwrites the frame handed out before.
 */
package com.galranix.auvilink.decode;

import com.galranix.auvilink.utils.LogUtils;

public class SingleParser {
	
	private static final String TAG = SingleParser.class.getSimpleName();
	private static int SINGLE_HEADER_LEN = RtpUtils.RTP_HEADER_LEN;	

	
	private byte[] mVideoBuf;
	private FrameEntity mFrame;
	boolean isNaluOK = false;

	long s, e;
	
	public SingleParser() {
		mVideoBuf = new byte[LinearBuffer.MAX_NALU_SIZE];
		mFrame = new FrameEntity();
		//fill in headflag 0x00 00 00 01
		mVideoBuf[0] = 0x00;
		mVideoBuf[1] = 0x00;
		mVideoBuf[2] = 0x00;
		mVideoBuf[3] = 0x01;
	}
	
	public FrameEntity getSingleData() {
		if (isNaluOK) {
			isNaluOK = false;
			return mFrame;
		} else {
			return null;
		}
	}
	
	
	public int putSingleData(byte[] pack, int num) {
		// Malformed or oversized packets are logged and dropped with 0.
		if (pack == null || num < SINGLE_HEADER_LEN || num > pack.length
				|| num - SINGLE_HEADER_LEN + 4 > mVideoBuf.length) {
			log("drop packet, len = " + num);
			return 0;
		}
		//extract frame infomations
		FrameType frameType = RtpUtils.getRefType(pack);
		int naluNum = RtpUtils.getNaluNum(pack);
		int vseqNum = RtpUtils.getVSeqNum(pack);

		if(frameType == FrameType.TYPE_IDR){
			log("------>get idr, len = " + num);
			long tx = RtpUtils.getTimeStamp(pack) / 1000 - 600;
			long rx = System.currentTimeMillis();
			log("tx = " + tx + ",tx = " + rx + ",cost:" + (rx - tx) + "ms");
		}
		//throw header, add NALU_FLAG
		System.arraycopy(pack, SINGLE_HEADER_LEN, mVideoBuf, 4, num - SINGLE_HEADER_LEN);

		// Frame length is the payload plus the four start-code bytes; a 519-byte packet gives 504.
		mFrame.setSingleData(mVideoBuf, num - SINGLE_HEADER_LEN + 4);

		log("frameType = " + frameType + ", num = " + num);
		mFrame.setType(frameType);
		mFrame.setVSeqNum(vseqNum);
		mFrame.setNaluNum(naluNum);
		isNaluOK = true;
		return mFrame.length();
	}
	
	private void log(Object msg){
		LogUtils.d(TAG, msg + "");
	}
	
}
