/*
 * Starts PushService when a signal broadcast arrives, but only with a network connection and the
 * WAKE_LOCK permission, holding a partial wake lock while doing so.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Logger;

import roboguice.receiver.RoboBroadcastReceiver;

public class MqttSignalReceiver extends RoboBroadcastReceiver {
	private static final Logger logger = new Logger(MqttSignalReceiver.class);
	@Inject
	private NetworkHelper networkHelper;

	@Inject
	private PowerManager powerManager;

	@Override
	protected void handleReceive(final Context context, Intent intent) {
		if (!networkHelper.isConnected()) {
			// Network disconnected
			logger.d("Network disconnected.");
			return;
		}

		// Checked first because acquiring a wake lock without this permission throws; the receiver
		// then just returns.
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_DENIED){
			logger.w("Current process doesn't have permission " + android.Manifest.permission.WAKE_LOCK);
			return;
		}
		WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
		wl.acquire();
		try {
			context.startService(new Intent(context, PushService.class));
		} finally {
			// Released even if startService throws; the lock is held only for that call, not while
			// the service runs.
			wl.release();
		}
	}
}
