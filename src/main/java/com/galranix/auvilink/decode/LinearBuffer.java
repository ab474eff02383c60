/*
 * Queue of frames between producer and consumer. putNalu appends a private copy, and getNalu moves
 * the oldest frame into the caller's entity and returns its length, or -1 when the queue is empty.
 * release empties the queue, and MAX_NALU_SIZE also sizes FragParser's assembly buffer.
 */
package com.galranix.auvilink.decode;

import com.galranix.auvilink.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class LinearBuffer {
    private final static String TAG = LinearBuffer.class.getSimpleName();
    public static int MAX_NALU_SIZE = 500 * 1024;

    private List<FrameEntity> mNaluList = new ArrayList<FrameEntity>();

    private boolean isPSetOK = false;
    private boolean isIDROK = false;

    private FrameEntity mPset = new FrameEntity();
    private int lastVseqNum; //frame最后值

    public LinearBuffer() {
        mNaluList.clear();
    }

    private void putToList(FrameEntity f) {
        FrameEntity a = new FrameEntity();
        // Copying lets the caller refill its entity, which may share a reused buffer, right after
        // putNalu returns.
        a.copyFrom(f);
        mNaluList.add(a);
    }

    public synchronized void putNalu(FrameEntity f) {
        putToList(f);
        lastVseqNum = f.getVSeqNum();
    }

    public synchronized int getNalu(FrameEntity f) {
        int l = -1;
        if (!mNaluList.isEmpty()) {
            // Frames leave in arrival order. copyFrom allocates again, so the caller's entity
            // never shares the queued array.
            FrameEntity e = mNaluList.get(0);
            f.copyFrom(e);
            l = f.length();

            mNaluList.remove(0);
        }

        return l;
    }

    public int getNaluSize() {
        return mNaluList.size();
    }

    public void release() {
        mNaluList.clear();
        isPSetOK = false;
        isIDROK = false;
    }

    private boolean isPSet(byte[] rtppack) {
        return rtppack[4] == 0x67;
    }

    private boolean isIDR(byte[] rtppack) {
        return rtppack[4] == 0x65;
    }

    private void log(Object o) {
        LogUtils.d(TAG, "" + o);
    }
}
