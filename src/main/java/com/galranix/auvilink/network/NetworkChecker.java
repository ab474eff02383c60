/*
 * Checks the device's local IPv4 address on a background thread every two seconds. Whenever the
 * address changes, it passes the new one to the p2p SDK and broadcasts a client-reset intent.
 * Start supplies the context and launches the thread; End sets the stop flag and waits for the
 * thread to finish. The Wi-Fi address is tried first, then any non-loopback IPv4 address from an
 * interface that is up.
 */
package com.galranix.auvilink.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galranix.auvilink.utils.LogUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import p2ptran.sdk.p2ptransdk;

public class NetworkChecker implements Runnable {
	private Context m_ctx = null;
	private String m_szIP = new String();
	private boolean m_isRunning = false;
	public volatile boolean m_isEnd = true;
	private Thread m_thread = null;

	private String getWifiIpAddress() {
		WifiManager wifiManager = (WifiManager) m_ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
	}

	@SuppressLint("NewApi")
	public String get3GIpAddress() {
		String strIP = null;

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Later matches overwrite earlier ones, so the last qualifying address found
					// is returned.
					if (intf.isUp() && !inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						strIP = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		
		return strIP;
	}

	public int HandleNetwork() {
		String strIP = null;
		strIP = getWifiIpAddress();
		if (strIP == null || strIP.equalsIgnoreCase("0.0.0.0") || strIP.equalsIgnoreCase(""))
			strIP = get3GIpAddress();

		if (strIP == null) {
			// no network!
		} else {
			// m_szIP starts empty, so the first address found always triggers the SDK call and the
			// broadcast.
			if (!m_szIP.equalsIgnoreCase(strIP)) {
				// reset IP
				m_szIP = strIP;
				p2ptransdk.P2PSetLocalAddr(strIP, 0);

				Intent intent = new Intent("com.auvilink.resetclient");
				m_ctx.sendBroadcast(intent);
				LogUtils.d("debug", "strIP:" + strIP);
			}
		}

		return 0;
	}

	@Override
	public void run() {
		while (!m_isEnd) {
			int nActionCount = HandleNetwork();
			// HandleNetwork always returns 0, so the loop sleeps on every pass.
			if (nActionCount <= 0) // nothing to do
			{
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
				}
			}
		}

		m_isRunning = false;
	}

	public int Start(Context ctx) {
		m_ctx = ctx;
		m_isRunning = true;
		m_isEnd = false;
		m_thread = new Thread(this);
		m_thread.start();
		return 0;
	}

	public int End() {
		m_isEnd = true;
		try {
			m_thread.join();
			// run clears m_isRunning just before the thread ends, so after join this wait ends at
			// once.
			while (m_isRunning)
				Thread.sleep(1);
		} catch (InterruptedException e) {
		}

		return 0;
	}

	public String GetLocalIP() {
		return this.m_szIP;
	}
}
