package com.myblueiq.communication;

import com.myblueiq.communication.messages.AbstractBlueMessage;

/**
 * Stand-in for the missing com.myblueiq library: receives the reply to a message it sent, with the
 * passthrough object the message was sent with.
 */
public interface IBlueMessageHandler
{
	void handleMessage(AbstractBlueMessage message);

	void handleMessage(AbstractBlueMessage message, Object passThrough);
}
