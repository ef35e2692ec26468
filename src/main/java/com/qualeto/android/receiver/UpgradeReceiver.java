/*
 * Starts ClearCacheService when a package broadcast names this app's own package.
 */
package com.qualeto.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeto.android.service.ClearCacheService;

public class UpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Matches the intent data form "package:<name>", so broadcasts about other apps are
		// ignored.
		String packageNameUri = "package:" + context.getPackageName();

		// 升级清理缓存
		if (packageNameUri.equals(intent.getDataString())) {
			context.startService(new Intent(context, ClearCacheService.class));
		}
	}
}
