package com.galranix.auvilink.ddpush.service;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Stand-in for the DDPush UDP client (not served by any registry). It lives in the package
 * OnlineService uses it from without an import. It sends a heartbeat
 * [version 1][appid][cmd 0][uuid 16 B][u16 0] every interval and hands each datagram the server
 * sends to onPushMessage, on a thread of its own with a Looper. After each heartbeat and each
 * delivered message it calls trySystemSleep: its work is done until the next one.
 */
public abstract class UDPClientBase {

	private final byte[] uuid;
	private final int appid;
	private final InetSocketAddress server;
	private int heartbeatInterval = 50;
	private volatile boolean stopped;
	private DatagramSocket socket;
	private HandlerThread deliverThread;

	public UDPClientBase(byte[] uuid, int appid, String serverAddr, int serverPort) throws Exception {
		if (uuid == null || uuid.length != 16) {
			throw new IllegalArgumentException("uuid must be 16 bytes");
		}
		if (serverAddr == null || serverAddr.trim().length() == 0) {
			throw new IllegalArgumentException("server address is empty");
		}
		this.uuid = uuid.clone();
		this.appid = appid;
		this.server = new InetSocketAddress(serverAddr, serverPort);
	}

	public abstract boolean hasNetworkConnection();

	public abstract void trySystemSleep();

	public abstract void onPushMessage(PushMessage message);

	public void setHeartbeatInterval(int seconds) {
		if (seconds <= 0) {
			throw new IllegalArgumentException("heartbeat interval must be positive");
		}
		heartbeatInterval = seconds;
	}

	public synchronized void start() throws Exception {
		socket = new DatagramSocket();
		deliverThread = new HandlerThread("ddpush-deliver");
		deliverThread.start();
		final Handler deliver = new Handler(deliverThread.getLooper());
		Thread receiver = new Thread("ddpush-receive") {
			@Override
			public void run() {
				byte[] buf = new byte[2048];
				while (!stopped) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						if (p.getLength() < 5) {
							continue;
						}
						final byte[] data = Arrays.copyOf(p.getData(), p.getLength());
						deliver.post(new Runnable() {
							@Override
							public void run() {
								onPushMessage(new PushMessage(data));
								trySystemSleep();
							}
						});
					} catch (Exception e) {
						if (stopped) {
							return;
						}
					}
				}
			}
		};
		Thread heartbeat = new Thread("ddpush-heartbeat") {
			@Override
			public void run() {
				byte[] beat = new byte[21];
				beat[0] = 1;
				beat[1] = (byte) appid;
				beat[2] = 0;
				System.arraycopy(uuid, 0, beat, 3, 16);
				while (!stopped) {
					try {
						if (hasNetworkConnection()) {
							socket.send(new DatagramPacket(beat, beat.length, server));
						}
						trySystemSleep();
						Thread.sleep(heartbeatInterval * 1000L);
					} catch (Exception e) {
						if (stopped) {
							return;
						}
					}
				}
			}
		};
		receiver.setDaemon(true);
		heartbeat.setDaemon(true);
		receiver.start();
		heartbeat.start();
	}

	public synchronized void stop() throws Exception {
		stopped = true;
		if (socket != null) {
			socket.close();
		}
		if (deliverThread != null) {
			deliverThread.quitSafely();
		}
	}
}
