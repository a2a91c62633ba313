package com.myblueiq.communication.messages;

/**
 * Stand-in for the missing com.myblueiq library: the result code the server answers with.
 */
public enum BlueResultCode
{
	Success,
	InvalidSignature,
	NotFound,
	UnknownOperation
}
