package com.myblueiq.installedapps;

import com.myblueiq.communication.BlueClientHTTPCommunication;
import com.myblueiq.communication.messages.BlueMessageServerResultToClient;
import com.myblueiq.communication.messages.BlueResultCode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Stand-in for the missing com.myblueiq library: uploads the last lines of a file to the server
 * (operation StoreLogFileLines).
 */
public class LogFileUploader
{
	/**
	 * A count of -1 (or any negative count) sends every line.
	 */
	public static void uploadMostRecentFileLines(File file, URI serverURI, int countLines, String botName, String signingKey) throws IOException
	{
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		List<String> lastLines = countLines < 0 ? lines : lines.subList(Math.max(0, lines.size() - countLines), lines.size());
		JsonObject payload = Json.createObjectBuilder()
				.add("log_file_short_name", file.getName())
				.add("lines", Json.createArrayBuilder(lastLines))
				.build();
		BlueMessageServerResultToClient response = BlueClientHTTPCommunication.sendMessage(serverURI.toString(), "StoreLogFileLines", payload, botName, signingKey, null);
		if (response.getResultCode() != BlueResultCode.Success)
		{
			throw new IOException("StoreLogFileLines request to server failed with: " + response.getResultCode());
		}
	}
}
