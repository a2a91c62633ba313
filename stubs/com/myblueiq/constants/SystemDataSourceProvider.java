package com.myblueiq.constants;

/**
 * Stand-in for the missing com.myblueiq library: the kinds of practice systems a pusher reads.
 */
public enum SystemDataSourceProvider
{
	MySQL
}
