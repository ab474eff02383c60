/*
 * The fields are plain strings, and the setters neither parse nor check them, so callers store
 * eventTime and the rest as text that is already formatted. The primary key id comes from
 * EntityBase.
 */
package com.galranix.auvilink.bean;

/**
 * An alarm event received by push (cmd 17), kept in the "event" database.
 */
public class EventBean extends EntityBase {
	private String deviceId;
	private String eventTime;
	private String recmode;
	private String eventTittle;
	private String eventContent;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getRecmode() {
		return recmode;
	}

	public void setRecmode(String recmode) {
		this.recmode = recmode;
	}

	public String getEventTittle() {
		return eventTittle;
	}

	public void setEventTittle(String eventTittle) {
		this.eventTittle = eventTittle;
	}

	public String getEventContent() {
		return eventContent;
	}

	public void setEventContent(String eventContent) {
		this.eventContent = eventContent;
	}
}
