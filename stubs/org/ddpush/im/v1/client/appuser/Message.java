package org.ddpush.im.v1.client.appuser;

/**
 * Stand-in for the DDPush client library's Message (not served by any registry): the app only
 * reads the protocol version byte that starts every push packet.
 */
public class Message {

	public static final int version = 1;

}
