package com.myblueiq.communication;

import com.myblueiq.communication.messages.AbstractBlueMessage;

/**
 * Stand-in for the missing com.myblueiq library: receives messages the server starts itself, which
 * answer no request.
 */
public interface IBlueUnmatchedMessageHandler
{
	void handleUnmatchedMessage(AbstractBlueMessage message);
}
