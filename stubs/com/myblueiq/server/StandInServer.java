package com.myblueiq.server;

import com.myblueiq.communication.BlueClientHTTPCommunication;
import com.myblueiq.communication.messages.BlueMessageServerResultToClient;
import com.myblueiq.communication.messages.BlueResultCode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the server the pushers report to (a server that commands other machines is
 * not rebuilt). It listens on loopback: HTTP on one port, a websocket on another. It answers from
 * a JSON data file: "accounts" (account_id, organization_name, bot_name, auth_key), "config" (sent
 * with Login) and "data_sources" (what SearchAccountDataSources returns, each with its "fields").
 * A message whose signature does not match its bot's key, or that names an unknown data source,
 * gets a non-Success result code. It prints one line per message it receives (operation and
 * payload without its arrays, then each element of those arrays on a line of its own), and sends each line
 * typed on standard input, "OperationName {json payload}" (a line of only "{json payload}" has no
 * operation name), to every connected pusher.
 */
public class StandInServer
{
	private final JsonObject data;
	private final PrintStream out;
	private HttpServer httpServer;
	private WebSocketServer webSocketServer;

	public StandInServer(JsonObject data, PrintStream out)
	{
		this.data = data;
		this.out = out;
	}

	/**
	 * Usage: StandInServer DATA_FILE HTTP_PORT WEBSOCKET_PORT
	 */
	public static void main(String[] args) throws Exception
	{
		try (JsonReader reader = Json.createReader(new FileReader(args[0])))
		{
			StandInServer server = new StandInServer(reader.readObject(), System.out);
			server.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
			System.out.println("Stand-in server: HTTP on http://127.0.0.1:" + args[1] + "/, websocket on ws://127.0.0.1:" + args[2] + "/");
			BufferedReader operator = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = operator.readLine(); line != null; line = operator.readLine())
			{
				if (line.isBlank())
				{
					continue;
				}
				// A line that starts with its payload sends a message without an operation name.
				String[] parts = line.trim().startsWith("{") ? new String[] { null, line.trim() } : line.trim().split("\\s+", 2);
				try
				{
					System.out.println("Sent " + (parts[0] == null ? "a message without an operation name" : parts[0]) + " to " + server.sendToPushers(parts[0], parts.length > 1 ? parse(parts[1]) : JsonValue.EMPTY_JSON_OBJECT) + " pusher(s)");
				}
				catch (RuntimeException ex)
				{
					System.out.println("Not sent: " + ex.getMessage());
				}
			}
		}
	}

	public void start(int httpPort, int webSocketPort) throws IOException, InterruptedException
	{
		httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		httpServer.createContext("/", exchange -> {
			byte[] reply = answer(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(reply);
			}
		});
		httpServer.start();

		CountDownLatch started = new CountDownLatch(1);
		webSocketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", webSocketPort))
		{
			@Override
			public void onOpen(WebSocket connection, ClientHandshake handshake)
			{
			}

			@Override
			public void onClose(WebSocket connection, int code, String reason, boolean remote)
			{
			}

			@Override
			public void onMessage(WebSocket connection, String message)
			{
				connection.send(answer(parse(message)));
			}

			@Override
			public void onError(WebSocket connection, Exception ex)
			{
				out.println("Websocket error: " + ex);
			}

			@Override
			public void onStart()
			{
				started.countDown();
			}
		};
		webSocketServer.setReuseAddr(true);
		webSocketServer.start();
		started.await();
	}

	public void stop() throws InterruptedException
	{
		webSocketServer.stop(1000);
		httpServer.stop(0);
	}

	/**
	 * Sends a message that answers no request; returns how many pushers it went to.
	 */
	public int sendToPushers(String operationName, JsonObject payload)
	{
		String message = new BlueMessageServerResultToClient(null, operationName, BlueResultCode.Success, payload).toJsonString();
		int count = 0;
		for (WebSocket connection : webSocketServer.getConnections())
		{
			connection.send(message);
			count++;
		}
		return count;
	}

	private String answer(JsonObject request)
	{
		String operationName = request.getString("operation_name", null);
		String payloadText = request.getString("payload", "{}");
		JsonObject payload = parse(payloadText);
		print(operationName, payload);

		JsonObject account = find("accounts", "bot_name", Json.createValue(request.getString("bot_name", "")));
		BlueResultCode resultCode = BlueResultCode.Success;
		JsonObject replyPayload = JsonValue.EMPTY_JSON_OBJECT;
		JsonObject dataSource = payload.containsKey("data_source_id") ? find("data_sources", "data_source_id", payload.get("data_source_id")) : null;
		if (account == null || !BlueClientHTTPCommunication.sign(payloadText, account.getString("auth_key")).equals(request.getString("signature", "")))
		{
			resultCode = BlueResultCode.InvalidSignature;
		}
		else if (payload.containsKey("data_source_id") && (dataSource == null || !dataSource.get("account_id").equals(account.get("account_id"))))
		{
			resultCode = BlueResultCode.NotFound;
		}
		else if ("Login".equals(operationName))
		{
			JsonArrayBuilder accounts = Json.createArrayBuilder();
			if (payload.getBoolean("include_accounts", false))
			{
				accounts.add(Json.createObjectBuilder(account).remove("auth_key"));
			}
			replyPayload = Json.createObjectBuilder().add("accounts", accounts).add("config", data.getJsonObject("config")).build();
		}
		else if ("SearchAccountDataSources".equals(operationName))
		{
			replyPayload = Json.createObjectBuilder().add("data_sources", searchDataSources(payload, account)).build();
		}
		else if ("GetMetricDataFieldsForAccountDataSource".equals(operationName))
		{
			replyPayload = Json.createObjectBuilder()
					.add("data_source", Json.createObjectBuilder().add("data_source_id", dataSource.get("data_source_id")))
					.add("fields", dataSource.getJsonArray("fields")).build();
		}
		else if (!"Heartbeat".equals(operationName) && !"DataPusherReportStatus".equals(operationName) && !"StoreLogFileLines".equals(operationName)
				&& !"StoreDenormalizedDataPointsByMetricFormulaMember".equals(operationName)
				&& !(operationName != null && operationName.startsWith("Store") && operationName.endsWith("ListByAccountDatasource")))
		{
			resultCode = BlueResultCode.UnknownOperation;
		}
		return new BlueMessageServerResultToClient(request.getString("message_id", null), operationName, resultCode, replyPayload).toJsonString();
	}

	/**
	 * The account's data sources whose provider equals the criteria's value, an enum written as
	 * "[ENUM:class name]name".
	 */
	private JsonArrayBuilder searchDataSources(JsonObject payload, JsonObject account)
	{
		JsonObject criteria = payload.getJsonObject("criteria");
		String wanted = criteria.getString("value").replaceFirst("^\\[ENUM:[^\\]]*\\]", "");
		JsonArrayBuilder found = Json.createArrayBuilder();
		for (JsonValue value : data.getJsonArray("data_sources"))
		{
			JsonObject dataSource = value.asJsonObject();
			if (dataSource.get("account_id").equals(account.get("account_id")) && payload.get("account_id").equals(account.get("account_id"))
					&& "systemDataSource.providerEnum".equals(criteria.getString("field")) && "Equals".equals(criteria.getString("comparator"))
					&& wanted.equals(dataSource.getString("provider_enum", null)))
			{
				found.add(dataSource);
			}
		}
		return found;
	}

	private JsonObject find(String arrayName, String key, JsonValue wanted)
	{
		for (JsonValue value : data.getJsonArray(arrayName))
		{
			if (wanted.equals(value.asJsonObject().get(key)))
			{
				return value.asJsonObject();
			}
		}
		return null;
	}

	private synchronized void print(String operationName, JsonObject payload)
	{
		JsonObjectBuilder withoutArrays = Json.createObjectBuilder(payload);
		payload.forEach((name, value) -> {
			if (value.getValueType() == JsonValue.ValueType.ARRAY)
			{
				withoutArrays.remove(name);
			}
		});
		out.println(operationName + " " + withoutArrays.build());
		payload.forEach((name, value) -> {
			if (value.getValueType() == JsonValue.ValueType.ARRAY)
			{
				value.asJsonArray().forEach(element -> out.println("  " + name + ": " + element));
			}
		});
		out.flush();
	}

	private static JsonObject parse(String text)
	{
		try (JsonReader reader = Json.createReader(new StringReader(text)))
		{
			return reader.readObject();
		}
	}
}
