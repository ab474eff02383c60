package com.galranix.auvilink.network;

/**
 * A pool of equal-size byte blocks for AudioPlayer: GetMemory hands out the index of a free block
 * (-1 when none is free or the length does not fit), FreeMemory gives it back.
 */
public class FrameMemoryFactory {
	public static class FrameMemory {
		public byte[] m_buffer;
		boolean m_bUsed;
	}

	public FrameMemory[] m_memory = new FrameMemory[0];
	private final int m_nBlockSize;

	public FrameMemoryFactory(int blockSize) {
		m_nBlockSize = blockSize;
	}

	public synchronized int Create(int blockCount) {
		m_memory = new FrameMemory[blockCount];
		for (int i = 0; i < blockCount; i++) {
			m_memory[i] = new FrameMemory();
			m_memory[i].m_buffer = new byte[m_nBlockSize];
		}
		return 0;
	}

	public synchronized int GetMemory(int len) {
		if (len > m_nBlockSize) {
			return -1;
		}
		for (int i = 0; i < m_memory.length; i++) {
			if (!m_memory[i].m_bUsed) {
				m_memory[i].m_bUsed = true;
				return i;
			}
		}
		return -1;
	}

	public synchronized void FreeMemory(int index) {
		if (index >= 0 && index < m_memory.length) {
			m_memory[index].m_bUsed = false;
		}
	}

	public synchronized void FreeAllMemory() {
		for (FrameMemory m : m_memory) {
			m.m_bUsed = false;
		}
	}

	public synchronized void Delete() {
		m_memory = new FrameMemory[0];
	}
}
