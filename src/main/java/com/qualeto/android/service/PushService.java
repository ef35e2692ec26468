package com.qualeto.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.receiver.AbsMessageReceiver;
import com.qualeto.android.receiver.MqttPingSender;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import roboguice.service.RoboService;

/**
 * Keeps the MQTT connection that push messages come through. The configuration comes from the
 * file "mqtt" that GetPushConfTask writes. A start with the extra MQTT_CONF_UPDATE reloads it and
 * reconnects, a start with the extra R.string.mqtt_ping_action pings the broker, and any other
 * start connects if the connection is down. An alarm wakes MqttPingSender, which holds the client,
 * to keep the connection alive while the device sleeps. Each message is handed to the app's
 * AbsMessageReceiver as a broadcast.
 */
public class PushService extends RoboService implements MqttCallback {
	private static final Logger logger = new Logger(PushService.class);

	public static final String EXTRA_MQTT_CONF_UPDATE = "com.qualeto.android.MQTT_CONF_UPDATE";
	private static final String MQTT_CONF_FILENAME = "mqtt";
	/** Seconds between keep-alive pings, the client's and the alarm's alike. */
	private static final int KEEP_ALIVE_IN_SECONDS = 5 * 60;
	private static final int CONNECTION_TIMEOUT_IN_SECONDS = 20;
	private static final long PING_TIMEOUT_IN_MILLIS = 20 * 1000L;
	private static final int QOS_AT_LEAST_ONCE = 1;

	@Inject
	private FileHelper fileHelper;
	@Inject
	private UserService userService;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private AlarmManager alarmManager;
	@Inject
	private MqttPingSender pingSender;

	/** Connecting and pinging are network work, so they run in order on this thread. */
	private ExecutorService executor;
	private PushClient mqttClient;
	private MqttConf conf;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final boolean confUpdate = intent != null && intent.getBooleanExtra(EXTRA_MQTT_CONF_UPDATE, false);
		final boolean ping = intent != null && intent.getBooleanExtra(getString(R.string.mqtt_ping_action), false);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (confUpdate) {
					conf = null;
					disconnect();
					connect();
				} else if (ping && isConnected()) {
					ping();
				} else if (!isConnected()) {
					connect();
				}
			}
		});
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		alarmManager.cancel(createPingIntent());
		if (pingSender.isListening()) {
			unregisterReceiver(pingSender);
			pingSender.setMqttClient(null);
		}
		// After whatever is queued, so a connect still running doesn't outlive the service.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				disconnect();
			}
		});
		executor.shutdown();
		super.onDestroy();
	}

	private boolean isConnected() {
		return mqttClient != null && mqttClient.isConnected();
	}

	/**
	 * Null until GetPushConfTask has written the file. The file may lie in the user's private
	 * folder, which this process learns from the saved session.
	 */
	private MqttConf loadConf() {
		userService.updateAuthentication();
		try {
			MqttConf loaded = fileHelper.read(MQTT_CONF_FILENAME, MqttConf.class);
			return loaded == null || loaded.server == null || loaded.clientId == null ? null : loaded;
		} catch (JacksonMapper.JacksonException e) {
			logger.w("Broken MQTT configuration.", e);
			return null;
		}
	}

	private void connect() {
		if (conf == null) {
			conf = loadConf();
		}
		if (conf == null || !networkHelper.isConnected()) {
			logger.d("No MQTT configuration or no network; not connecting.");
			return;
		}
		try {
			disconnect();
			PushClient client = new PushClient(conf.server, conf.clientId);
			client.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			options.setKeepAliveInterval(KEEP_ALIVE_IN_SECONDS);
			options.setConnectionTimeout(CONNECTION_TIMEOUT_IN_SECONDS);
			if (conf.userName != null) {
				options.setUserName(conf.userName);
			}
			if (conf.password != null) {
				options.setPassword(conf.password.toCharArray());
			}
			client.connect(options);
			if (conf.topics != null && !conf.topics.isEmpty()) {
				String[] topics = conf.topics.toArray(new String[conf.topics.size()]);
				int[] qos = new int[topics.length];
				Arrays.fill(qos, QOS_AT_LEAST_ONCE);
				client.subscribe(topics, qos);
			}
			mqttClient = client;
			startKeepAlive(client);
			logger.i("Connected to " + conf.server + " as " + conf.clientId);
		} catch (MqttException e) {
			logger.w("Fail to connect to " + conf.server, e);
		}
	}

	/**
	 * Hands the client to the singleton MqttPingSender, registered once for the ping action, and
	 * sets the alarm that sends that action.
	 */
	private void startKeepAlive(MqttClient client) {
		if (!pingSender.isListening()) {
			IntentFilter filter = new IntentFilter(getString(R.string.mqtt_ping_action));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(pingSender, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(pingSender, filter);
			}
		}
		pingSender.setMqttClient(client);
		long interval = KEEP_ALIVE_IN_SECONDS * 1000L;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
				createPingIntent());
	}

	private PendingIntent createPingIntent() {
		Intent intent = new Intent(getString(R.string.mqtt_ping_action));
		intent.setPackage(getPackageName());
		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A ping the broker doesn't answer counts as a lost connection, which is made again.
	 */
	private void ping() {
		try {
			mqttClient.ping();
		} catch (MqttException e) {
			logger.w("Ping failed, reconnecting.", e);
			connect();
		}
	}

	private void disconnect() {
		PushClient client = mqttClient;
		mqttClient = null;
		if (client != null) {
			try {
				if (client.isConnected()) {
					client.disconnect();
				}
				client.close();
			} catch (MqttException e) {
				logger.w(e);
			}
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		// MqttPingSender and MqttSignalReceiver start this service again, which reconnects.
		logger.w("Lost connection to the MQTT broker.", cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		Intent intent = new Intent(AbsMessageReceiver.ACTION_MESSAGE);
		intent.setPackage(getPackageName());
		intent.putExtra(AbsMessageReceiver.EXTRA_MESSAGE, new String(message.getPayload(), Charset.forName("UTF-8")));
		sendBroadcast(intent);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * The client with the keep-alive check of the asynchronous client, which the synchronous one
	 * doesn't expose.
	 */
	private static class PushClient extends MqttClient {
		PushClient(String serverURI, String clientId) throws MqttException {
			super(serverURI, clientId, new MemoryPersistence());
		}

		/**
		 * Sends a PINGREQ when one is due (nothing went out for a keep-alive interval, as when the
		 * alarm fires) and waits for the broker's answer; an unanswered earlier ping throws.
		 */
		void ping() throws MqttException {
			IMqttToken token = aClient.checkPing(null, null);
			if (token != null) {
				token.waitForCompletion(PING_TIMEOUT_IN_MILLIS);
			}
		}
	}

	/**
	 * Where and how to connect: the broker (tcp://host:port), the client id (at most 23
	 * characters), the topics to subscribe to and the credentials. Kept as JSON in the file "mqtt".
	 */
	public static class MqttConf {
		private String server;
		private String clientId;
		private List<String> topics;
		private String userName;
		private String password;

		MqttConf() {
		}

		public MqttConf(String server, String clientId, List<String> topics, String userName, String password) {
			this.server = server;
			this.clientId = clientId;
			this.topics = topics;
			this.userName = userName;
			this.password = password;
		}

		/**
		 * Leaves the password out, since the configuration is logged.
		 */
		@Override
		public String toString() {
			return "MqttConf [server=" + server + ", clientId=" + clientId + ", topics=" + topics + ", userName="
					+ userName + "]";
		}
	}
}
