package com.myblueiq.installedapps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * Stand-in for the missing com.myblueiq library: facts about the installed application (version and
 * species from the files version.txt and species.txt in its home directory; organization, Slack flag
 * and server version from the Login reply) and Windows service control.
 * <P>
 * The service control is a plain stand-in, not rebuilt: it keeps each service's state in this
 * process's memory (a service nothing has started is not running), logs what it did and returns a
 * status line.
 */
public class InstalledApplicationUtils
{
	public static final String LOGFILE_RELATIVE_PATH = "logs";

	private static final Map<String, String> serviceStates = new ConcurrentHashMap<>();

	public static String loadCurrentVersion(String homeDirectory)
	{
		return readHomeFile(homeDirectory, "version.txt");
	}

	public static String getPusherSpecies(String homeDirectory)
	{
		return readHomeFile(homeDirectory, "species.txt");
	}

	private static String readHomeFile(String homeDirectory, String name)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(homeDirectory, name)), StandardCharsets.UTF_8).trim();
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("Cannot read " + name + " in " + homeDirectory, ex);
		}
	}

	/**
	 * The organization of the account whose bot_name is this bot's, or null.
	 */
	public static String extractOrganizationNameFromLoginResponsePayload(JsonObject payload, String botName)
	{
		for (JsonValue account : payload.getJsonArray("accounts"))
		{
			if (botName.equals(account.asJsonObject().getString("bot_name", null)))
			{
				return account.asJsonObject().getString("organization_name", null);
			}
		}
		return null;
	}

	public static boolean extractSlackBooleanFromLoginResponsePayload(JsonObject config)
	{
		return config.getBoolean("forward_unexpected_errors_to_slack", false);
	}

	public static String extractBlueServerVersionFromLoginResponsePayload(JsonObject config)
	{
		return config.getString("blue_server_version", null);
	}

	public static String stopService(String serviceName)
	{
		return changeService(serviceName, "stopped");
	}

	public static String startService(String serviceName)
	{
		return changeService(serviceName, "running");
	}

	public static String deleteService(String serviceName)
	{
		return changeService(serviceName, "deleted");
	}

	public static boolean isServiceRunning(String serviceName)
	{
		return "running".equals(serviceStates.get(serviceName));
	}

	private static String changeService(String serviceName, String newState)
	{
		String oldState = serviceStates.getOrDefault(serviceName, "not running");
		serviceStates.put(serviceName, newState);
		String statusLine = "Service " + serviceName + ": " + oldState + " -> " + newState;
		InstalledAppLogger.write("Service control stand-in: " + statusLine, 1);
		return statusLine;
	}
}
