package com.myblueiq.communication;

import com.myblueiq.communication.messages.BlueMessageServerResultToClient;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.json.Json;
import javax.json.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for the missing com.myblueiq library: the pusher's websocket to the server. It connects
 * on construction and reconnects whenever the connection is lost, telling the reconnect handler.
 * A reply goes to the handler its request was sent with, together with the passthrough; a message
 * the server starts itself goes to the unmatched-message handler. Every handler call runs on a
 * pooled thread of its own, so a long handler does not hold up later messages.
 */
public class BlueClientWebSocket
{
	public static final long RECONNECT_DELAY_MS = 3000;

	private final URI uri;
	private final IBlueUnmatchedMessageHandler unmatchedMessageHandler;
	private final IBlueReconnectHandler reconnectHandler;
	private final Map<String, Object[]> pendingReplies = new ConcurrentHashMap<>();
	private final AtomicLong lastMessageID = new AtomicLong();
	private final ExecutorService dispatcher = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "BlueClientWebSocket-dispatch");
		thread.setDaemon(true);
		return thread;
	});
	private volatile Connection connection;

	/**
	 * The log file is accepted for the caller's sake; this stand-in leaves logging to the handlers.
	 */
	public BlueClientWebSocket(URI uri, IBlueUnmatchedMessageHandler unmatchedMessageHandler, IBlueReconnectHandler reconnectHandler, File logfile)
	{
		this.uri = uri;
		this.unmatchedMessageHandler = unmatchedMessageHandler;
		this.reconnectHandler = reconnectHandler;
		Thread connector = new Thread(this::keepConnected, "BlueClientWebSocket-connector");
		connector.setDaemon(true);
		connector.start();
	}

	public void sendMessage(String operationName, JsonObject payload, String botName, String signingKey, IBlueMessageHandler handler)
	{
		sendMessage(operationName, payload, botName, signingKey, handler, null);
	}

	public void sendMessage(String operationName, JsonObject payload, String botName, String signingKey, IBlueMessageHandler handler, Object passThrough)
	{
		Connection current = connection;
		if (current == null || !current.isOpen())
		{
			throw new BlueClientWebSocketNotConnectedOnWriteException("Not connected to " + uri + " while sending " + operationName);
		}
		String messageID = String.valueOf(lastMessageID.incrementAndGet());
		pendingReplies.put(messageID, new Object[] { handler, passThrough });
		try
		{
			current.send(BlueClientHTTPCommunication.buildSignedMessage(messageID, operationName, payload, botName, signingKey).toString());
		}
		catch (WebsocketNotConnectedException ex)
		{
			pendingReplies.remove(messageID);
			throw new BlueClientWebSocketNotConnectedOnWriteException("Connection to " + uri + " closed while sending " + operationName);
		}
	}

	private void keepConnected()
	{
		try
		{
			while (true)
			{
				Connection candidate = new Connection();
				if (candidate.connectBlocking(10, TimeUnit.SECONDS))
				{
					connection = candidate;
					dispatcher.execute(reconnectHandler::onReconnect);
					candidate.closed.await();
					reconnectHandler.onConnectionLost(candidate.closeReason);
				}
				else
				{
					candidate.closed.await(10, TimeUnit.SECONDS);
					reconnectHandler.onReconnectAttemptFailed("cannot connect to " + uri + ": " + candidate.closeReason);
				}
				Thread.sleep(RECONNECT_DELAY_MS);
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void dispatch(String text)
	{
		BlueMessageServerResultToClient message = BlueMessageServerResultToClient.fromJson(Json.createReader(new StringReader(text)).readObject());
		Object[] pending = message.getMessageID() == null ? null : pendingReplies.remove(message.getMessageID());
		if (pending == null)
		{
			dispatcher.execute(() -> unmatchedMessageHandler.handleUnmatchedMessage(message));
		}
		else if (pending[0] != null)
		{
			dispatcher.execute(() -> ((IBlueMessageHandler) pending[0]).handleMessage(message, pending[1]));
		}
	}

	private class Connection extends WebSocketClient
	{
		private final CountDownLatch closed = new CountDownLatch(1);
		private volatile String closeReason = "";

		Connection()
		{
			super(BlueClientWebSocket.this.uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake)
		{
		}

		@Override
		public void onMessage(String text)
		{
			dispatch(text);
		}

		@Override
		public void onClose(int code, String reason, boolean remote)
		{
			closeReason = closeReason.isEmpty() ? "code " + code + " " + reason : closeReason;
			closed.countDown();
		}

		@Override
		public void onError(Exception ex)
		{
			closeReason = String.valueOf(ex);
		}
	}
}
