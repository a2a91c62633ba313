/*
 * Connects a StandInServer running in this JVM to a real pusher process, so tests can drive the
 * pusher with messages and watch it from outside. The constructor starts the server on two free
 * ports and builds a temporary home with copied version and species files and a
 * datapusher_config.json pointing at those ports. startPusher then runs DataPusherMySQL.main on
 * that home, and close kills the process and stops the server. The server's printed output is
 * gathered line by line in serverLines, which received parses back into payloads per operation;
 * awaitLog polls the pusher's own log file instead. Static helpers build server data, push
 * requests and the practice database.
 */
package com.obleza.datapushers;

import com.myblueiq.server.StandInServer;
import com.obleza.datapushers.mysql.DataPusherMySQL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Runs the stand-in server in this JVM and the pusher (DataPusherMySQL.main, so serviceMain) in a
 * child JVM with a home folder of its own, against MariaDB on 127.0.0.1:3306.
 */
public class PusherHarness implements AutoCloseable
{
	public static final long JANUARY_START = 1767225600000L;	// 2026-01-01 00:00:00 UTC
	public static final long JANUARY_END = 1769903999000L;	// 2026-01-31 23:59:59 UTC

	public final Path home;
	/**
	 * Both ports are chosen once per harness, so restartServer binds the same ports the pusher's
	 * config already names.
	 */
	public final int httpPort = freePort();
	public final int webSocketPort = freePort();
	private final StandInServer server;
	/**
	 * Synchronized because the server's printing thread appends lines while test threads copy the
	 * list.
	 */
	private final List<String> serverLines = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Null until startPusher runs, which close checks for.
	 */
	private Process pusher;

	public PusherHarness(JsonObject data, boolean makeSureUpdaterIsRunning) throws Exception
	{
		server = new StandInServer(data, new PrintStream(new ByteArrayOutputStream()
		{
			@Override
			public synchronized void write(int b)
			{
				// A newline completes a line: the buffered bytes are decoded as UTF-8, stored and
				// cleared, and the newline itself is never stored.
				if (b == '\n')
				{
					serverLines.add(toString(StandardCharsets.UTF_8));
					reset();
				}
				else
				{
					super.write(b);
				}
			}

			@Override
			public synchronized void write(byte[] bytes, int offset, int length)
			{
				// Bulk writes go through the single-byte write, so lines split the same way
				// however the PrintStream hands over its bytes.
				for (int i = offset; i < offset + length; i++)
				{
					write(bytes[i]);
				}
			}
		}, true, StandardCharsets.UTF_8));
		server.start(httpPort, webSocketPort);
		home = Files.createTempDirectory("pusher-home");
		for (String name : new String[] { "version.txt", "species.txt" })
		{
			// Only version.txt and species.txt come from the example home; the config is written
			// below, and the logs folder is created inside the home when the pusher runs.
			Files.copy(Paths.get("example", "home", name), home.resolve(name));
		}
		// started passes false for make_sure_updater_service_is_running.
		Files.writeString(home.resolve("datapusher_config.json"), Json.createObjectBuilder()
				.add("bot_name", "pusher_1_mysql").add("server_auth_key", "example-signing-key")
				.add("server_http_uri", "http://127.0.0.1:" + httpPort + "/").add("server_ws_uri", "ws://127.0.0.1:" + webSocketPort + "/")
				.add("make_sure_updater_service_is_running", makeSureUpdaterIsRunning).build().toString());
	}

	/**
	 * Starts the pusher and waits for its first status report.
	 */
	public static PusherHarness started(JsonObject data) throws Exception
	{
		PusherHarness harness = new PusherHarness(data, false);
		harness.startPusher();
		// Any status report will do: it shows the pusher connected before the test sends anything.
		harness.awaitReceived("DataPusherReportStatus", payload -> true);
		return harness;
	}

