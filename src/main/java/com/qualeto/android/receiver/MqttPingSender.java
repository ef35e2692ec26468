/*
 * On each broadcast, chooses from network state and the MQTT client it was given whether to
 * restart PushService, wait, or ask PushService to ping. The client is known only after
 * setMqttClient; until then the receiver counts as offline and not listening.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Logger;

import org.eclipse.paho.client.mqttv3.MqttClient;

import roboguice.receiver.RoboBroadcastReceiver;

@Singleton
public class MqttPingSender extends RoboBroadcastReceiver {
	private static final Logger logger = new Logger(MqttPingSender.class);
	@Inject
	private NetworkHelper networkHelper;

	private MqttClient mqttClient;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		// A connected network without a connected client means the link dropped; the reconnect is
		// handed to the service rather than done here.
		if (networkHelper.isConnected() && !isOnline()) {
			// Connect in Service, Don't do Socket IO in receiver thread.
			logger.d("Lost connect to the server, now reconnecting...");
			context.startService(new Intent(context, PushService.class));
		} else if (!networkHelper.isConnected()) {
			logger.d("Network is unreachable. "
					+ "Waiting for network available before reconnect.");
		} else {
			Intent pingIntent = new Intent(context, PushService.class);
			// Network up and client connected: the intent carries true under the key named by the
			// ping-action string resource.
			pingIntent.putExtra(context.getString(R.string.mqtt_ping_action),
					true);
			context.startService(pingIntent);
		}
	}

	public boolean isListening() {
		return mqttClient != null;
	}

	public void setMqttClient(MqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	private boolean isOnline() {
		return (mqttClient != null && mqttClient.isConnected());
	}

}
