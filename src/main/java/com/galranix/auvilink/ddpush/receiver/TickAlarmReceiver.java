package com.galranix.auvilink.ddpush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galranix.auvilink.ddpush.service.OnlineService;

/**
 * Target of OnlineService's 5-minute alarm: starts the service again with CMD=TICK, which takes
 * the wake lock and rebuilds the push clients.
 */
public class TickAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startSrv = new Intent(context, OnlineService.class);
		startSrv.putExtra("CMD", "TICK");
		context.startService(startSrv);
	}
}
