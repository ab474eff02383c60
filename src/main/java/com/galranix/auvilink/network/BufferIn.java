package com.galranix.auvilink.network;

/**
 * Sequential reader over a public byte array filled by the device SDK or by FillBuffer.
 * Integers are little-endian (the byte order BufferOut writes and the device stand-in uses);
 * strings are fixed-width, NUL-padded fields.
 */
public class BufferIn {
	public byte[] m_pBuffer;
	private int m_nPos = 0;

	public BufferIn(int size) {
		m_pBuffer = new byte[size];
	}

	public void Reset() {
		m_nPos = 0;
	}

	public void setPos(int pos) {
		m_nPos = pos;
	}

	/**
	 * Copies len bytes to the start of the buffer and rewinds.
	 */
	public void FillBuffer(byte[] src, int len) {
		System.arraycopy(src, 0, m_pBuffer, 0, len);
		m_nPos = 0;
	}

	public byte GetbyteFromByteBuffer() {
		return m_pBuffer[m_nPos++];
	}

	public short GetShortFromByteBuffer() {
		int v = (m_pBuffer[m_nPos] & 0xff) | ((m_pBuffer[m_nPos + 1] & 0xff) << 8);
		m_nPos += 2;
		return (short) v;
	}

	public int GetIntFromByteBuffer() {
		int v = (m_pBuffer[m_nPos] & 0xff) | ((m_pBuffer[m_nPos + 1] & 0xff) << 8)
				| ((m_pBuffer[m_nPos + 2] & 0xff) << 16) | ((m_pBuffer[m_nPos + 3] & 0xff) << 24);
		m_nPos += 4;
		return v;
	}

	/**
	 * Reads a field of len bytes and returns its text up to the first NUL. len 0 reads the rest
	 * of the buffer (up to the first NUL).
	 */
	public String GetStringFromByteBuffer(int len) {
		int end = len == 0 ? m_pBuffer.length : Math.min(m_nPos + len, m_pBuffer.length);
		int n = m_nPos;
		while (n < end && m_pBuffer[n] != 0) {
			n++;
		}
		String s = new String(m_pBuffer, m_nPos, n - m_nPos);
		m_nPos = len == 0 ? n : end;
		return s;
	}

	public byte[] GetBufferFromByteBuffer(int len) {
		byte[] out = new byte[len];
		System.arraycopy(m_pBuffer, m_nPos, out, 0, len);
		m_nPos += len;
		return out;
	}
}
