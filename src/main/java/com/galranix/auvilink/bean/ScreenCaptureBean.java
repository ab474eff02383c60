/*
 * Holds one captured file's record: the device it came from, the file's path, and whether the file
 * is a video or a still image.
 */
package com.galranix.auvilink.bean;

public class ScreenCaptureBean extends EntityBase {
	private String deviceId;
	private String imgPath;
	/**
	 * fileType takes one of these two codes, and an unset int field is 0, which equals
	 * FILE_TYPE_MP4.
	 */
	public static final int FILE_TYPE_MP4=0;
	public static final int FILE_TYPE_JPG=1;
	/**
	 * 文件的格式，是mp4还是jpg
	 */
	private int fileType;

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getImgPath() {
		return imgPath;
	}
	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
}
