/*
 * Part of the backend stand-in (not the real server): the MQTT broker that push goes through, an
 * embedded Moquette (io.moquette:moquette-broker, test scope) on a free 127.0.0.1 port, in memory
 * only. StubServer starts it on the first push/conn_info. It tells its ClientCheck of each client's
 * connects, disconnects and subscriptions.
 */
package stub;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

public class Broker {
	/** The name the stand-in publishes under. */
	private static final String PUBLISHER_ID = "stand-in";

	private final Server server = new Server();
	private final int port;

	/** Decides which clients may connect, and hears what they subscribe to. */
	public interface ClientCheck {
		boolean isValid(String clientId, String userName, byte[] password);

		/** The client connected (true) or went away (false). */
		default void connected(String clientId, boolean connected) {
		}

		/** The client subscribed to the topic. */
		default void subscribed(String clientId, String topic) {
		}
	}

	/**
	 * Starts the broker; the check decides which clients may connect.
	 */
	public Broker(final ClientCheck check) throws IOException {
		port = freePort();
		Properties properties = new Properties();
		properties.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
		properties.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
		properties.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
		properties.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		properties.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
		properties.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false");
		// One thread tells the check of connects and subscriptions, in the order they happen.
		properties.setProperty(BrokerConstants.BROKER_INTERCEPTOR_THREAD_POOL_SIZE, "1");
		IAuthenticator authenticator = new IAuthenticator() {
			@Override
			public boolean checkValid(String clientId, String userName, byte[] password) {
				return check.isValid(clientId, userName, password);
			}
		};
		AbstractInterceptHandler subscriptions = new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return PUBLISHER_ID;
			}

			@Override
			public void onConnect(InterceptConnectMessage message) {
				check.connected(message.getClientID(), true);
			}

			@Override
			public void onDisconnect(InterceptDisconnectMessage message) {
				check.connected(message.getClientID(), false);
			}

			@Override
			public void onConnectionLost(InterceptConnectionLostMessage message) {
				check.connected(message.getClientID(), false);
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				check.subscribed(message.getClientID(), message.getTopicFilter());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		};
		server.startServer(new MemoryConfig(properties), Collections.singletonList(subscriptions), null, authenticator,
				new PermitAllAuthorizatorPolicy());
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** The address clients connect to, e.g. tcp://127.0.0.1:41234. */
	public String address() {
		return "tcp://127.0.0.1:" + port;
	}

	/** Sends the payload (UTF-8) to the topic's subscribers, at least once. */
	public void publish(String topic, String payload) {
		server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), PUBLISHER_ID);
	}

	public void stop() {
		server.stopServer();
	}
}
