package com.qualeto.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import org.codehaus.jackson.JsonNode;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Shows a pushed message as a notification. PushService broadcasts each MQTT message with the
 * action ACTION_MESSAGE; its JSON carries the push type (pushType, NOTIFICATION when absent), the
 * notification type (notificationType, e.g. "" or "FOLLOWED"), an optional title and the text
 * (message). The app decides through handleNotificationMessage what tapping it opens; a type it
 * doesn't handle shows nothing. Each push type keeps one notification, so a newer one replaces it.
 */
public abstract class AbsMessageReceiver extends RoboBroadcastReceiver {
	private static final Logger logger = new Logger(AbsMessageReceiver.class);

	public static final String ACTION_MESSAGE = "com.qualeto.android.MQTT_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	private static final String FIELD_PUSH_TYPE = "pushType";
	private static final String FIELD_NOTIFICATION_TYPE = "notificationType";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_MESSAGE = "message";

	@Inject
	private NotificationManager notificationManager;
	@Inject
	private JacksonMapper jacksonMapper;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		String json = intent.getStringExtra(EXTRA_MESSAGE);
		if (json == null) {
			return;
		}
		JsonNode node;
		PushType pushType;
		try {
			node = jacksonMapper.createNode(json);
			pushType = node.has(FIELD_PUSH_TYPE) ? PushType.valueOf(node.get(FIELD_PUSH_TYPE).asText()) : PushType.NOTIFICATION;
		} catch (JacksonMapper.JacksonException e) {
			logger.w("Unreadable push message: " + json, e);
			return;
		} catch (IllegalArgumentException e) {
			logger.w("Unknown push type: " + json);
			return;
		}
		String notificationType = node.path(FIELD_NOTIFICATION_TYPE).asText();
		Intent notifyIntent = handleNotificationMessage(context, notificationType);
		if (notifyIntent == null) {
			logger.w("No screen for the notification type: " + notificationType);
			return;
		}
		String message = node.path(FIELD_MESSAGE).asText();
		String title = node.path(FIELD_TITLE).asText();
		PendingIntent contentIntent = PendingIntent.getActivity(context, pushType.notificationId(), notifyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(title.length() == 0 ? context.getString(R.string.app_name) : title).setContentText(message)
				.setTicker(message).setContentIntent(contentIntent).setAutoCancel(true);
		notificationManager.notify(pushType.notificationId(), builder.build());
	}

	/**
	 * The intent that tapping the notification starts, or null when the type is not shown.
	 */
	protected abstract Intent handleNotificationMessage(Context context, String notificationType);
}
