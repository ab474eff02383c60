/*
 * Static readers for a packet whose custom header is 19 bytes long. Byte 1 holds a sequence byte,
 * bytes 2–9 a sequence number and bytes 10–17 a timestamp. Byte 18 packs a reference type with a
 * NAL count, and the H.264 NAL payload starts at byte 19. No method checks length except
 * makeSingleNalu. Callers must pass at least 20 bytes, or 21 for the FU-A helpers.
 */
package com.galranix.auvilink.decode;

import com.galranix.auvilink.utils.LogUtils;

public class RtpUtils {

	public static final int RTP_HEADER_LEN = 19;	
	public static final int NALU_NUM_OFFSET = 18;
	public static final int NALU_TYPE_OFFSET = 19;
	public static final int NALU_TYPE_SPS = 7;	
	public static final int NALU_TYPE_PPS = 8;
	public static final int NALU_TYPE_SEI = 6;
	public static final int FU_A = 28;
	public static final int SEQUENCE_OFFSET = 2;
	public static final int TIMESTAME_OFFSET = 10;
	
	/**
	 * The NAL type is the low five bits of byte 19. When that equals 28 (FU-A), the real type is
	 * in the next byte's low bits; for example, 0x7C then 0x85 gives 5.
	 */
	public static int getNaluType(byte[] pack){
		int type;
		if ((pack[NALU_TYPE_OFFSET] & 0x1F) == FU_A) {
			type = pack[NALU_TYPE_OFFSET + 1] & 0x1F;
		} else {
			type = pack[NALU_TYPE_OFFSET] & 0x1F;
		}
		return type;
	}
	
	/**
	 * Reads eight bytes big-endian, shifting after each byte except the last. Bytes ending 01 02
	 * with leading zeros give 258, and a top byte of 0x80 or more yields a negative long.
	 */
	public static long getPackNum(byte[] pack) {
		long seqNum = 0;
		seqNum += pack[SEQUENCE_OFFSET + 0] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 1] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 2] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 3] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 4] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 5] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 6] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[SEQUENCE_OFFSET + 7] & 0xFF;
		return seqNum;
	}
	
	public static long getTimeStamp(byte[] pack) {
		long seqNum = 0;
		seqNum += pack[TIMESTAME_OFFSET + 0] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 1] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 2] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 3] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 4] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 5] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 6] & 0xFF;   seqNum = seqNum << 8;
		seqNum += pack[TIMESTAME_OFFSET + 7] & 0xFF;
		return seqNum;
	}
	
	/**
	 * Returns 0 for null arrays, packets shorter than the header, num beyond the array, or output
	 * too small. Otherwise it writes a 00 00 00 01 start code and the payload; num 119 copies 100
	 * bytes and returns 104.
	 */
	public static int makeSingleNalu(byte[] rtpPack, int num, byte[] outBuf) {
		if (rtpPack == null || outBuf == null || outBuf.length < 4
				|| num < 19 || num > rtpPack.length || num - 19 + 4 > outBuf.length) {
			return 0;
		}
		outBuf[0] = 0;
		outBuf[1] = 0;
		outBuf[2] = 0;
		outBuf[3] = 1;
		System.arraycopy(rtpPack, 19, outBuf, 4, num - 19);
		int len = num - 19 + 4;
		return len;
	}	

	public static boolean isSingleNalu(byte[] rtpPack) {
		return (rtpPack[NALU_TYPE_OFFSET] & 0x1F) != FU_A;	
	}
	
	/**
	 * The FU header's 0x80 bit marks the first fragment and 0x40 the last. Both checks are
	 * meaningful only when isSingleNalu is false.
	 */
	public static boolean isNaluStart(byte[] rtpPack) {
		return (rtpPack[NALU_TYPE_OFFSET + 1] & 0x80) > 0;	
	}
	
	public static boolean isNaluEnd(byte[] rtpPack) {
		return (rtpPack[NALU_TYPE_OFFSET + 1] & 0x40) > 0;	
	}
	
	/**
	 * Rebuilds the fragmented unit's NAL header from the F/NRI bits of byte 19 and the type bits
	 * of byte 20.
	 */
	public static byte getFragNaluType(byte[] rtpPack) {
		byte naluType = (byte)((rtpPack[NALU_TYPE_OFFSET] & 0xE0) | (rtpPack[NALU_TYPE_OFFSET + 1] & 0x1F));	
		return naluType;
	}
	
	public static boolean isSPS(byte[] rtpPack) {
		return getNaluType(rtpPack) == NALU_TYPE_SPS;	
	}
	
	public static boolean isPPS(byte[] rtpPack) {
		return getNaluType(rtpPack) == NALU_TYPE_PPS;	
	}
	
	public static boolean isSEI(byte[] rtpPack) {
		return getNaluType(rtpPack) == NALU_TYPE_SEI;	
	}
	
	public static byte getNaluNum(byte[] rtpPack) {
		byte naluNum = (byte)((rtpPack[NALU_NUM_OFFSET] & 0x3F));	
		return naluNum;
	}
	
	/**
	 * Unsigned, so the range is 0–255.
	 */
	public static int getVSeqNum(byte[] rtpPack) {
		return rtpPack[1] & 0xFF;	
	}
	
	/**
	 * The top two bits of byte 18 give 0–3, and every value maps to a type, so TYPE_NULL is never
	 * returned. For example, byte 0x85 gives 2, which is TYPE_2X.
	 */
	public static FrameType getRefType(byte[] rtpPack){	
		FrameType ref = FrameType.TYPE_NULL;	
		int type = (rtpPack[NALU_NUM_OFFSET] & 0xC0);
			
		type = type >> 6;
		LogUtils.d("RtpUtils", "" + type);
		if (type == 0) {	
			ref = FrameType.TYPE_IDR;
		}	
		else if (type == 1){
			ref = FrameType.TYPE_0X;
		}
		else if (type == 2) {
			ref = FrameType.TYPE_2X;
		}	
		else if (type == 3) {	
			ref = FrameType.TYPE_4X;
		}
		return ref;
	}
}
