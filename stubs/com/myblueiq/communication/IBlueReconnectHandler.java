package com.myblueiq.communication;

/**
 * Stand-in for the missing com.myblueiq library: told of each websocket connect, loss and failed
 * attempt.
 */
public interface IBlueReconnectHandler
{
	void onReconnect();

	void onReconnectAttemptFailed(Exception ex);

	void onReconnectAttemptFailed(String message);

	void onConnectionLost(String message);
}
