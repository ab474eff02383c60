/*
 * Sends Wi-Fi credentials to a device through the smart-config library's FirstTimeConfig and
 * listens for its outcome. startConfig builds the library object on first use and starts
 * transmitting; stopConfig, or an error, timeout or success event, stops transmission and clears
 * the object, so the next start builds a fresh one from the stored gateway, SSID and password.
 */
package com.galranix.auvilink.utils;

import android.util.Log;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

/**
 * 配置设备
 */
public class ConfigDevice implements FirstTimeConfigListener {

	/**
	 * Null until startConfig manages to build it, and null again after any stop.
	 */
	private FirstTimeConfig firstConfig;
	private String gateway;
	private String ssid;
	private String password;

	public ConfigDevice(String gateway, String ssid, String password) {
		this.gateway = gateway;
		this.ssid = ssid;
		this.password = password;
	}

	public void startConfig() {

		if (firstConfig == null) {
			try {
				// The library takes the password before the gateway and SSID, unlike this class's
				// constructor, and receives this object as its event listener.
				firstConfig = new FirstTimeConfig(this, password, null,
						gateway, ssid, "");

			} catch (Exception e) {
				LogUtils.e("init first config", e.toString());
			}

		}
		// Checked again because the construction above may have failed and left the field null.
		if (firstConfig != null) {
			try {
				firstConfig.transmitSettings();
			} catch (Exception e) {
				LogUtils.e("transmitSettings", e.toString());
			}
		}
	}

	/**
	 * 停止配置并销毁
	 */
	public void stopConfig() {
		if (firstConfig != null) {
			try {
				firstConfig.stopTransmitting();
			} catch (Exception e) {
				Log.e("stopTransmitting", e.toString());
			}
			firstConfig = null;

		}
	}

	@Override
	public void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception ex) {
		try {
			// When ex is null, the resulting NullPointerException is caught and logged, so the
			// switch below still runs.
			ex.printStackTrace();
		} catch (Exception e) {
			LogUtils.e("first time config event", e.toString());
		}
		switch (ftcEvent) {
		// Error, timeout and success are all handled alike: transmission stops and the instance is
		// dropped.
		case FTC_ERROR:
			LogUtils.d("Config","onFirstTimeConfigEvent -> FTC_ERROR");
			if (firstConfig != null) {
				try {
					firstConfig.stopTransmitting();
				} catch (Exception e) {
					LogUtils.e("onFirstTimeConfigEvent", e.toString());
				}
				firstConfig = null;
			}
			break;
		case FTC_TIMEOUT:
			LogUtils.d("Config","onFirstT     imeConfigEvent -> FTC_TIMEOUT");
			if (firstConfig != null) {
				try {
					firstConfig.stopTransmitting();
				} catch (Exception e) {
					LogUtils.e("onFirstTimeConfigEvent", e.toString());
				}
				firstConfig = null;
			}
			break;
		case FTC_SUCCESS:
			LogUtils.d("Config","onFirstTimeConfigEvent -> FTC_SUCCESS");
			if (firstConfig != null) {
				try {
					firstConfig.stopTransmitting();
				} catch (Exception e) {
					LogUtils.e("onFirstTimeConfigEvent", e.toString());
				}
				firstConfig = null;
			}
			break;
		default:
			break;
			
		}
	}

}
