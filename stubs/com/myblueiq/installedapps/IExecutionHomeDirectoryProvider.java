package com.myblueiq.installedapps;

/**
 * Stand-in for the missing com.myblueiq library: tells where an installed application keeps its
 * settings and logs.
 */
public interface IExecutionHomeDirectoryProvider
{
	String getExecutionHomeDirectory();
}
