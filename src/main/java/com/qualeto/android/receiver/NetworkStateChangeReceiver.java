package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ContextToast;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Registered by the main screen for connectivity changes: it tells the user when the network goes
 * away and when it is back. A broadcast that only repeats the known state says nothing.
 */
public class NetworkStateChangeReceiver extends RoboBroadcastReceiver {
	private NetworkHelper networkHelper;
	private boolean lastConnected;

	@Inject
	public NetworkStateChangeReceiver(NetworkHelper networkHelper) {
		this.networkHelper = networkHelper;
		this.lastConnected = networkHelper.isConnected();
	}

	@Override
	protected void handleReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		boolean connected = networkHelper.isConnected();
		if (connected != lastConnected) {
			ContextToast.show(context, connected ? R.string.network_reconnected : R.string.network_error,
					Toast.LENGTH_SHORT);
		}
		lastConnected = connected;
	}
}
