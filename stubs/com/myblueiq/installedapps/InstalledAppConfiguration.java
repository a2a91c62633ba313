package com.myblueiq.installedapps;

import java.net.URI;

/**
 * Stand-in for the missing com.myblueiq library: the settings an installed application reads from
 * its settings file.
 */
public class InstalledAppConfiguration
{
	private final String botName;
	private final String serverAuthKey;
	private final URI serverHttpsURI;
	private final URI serverWsURI;
	private final boolean makeSureThatTheUpdaterServiceIsRunning;
	/**
	 * A flag only: this stand-in forwards nothing to Slack.
	 */
	private volatile boolean forwardUnexpectedErrorsToSlack;

	public InstalledAppConfiguration(String botName, String serverAuthKey, URI serverHttpsURI, URI serverWsURI, boolean makeSureThatTheUpdaterServiceIsRunning)
	{
		this.botName = botName;
		this.serverAuthKey = serverAuthKey;
		this.serverHttpsURI = serverHttpsURI;
		this.serverWsURI = serverWsURI;
		this.makeSureThatTheUpdaterServiceIsRunning = makeSureThatTheUpdaterServiceIsRunning;
	}

	public String getBotName()
	{
		return botName;
	}

	public String getServerAuthKey()
	{
		return serverAuthKey;
	}

	public URI getServerHttpsURI()
	{
		return serverHttpsURI;
	}

	public URI getServerWsURI()
	{
		return serverWsURI;
	}

	public boolean getMakeSureThatTheUpdaterServiceIsRunning()
	{
		return makeSureThatTheUpdaterServiceIsRunning;
	}

	public void setForwardUnexpectedErrorsToSlack(boolean forwardUnexpectedErrorsToSlack)
	{
		this.forwardUnexpectedErrorsToSlack = forwardUnexpectedErrorsToSlack;
	}
}
