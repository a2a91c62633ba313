package com.myblueiq.communication.messages;

/**
 * Stand-in for the missing com.myblueiq library: the base of every message that travels between a
 * pusher and the server.
 */
public abstract class AbstractBlueMessage
{
	public abstract String toJsonString();
}
