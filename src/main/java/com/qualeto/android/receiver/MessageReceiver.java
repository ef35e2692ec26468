/*
 * Maps a notification type to the Intent to open for it, or null for any type it does not handle.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.SITE.app_ewvREMV.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.util.Utils;

public class MessageReceiver extends AbsMessageReceiver {

	@Override
	protected Intent handleNotificationMessage(Context context,
			String notificationType) {
		Intent notifyIntent = null;
		// An empty type opens the main component in a new task, clearing activities above it, with
		// skipCover set and the type passed along.
		if ("".equals(notificationType)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("skipCover", true);
			bundle.putString("notificationType", notificationType);
			notifyIntent = Utils.createIntent(context,
					R.string.uri_main_component, bundle);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if ("FOLLOWED".equals(notificationType)) {
			notifyIntent = Utils.createIntent(context,
					R.string.uri_user_component,
					BaseUserActivity.createBundle(null));
			// setFlags replaces any flags the helper put on the intent, leaving only CLEAR_TOP.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return notifyIntent;
	}

}
