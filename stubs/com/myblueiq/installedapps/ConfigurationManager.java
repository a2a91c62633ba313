package com.myblueiq.installedapps;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Stand-in for the missing com.myblueiq library: reads the settings file (JSON) from the execution
 * home directory: bot_name, server_auth_key, server_http_uri, server_ws_uri and
 * make_sure_updater_service_is_running.
 */
public class ConfigurationManager
{
	public static final String CONFIGURATION_FILE_NAME = "datapusher_config.json";

	private final IExecutionHomeDirectoryProvider homeDirectoryProvider;
	private volatile InstalledAppConfiguration configuration;

	public ConfigurationManager(IExecutionHomeDirectoryProvider homeDirectoryProvider)
	{
		this.homeDirectoryProvider = homeDirectoryProvider;
		loadFromConfigurationFile();
	}

	/**
	 * With a null name, the default settings file of the home directory.
	 */
	public String buildConfigurationFilePath(String fileName)
	{
		return homeDirectoryProvider.getExecutionHomeDirectory() + File.separator + (fileName == null ? CONFIGURATION_FILE_NAME : fileName);
	}

	public InstalledAppConfiguration getConfiguration()
	{
		return configuration;
	}

	public void loadFromConfigurationFile()
	{
		String path = buildConfigurationFilePath(null);
		try (JsonReader reader = Json.createReader(new FileReader(path)))
		{
			JsonObject json = reader.readObject();
			configuration = new InstalledAppConfiguration(json.getString("bot_name"), json.getString("server_auth_key"),
					URI.create(json.getString("server_http_uri")), URI.create(json.getString("server_ws_uri")),
					json.getBoolean("make_sure_updater_service_is_running", false));
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException("Cannot read the settings file " + path, ex);
		}
	}
}
