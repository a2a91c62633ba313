package com.myblueiq.exceptions;

/**
 * Stand-in for the missing com.myblueiq library: a database socket failed and the work should be
 * tried again on a new connection.
 */
public class BlueJDBCNeedsReconnectException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