	public void startPusher() throws IOException
	{
		// Uses the same java executable and classpath as the test JVM; output and errors both go
		// to console.txt in the home, so the child never blocks on an unread pipe.
		pusher = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				DataPusherMySQL.class.getName(), home.toString())
				.redirectErrorStream(true).redirectOutput(home.resolve("console.txt").toFile()).start();
	}

	public Process pusher()
	{
		return pusher;
	}

	public void send(String operationName, JsonObject payload)
	{
		server.sendToPushers(operationName, payload);
	}

	public void stopServer() throws InterruptedException
	{
		server.stop();
	}

	public void restartServer() throws Exception
	{
		// Reuses the ports chosen at construction, which the pusher's config already names.
		server.start(httpPort, webSocketPort);
	}

	public String log() throws IOException
	{
		Path log = home.resolve("logs").resolve("pusher_log.txt");
		// A log that does not exist yet reads as empty, so awaitLog keeps waiting instead of
		// failing.
		return Files.exists(log) ? Files.readString(log) : "";
	}

	public void awaitLog(String text) throws Exception
	{
		// Polls every 100 ms for up to 20 seconds; the failure message includes the whole log.
		long deadline = System.currentTimeMillis() + 20000;
		while (!log().contains(text))
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new AssertionError("The pusher's log never showed: " + text + "\n" + log());
			}
			Thread.sleep(100);
		}
	}

	/**
	 * The payloads of every message of that operation the stand-in printed so far, arrays included.
	 */
	public List<JsonObject> received(String operationName)
	{
		List<JsonObject> payloads = new ArrayList<>();
		JsonObjectBuilder current = null;
		Map<String, JsonArrayBuilder> arrays = new LinkedHashMap<>();
		List<String> lines;
		// The stand-in prints a message's lines under its own lock, so none is read half printed.
		synchronized (server)
		{
			// Copies the lines under the server's lock, then parses the copy without holding it.
			lines = new ArrayList<>(serverLines);
		}
		// A message's payload is stored only when the next header line arrives, so this extra
		// header flushes the last real message.
		lines.add("end {}");
		for (String line : lines)
		{
			// A line indented by two spaces is an array item written as name: value; any other
			// line is an operation name followed by its payload.
			String[] parts = line.startsWith("  ") ? line.trim().split(": ", 2) : line.split(" ", 2);
			if (line.startsWith("  ") && current != null)
			{
				// The item value is wrapped in brackets and read as a one-element array, so a
				// string, number or object all parse alike; items are collected in order under
				// their name.
				arrays.computeIfAbsent(parts[0], name -> Json.createArrayBuilder()).add(Json.createReader(new StringReader("[" + parts[1] + "]")).readArray().get(0));
			}
			else if (parts.length == 2 && parts[1].startsWith("{"))
			{
				// A header closes the previous message, attaching its arrays and storing it, but
				// only when that message was of the wanted operation.
				if (current != null)
				{
					arrays.forEach(current::add);
					payloads.add(current.build());
				}
				arrays.clear();
				// current is null for other operations, so their item lines fail the check above
				// and are skipped.
				current = parts[0].equals(operationName) ? Json.createObjectBuilder(Json.createReader(new StringReader(parts[1])).readObject()) : null;
			}
		}
		return payloads;
	}

	public JsonObject awaitReceived(String operationName, Predicate<JsonObject> wanted) throws Exception
	{
		// Rescans everything printed so far every 100 ms for up to 60 seconds, so a payload
		// received before the call is found too.
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline)
		{
			for (JsonObject payload : received(operationName))
			{
				if (wanted.test(payload))
				{
					return payload;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The stand-in never received the expected " + operationName + "; it printed:\n" + String.join("\n", serverLines));
	}

	public JsonObject awaitStatus(String status) throws Exception
	{
		return awaitReceived("DataPusherReportStatus", payload -> status.equals(payload.getString("data_pusher_status")));
	}

	@Override
	public void close() throws Exception
	{
		if (pusher != null)
		{
			// Kills the process and then waits up to ten seconds for it to end before the server
			// is stopped.
			pusher.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		server.stop();
	}

	public static JsonObject exampleData() throws IOException
	{
		return Json.createReader(new StringReader(Files.readString(Paths.get("example", "server-data.json")))).readObject();
	}

	/**
	 * The example data with its one data source changed.
	 */
	public static JsonObject exampleData(Consumer<JsonObjectBuilder> change) throws IOException
	{
		JsonObject data = exampleData();
		// Only the first data source is taken and changed; data_sources is rebuilt holding it
		// alone.
		JsonObjectBuilder dataSource = Json.createObjectBuilder(data.getJsonArray("data_sources").getJsonObject(0));
		change.accept(dataSource);
		return Json.createObjectBuilder(data).add("data_sources", Json.createArrayBuilder().add(dataSource)).build();
	}

	/**
	 * Sets the data source's database user and password.
	 */
	public static Consumer<JsonObjectBuilder> databaseUser(String user, String password) throws IOException
	{
		// Starts from the example's configured items so the other connection settings stay, then
		// overrides db_user and db_pass.
		JsonObject items = exampleData().getJsonArray("data_sources").getJsonObject(0).getJsonObject("data_source_configured_items");
		return dataSource -> dataSource.add("data_source_configured_items", Json.createObjectBuilder(items).add("db_user", user).add("db_pass", password));
	}

	/**
	 * Adds a metric field whose SQL config is sqlConfigJson.
	 */
	public static Consumer<JsonObjectBuilder> addField(long memberID, String sqlConfigJson) throws IOException
	{
		// Keeps the example's fields and appends the new one, with data type Count and a data_path
		// and api_name derived from the member ID.
		JsonValue fields = exampleData().getJsonArray("data_sources").getJsonObject(0).get("fields");
		JsonObject field = Json.createObjectBuilder().add("metric_formula_member_id", memberID).add("data_path", "test.field" + memberID)
				.add("system_data_source_field", Json.createObjectBuilder().add("api_name", "field" + memberID).add("data_type", "Count").add("sql_config", sqlConfigJson))
				.build();
		return dataSource -> dataSource.add("fields", Json.createArrayBuilder(fields.asJsonArray()).add(field));
	}

	public static JsonObject push(long start, long end, long... memberIDs)
	{
		JsonArrayBuilder ids = Json.createArrayBuilder();
		for (long id : memberIDs)
		{
			ids.add(Json.createObjectBuilder().add("metric_formula_member_id", id));
		}
		// metric_formula_member_ids is always present, and an empty array when no IDs are given.
		return Json.createObjectBuilder().add("start_time", start).add("end_time", end).add("metric_formula_member_ids", ids).build();
	}

	public static Connection database() throws SQLException
	{
		// The same test schema that loadPracticeDatabase fills and the tests query directly.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
	}

	/**
	 * Loads example/practice.sql, then runs the extra statements (users, grants).
	 */
	public static void loadPracticeDatabase(String... extraStatements) throws Exception
	{
		// Comment lines are blanked first, then the script is split on each semicolon, so a
		// semicolon may appear only at the end of a statement.
		String script = Files.readString(Paths.get("example", "practice.sql")).replaceAll("(?m)^--.*$", "");
		try (Connection connection = database(); Statement statement = connection.createStatement())
		{
			for (String sql : script.split(";"))
			{
				// Skips empty pieces, such as the one after the final semicolon.
				if (!sql.isBlank())
				{
					statement.execute(sql);
				}
			}
			for (String sql : extraStatements)
			{
				statement.execute(sql);
			}
		}
	}

	private static int freePort()
	{
		// Port 0 makes the system choose a free port; the socket closes on return, so only the
		// number is kept for the server to bind.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
