package com.myblueiq.communication;

import com.myblueiq.communication.messages.BlueMessageServerResultToClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

/**
 * Stand-in for the missing com.myblueiq library: sends one signed message to the server's HTTP URI
 * and returns its reply. A message is {"message_id", "operation_name", "bot_name", "payload",
 * "signature"}; the payload travels as JSON text, signed with HMAC-SHA256 and the bot's key.
 */
public class BlueClientHTTPCommunication
{
	/**
	 * The log file is accepted for the callers' sake; this stand-in leaves logging to them.
	 */
	public static BlueMessageServerResultToClient sendMessage(String uri, String operationName, JsonObject payload,
			String botName, String signingKey, File logfile) throws ConnectException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(300000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(buildSignedMessage(null, operationName, payload, botName, signingKey).toString().getBytes(StandardCharsets.UTF_8));
			}
			try (JsonReader reader = Json.createReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
			{
				return BlueMessageServerResultToClient.fromJson(reader.readObject());
			}
		}
		catch (ConnectException ex)
		{
			throw ex;
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(operationName + " to " + uri + " failed", ex);
		}
	}

	public static JsonObject buildSignedMessage(String messageID, String operationName, JsonObject payload, String botName, String signingKey)
	{
		String payloadText = payload.toString();
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (messageID != null)
		{
			builder.add("message_id", messageID);
		}
		return builder.add("operation_name", operationName).add("bot_name", botName).add("payload", payloadText)
				.add("signature", sign(payloadText, signingKey)).build();
	}

	public static String sign(String payloadText, String signingKey)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(payloadText.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
