package com.galranix.auvilink.bean;

/**
 * The extras of a push notification: its type and the channel, media and play address it names.
 */
public class JpushBean {
	private String type;
	private String k;
	private String channelId;
	private String mediaId;
	private String playUrl;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setK(String k) {
		this.k = k;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
}
