/*
 * Reassembles one video NAL unit from fragment packets into a buffer that begins with a 00 00 00
 * 01 start code. putFragData must be called for each packet in order. A start packet resets the
 * buffer and writes the type byte from getFragNaluType, and later packets append the payload that
 * follows a 21-byte header. getFragData then checks that the packet count covers the numbered
 * range from start to end. If it does, it returns the shared FrameEntity, which points at the
 * internal buffer.
 */
package com.galranix.auvilink.decode;

import com.galranix.auvilink.utils.LogUtils;

public class FragParser {
    private final static String TAG = FragParser.class.getSimpleName();

    /**
     * Bytes 0 to 3 hold the start code set in the constructor and are never overwritten, because
     * writes begin at index 4.
     */
    private byte[] mVideoBuf = new byte[LinearBuffer.MAX_NALU_SIZE]; // frame
    private int videoIdx = 4;

    private long pStart = 0; //packet start
    private long pEnd = 0; //packet end
    private long pCnt = 0;

    private int fragHeaderLen = 21;
    private int fragDataLen = 0;

    private FrameEntity mFrame; //return frame

    public FragParser() {
        mVideoBuf[0] = 0x00;
        mVideoBuf[1] = 0x00;
        mVideoBuf[2] = 0x00;
        mVideoBuf[3] = 0x01;
        mFrame = new FrameEntity();
    }

    public int putFragData(byte[] rtppack, int rtppackLen) {
        FrameType ft = RtpUtils.getRefType(rtppack);
        int nalun = RtpUtils.getNaluNum(rtppack);
        int vSeq = RtpUtils.getVSeqNum(rtppack);

        int dataLen = rtppackLen - fragHeaderLen;
        // A start packet's payload goes at index 5 because index 4 takes the type byte, so the
        // bounds check uses that offset.
        int destIdx = RtpUtils.isNaluStart(rtppack) ? 5 : videoIdx;
        // For example, a 1400-byte packet gives dataLen 1379 and is kept only if 1379 bytes fit
        // after destIdx. A dropped packet leaves every counter unchanged.
        if (dataLen < 0 || rtppackLen > rtppack.length || dataLen > mVideoBuf.length - destIdx) {
            log("====>drop frag pack, len=" + rtppackLen + ", idx=" + destIdx);
            return videoIdx;
        }

        pCnt++;

        if (RtpUtils.isNaluStart(rtppack)) {
            if (ft == FrameType.TYPE_IDR) {
            }

            videoIdx = 4;
            pStart = RtpUtils.getPackNum(rtppack);
            // Counting restarts at the first packet of a new unit, which discards any partly built
            // one.
            pCnt = 1;

            byte tmp = RtpUtils.getFragNaluType(rtppack);
            mVideoBuf[videoIdx++] = tmp;

            fragDataLen = rtppackLen - fragHeaderLen;
            System.arraycopy(rtppack, fragHeaderLen, mVideoBuf, videoIdx, fragDataLen);
            videoIdx += fragDataLen;

            mFrame.setPStart(pStart);
            mFrame.mPCnt = 1;
        } else {
            if (RtpUtils.isNaluEnd(rtppack)) {
                pEnd = RtpUtils.getPackNum(rtppack);
                if (mFrame.getType() == FrameType.TYPE_IDR) {
                    long rtpTS = RtpUtils.getTimeStamp(rtppack) / 1000 - 600; //rtp时间戳
                    long nowTS = System.currentTimeMillis();
                }

                mFrame.setPEnd(pEnd);
            }

            fragDataLen = rtppackLen - fragHeaderLen;
            System.arraycopy(rtppack, fragHeaderLen, mVideoBuf, videoIdx, fragDataLen);
            videoIdx += fragDataLen;

            mFrame.setType(ft);
            mFrame.setVSeqNum(vSeq);
            mFrame.setNaluNum(nalun);
            mFrame.mPCnt++;
        }

        return videoIdx;
    }

    long e;
    long s;

    public FrameEntity getFragData() {
        FrameEntity ret = null;
        if (isComplete()) {
            // The frame shares mVideoBuf, so the next start packet overwrites its data.
            // LinearBuffer keeps a copy through copyFrom.
            mFrame.setFragData(mVideoBuf, videoIdx);
            ret = mFrame;

            if (mFrame.getType() == FrameType.TYPE_IDR) {
                e = System.currentTimeMillis();
                log("----->get idr, spend=" + (e - s) + "ms,len=" + mFrame.length() + ",pStart=" + mFrame.getPStart() +
                        ",pEnd=" + mFrame.getPEnd() + ",pCnt=" + mFrame.getPCnt());
                s = e;
            }
        }
        return ret;
    }

    private boolean isComplete() {
        boolean ret = false;
        // For example, packets 100 to 104 need pCnt 5. pCnt is zeroed either way, so a second
        // check without new packets fails.
        if (pEnd - pStart + 1 == pCnt) {
            ret = true;
            pCnt = 0;
        } else {
            log("====>lost frag pack, s=" + pStart + ", e=" + pEnd + ", cnt=" + pCnt);
            pCnt = 0;
        }
        return ret;
    }

    private void log(Object o) {
        LogUtils.d(TAG, "" + o);
    }
}
