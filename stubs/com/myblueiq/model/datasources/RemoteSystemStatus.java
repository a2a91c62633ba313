package com.myblueiq.model.datasources;

/**
 * Stand-in for the missing com.myblueiq library: the status a pusher reports to the server.
 */
public enum RemoteSystemStatus
{
	NotYetReported,
	Healthy,
	InvalidDirectCredentials,
	ErrorPreventedCompletion
}
