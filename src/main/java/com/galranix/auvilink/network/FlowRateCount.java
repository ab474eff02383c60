/*
 * Adds up byte counts and counts type-1 frames from callers. Once more than a second of uptime has
 * passed since the last report, it posts the total in kilobytes to the app's message handler as
 * message 1010, logs the frame count and starts a new window. One lazily created shared instance
 * holds the counters.
 */
package com.galranix.auvilink.network;

import android.os.Message;

import com.galranix.auvilink.mainapp.AppConst;
import com.galranix.auvilink.utils.LogUtils;

public class FlowRateCount {
	private int totalSize = 0;
	private int frameCount = 0;
	private long startTime = 0;

	@SuppressWarnings("static-access")
	private FlowRateCount() {
		super();
		// startTime is zero here, so the first window starts at the uptime when the instance is
		// built.
		this.startTime = startTime
				+ android.os.SystemClock.uptimeMillis();
	};
	private static FlowRateCount mInstance;
	public static FlowRateCount getInstance(){
		if (mInstance == null) {
			synchronized (FlowRateCount.class) {
				if (mInstance == null) {
					mInstance = new FlowRateCount();
				}
			}
		}
		return mInstance;
	}
	public synchronized int handleFlowRate(int len, int type) {
		int kb = 0;
		if(type == 1)
			frameCount++;
		totalSize += len;
		long nowTime = android.os.SystemClock.uptimeMillis();
		if (nowTime - startTime > 1000) {
			startTime = nowTime;
			// Integer division rounds down, for example 300000 bytes / 1024 gives 292.
			kb = totalSize / 1024;
			LogUtils.i("VK","FlowRateCount handleFlowRate() frameCount 帧数" + frameCount);
			frameCount = 0;
			Message message = new Message();
			message.obj = kb;
			message.what = 1010;
			AppConst.getInstance().m_msgHandler.sendMessage(message);
			totalSize = 0;
		}
		// Returns 0 on every call except the one that closes a window.
		return kb;
	}
}
