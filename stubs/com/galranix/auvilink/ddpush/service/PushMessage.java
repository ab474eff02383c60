package com.galranix.auvilink.ddpush.service;

/**
 * Stand-in for the DDPush client library's message (not served by any registry). It lives in the
 * package OnlineService uses it from without an import. The data is the whole datagram:
 * [version][appid][cmd][u16 content length][content], so the content starts at offset 5.
 */
public class PushMessage {

	private final byte[] data;

	public PushMessage(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public int getCmd() {
		return data[2] & 0xff;
	}

	public int getContentLength() {
		return ((data[3] & 0xff) << 8) | (data[4] & 0xff);
	}
}
