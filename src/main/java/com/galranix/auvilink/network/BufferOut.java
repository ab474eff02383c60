package com.galranix.auvilink.network;

/**
 * Sequential writer into a public byte array; m_nPos is the number of bytes written.
 * Integers are little-endian, as BufferIn reads them; strings are fixed-width, NUL-padded fields.
 */
public class BufferOut {
	public byte[] m_pBuffer;
	public int m_nPos = 0;

	public BufferOut(int capacity) {
		m_pBuffer = new byte[capacity];
	}

	public void SetbyteToByteBuffer(byte b) {
		m_pBuffer[m_nPos++] = b;
	}

	public void SetShortToByteBuffer(short s) {
		m_pBuffer[m_nPos++] = (byte) s;
		m_pBuffer[m_nPos++] = (byte) (s >> 8);
	}

	public void SetIntToByteBuffer(int v) {
		m_pBuffer[m_nPos++] = (byte) v;
		m_pBuffer[m_nPos++] = (byte) (v >> 8);
		m_pBuffer[m_nPos++] = (byte) (v >> 16);
		m_pBuffer[m_nPos++] = (byte) (v >> 24);
	}

	public void SetByteArrayToByteBuffer(byte[] data) {
		System.arraycopy(data, 0, m_pBuffer, m_nPos, data.length);
		m_nPos += data.length;
	}

	/**
	 * Writes the text into a field of exactly len bytes, padded with NULs (longer text is cut).
	 */
	public void SetStringToByteBuffer(String s, int len) {
		byte[] b = s == null ? new byte[0] : s.getBytes();
		System.arraycopy(b, 0, m_pBuffer, m_nPos, Math.min(b.length, len));
		for (int i = b.length; i < len; i++) {
			m_pBuffer[m_nPos + i] = 0;
		}
		m_nPos += len;
	}
}
