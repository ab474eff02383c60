package com.galranix.auvilink.testing;

import android.content.BroadcastReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android drops a broadcast already queued for a receiver that has been unregistered meanwhile;
 * Robolectric still delivers it. AddGuideActivity3's receiver unregisters itself in onReceive, and
 * a camera coming online sends two "online" states back to back (connection, then login), so
 * under Robolectric it is called a second time and unregisters twice. This shadow lets that
 * second unregister pass, as the dropped delivery would on a phone.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ForgivingContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException alreadyGone) {
            // the delivery Android would have dropped
        }
    }
}
