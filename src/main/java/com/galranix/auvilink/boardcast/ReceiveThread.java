/*
 * Listens for UDP broadcasts on port 6001, reads a device id, a port and a config id from each
 * datagram, and posts them on the default EventBus as a "wifi.boardcast" event. The constructor
 * opens the socket, and run loops until stopReceive sets the stop flag. stopReceive also wakes any
 * wait on the lock and closes the socket. A receive timeout or failure just restarts the loop, so
 * the flag is rechecked at least every ten seconds.
 */
package com.galranix.auvilink.boardcast;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.galranix.auvilink.event.TestEvent;
import com.galranix.auvilink.network.BufferIn;
import com.galranix.auvilink.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class ReceiveThread extends Thread {
    /**
     * This field is volatile so that the loop thread sees a value written by stopReceive on
     * another thread.
     */
    private volatile boolean isStop = false;
    private final Object mSocketLock = new Object();
    private volatile DatagramSocket mSocket;
    private Handler handler;

    public ReceiveThread() {
        try {
            // If opening the socket fails, mSocket stays null and run waits on mSocketLock instead
            // of receiving.
            mSocket = new DatagramSocket(6001);
            mSocket.setBroadcast(true);
            // With a 10000 ms timeout, receive throws periodically, which lets the loop recheck
            // isStop.
            mSocket.setSoTimeout(10000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        handler = new Handler();
    }

    @Override
    public void run() {
        DatagramPacket pack = new DatagramPacket(new byte[128 * 1024], 1024);
        while (!isStop) {
            if (mSocket == null) {
                synchronized (mSocketLock) {
                    try {
                        // Checking isStop inside the lock keeps the thread from waiting after
                        // stopReceive has already sent its notifyAll.
                        if (!isStop) {
                            mSocketLock.wait();
                        }
                    } catch (InterruptedException e) {
                        Log.e("Receive", "socket lock wait", e);
                        continue;
                    }
                }
            }
            if (mSocket != null) {
                try {
                    mSocket.receive(pack);
                } catch (IOException e) {
                    LogUtils.d("receive---", "超时" + e.toString());
                    continue;
                }
                byte[] msg = pack.getData();
                BufferIn mBuffer = new BufferIn(msg.length);
                mBuffer.FillBuffer(msg, msg.length);
                // skip the header fields
                mBuffer.GetShortFromByteBuffer();
                mBuffer.GetbyteFromByteBuffer();
                mBuffer.GetbyteFromByteBuffer();
                mBuffer.GetbyteFromByteBuffer();
                // Each read consumes the next field, so the order of these calls must match the
                // datagram layout.
                String ddid = mBuffer.GetStringFromByteBuffer(16);
                mBuffer.GetbyteFromByteBuffer();
                short port = mBuffer.GetShortFromByteBuffer();
                mBuffer.GetbyteFromByteBuffer();
                String configId = mBuffer.GetStringFromByteBuffer(6);
                // The event tag and the bundle keys deviceId, port and configid are what
                // subscribers must look up, so renaming any of them changes that contract.
                TestEvent mTestEvent = new TestEvent("wifi.boardcast");
                Bundle mBundle = new Bundle();
                mBundle.putString("deviceId", ddid);
                mBundle.putShort("port", port);
                mBundle.putString("configid", configId);
                mTestEvent.set_bundle(mBundle);
                EventBus.getDefault().post(mTestEvent);
                LogUtils.d("receive---", ddid);
                LogUtils.d("receive---", "port:" + port);
            }
        }
    }

    /**
     * The method sets the flag, notifies under the lock, then closes the socket. This order wakes
     * the loop from either a wait or a blocking receive (closing makes receive throw) so the loop
     * can see the flag.
     */
    public void stopReceive(boolean isStop) {
        this.isStop = isStop;
        synchronized (mSocketLock) {
            mSocketLock.notifyAll();
        }
        if (mSocket != null) {
            mSocket.close();
        }
    }
}
