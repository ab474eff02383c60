/*
 * Holds an optional Android Handler. getMessageInstance lazily creates a shared instance through
 * the no-argument constructor, so an instance it creates itself has a null handler.
 */
package com.galranix.auvilink.network;

import android.os.Handler;

public class MessageManager {
	public MessageManager(){}
	
	public MessageManager(Handler mHandler){
		this.mHandler = mHandler;
	}
	private Handler mHandler;
	
	public Handler getHanlder(){
		return mHandler;
	}
	
	public static MessageManager messageInstance;
	
	public static MessageManager getMessageInstance(){
		if(messageInstance == null) messageInstance = new MessageManager();
		return messageInstance;
	}
	
	
}
