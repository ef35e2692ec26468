package com.qualeto.android.model.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Answers questions about the current network from the system services, asked afresh on every
 * call.
 */
@Singleton
public class NetworkHelper {
	private Context context;

	/**
	 * Keeps the application context, so a singleton never holds on to an activity.
	 */
	@Inject
	public NetworkHelper(Context context) {
		Context applicationContext = context.getApplicationContext();
		this.context = applicationContext != null ? applicationContext : context;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as no active network, so every check below returns false.
		return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
	}

	public boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// An active network is not enough; it must also be connected, not only connecting.
		return info != null && info.isConnected();
	}

	/**
	 * True only when the active, connected network is Wi-Fi.
	 */
	public boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Mobile data, Ethernet and other network types give false even when connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The Wi-Fi MAC address, or null when there is no Wi-Fi service or it may not be read.
	 */
	public String getMacAddress() {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}
}
