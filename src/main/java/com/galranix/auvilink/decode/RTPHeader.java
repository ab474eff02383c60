/*
 * Plain holder for RTP and NAL header fields, with no behavior.
 */
package com.galranix.auvilink.decode;

public class RTPHeader{
	public int version;
	public int marker;
	public int payloadtype;
	public long timestamp;
	
	public int type;
	public int NRI;
	public int F;
	public int S;
}
