package com.myblueiq.communication;

/**
 * Stand-in for the missing com.myblueiq library: thrown when a message is sent while the websocket
 * is not connected.
 */
public class BlueClientWebSocketNotConnectedOnWriteException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public BlueClientWebSocketNotConnectedOnWriteException(String message)
	{
		super(message);
	}
}
