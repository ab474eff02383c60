/*
 * Carries one assembled frame: its data and used length, its type, its sequence and fragment
 * numbers, and the first, last and count of its packets. setFragData and setSingleData keep a
 * reference to the caller's array, while copyFrom makes an independent copy.
 */
package com.galranix.auvilink.decode;

public class FrameEntity {
    private byte[] mData = null;
    private int mDataLen = 0;

    private FrameType mType = FrameType.TYPE_NULL;

    private int mVSeqNum; //video sequence
    private int mNaluNum; //fragmentation total num

    private long mPStart = 0, mPEnd = 0; //packet start-end
    public long mPCnt = 0; //packet count

    /**
     * Copies only the first length() bytes into a new array, along with the type and the two
     * numbers. Packet start, end and count are not copied.
     */
    public void copyFrom(FrameEntity src) {
        int l = src.length();
        mData = new byte[l];
        mDataLen = l;

        mType = src.getType();

        mVSeqNum = src.getVSeqNum();
        mNaluNum = src.getNaluNum();

        System.arraycopy(src.getData(), 0, mData, 0, l);
    }

    public void setFragData(byte[] data, int len) {
        mData = data;
        mDataLen = len;
    }

    public void setSingleData(byte[] data, int len) {
        mData = data;
        mDataLen = len;
    }

    public void setType(FrameType type) {
        mType = type;
    }

    public byte[] getData() {
        return mData;
    }

    public int length() {
        return mDataLen;
    }

    public FrameType getType() {
        return mType;
    }

    public void setVSeqNum(int vSeq) {
        mVSeqNum = vSeq;
    }

    public int getVSeqNum() {
        return mVSeqNum;
    }

    public void setNaluNum(int n) {
        mNaluNum = n;
    }

    public int getNaluNum() {
        return mNaluNum;
    }

    public long getPStart() {
        return mPStart;
    }

    public void setPStart(long s) {
        this.mPStart = s;
    }

    public long getPEnd() {
        return mPEnd;
    }

    public void setPEnd(long e) {
        this.mPEnd = e;
    }

    public long getPCnt() {
        return mPCnt;
    }

    /**
     * This takes an int although the field is long. FragParser also changes the public mPCnt
     * directly.
     */
    public void setPCnt(int c) {
        this.mPCnt = c;
    }
}
