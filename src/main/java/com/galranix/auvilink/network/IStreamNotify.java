/*
 * Callbacks for decoded video frames, audio buffers and JPEG snapshots, each tagged with a drawer
 * index.
 */
package com.galranix.auvilink.network;

public interface IStreamNotify {
	public int OnImageData(byte[] image, int width, int height, int DrawerIndex,
			int len);

	public int OnAudioData(byte[] audio, int len, int DrawerIndex);
	
	public int OnJPEGData(byte[] JPEG, int Flag, int PTSSecond, int PTSMSecond, int len, int DrawerIndex);
}
