/*
 * Drives a running pusher through PusherHarness against the practice MySQL database. Each test
 * starts a harness on example data, sends server operations with `send`, and then waits for the
 * status reports, log lines or received messages that should follow. The helpers at the end act on
 * MySQL directly over JDBC, so tests can create, drop or re-password a database user while the
 * pusher is running and watch its credential checks fail or succeed. The practice database is
 * loaded once for the whole class, and every harness is closed by try-with-resources, even when an
 * assertion fails.
 */
package com.obleza.datapushers;

import static com.obleza.datapushers.PusherHarness.JANUARY_END;
import static com.obleza.datapushers.PusherHarness.JANUARY_START;
import static com.obleza.datapushers.PusherHarness.databaseUser;
import static com.obleza.datapushers.PusherHarness.exampleData;
import static com.obleza.datapushers.PusherHarness.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerOperationsTest
{
	/**
	 * Payload for operations that take no arguments; one instance is shared because a built
	 * JsonObject cannot be changed.
	 */
	private static final JsonObject EMPTY = Json.createObjectBuilder().build();

	@BeforeAll
	static void loadDatabase() throws Exception
	{
		// Runs once before any test; every test relies on the loaded data, and createUser grants
		// SELECT on the test schema it holds.
		PusherHarness.loadPracticeDatabase();
	}

	@Test
	void checkDirectCredentialsReportsInvalidAndRefusesPushesUntilAGoodCheck() throws Exception
	{
		// The user exists with password "secret" before start-up, so the pusher's first check can
		// reach Healthy.
		createUser("pusher_check");
		try (PusherHarness harness = PusherHarness.started(exampleData(databaseUser("pusher_check", "secret"))))
		{
			harness.awaitStatus("Healthy");
			// The pusher still holds "secret", so the next credential check it makes must fail.
			execute("ALTER USER 'pusher_check'@'%' IDENTIFIED BY 'changed'");
			harness.send("CheckDirectCredentials", EMPTY);
			harness.awaitStatus("InvalidDirectCredentials");
			harness.awaitLog("Direct credentials validation FAILED!");
			// PushData is sent while the status is invalid; the expected log line shows it is
			// refused rather than run.
			harness.send("PushData", push(JANUARY_START, JANUARY_END));
			harness.awaitLog("Unable to proceed direct credentials are invalid");

			execute("ALTER USER 'pusher_check'@'%' IDENTIFIED BY 'secret'");
			harness.send("CheckDirectCredentials", EMPTY);
			// The Healthy report at start-up and the invalid one are already in the received list,
			// so requiring a third report keeps the first Healthy report from satisfying this
			// wait.
			harness.awaitReceived("DataPusherReportStatus", payload -> harness.received("DataPusherReportStatus").size() == 3 && "Healthy".equals(payload.getString("data_pusher_status")));
		}
	}

	@Test
	void failingCheckQueryReportsInvalidAndLeavesNoConnectionOpen() throws Exception
	{
		createUser("pusher_leak");
		// The check query names a table that does not exist, so the check fails even though the
		// login itself is valid.
		try (PusherHarness harness = PusherHarness.started(exampleData(databaseUser("pusher_leak", "secret")
				.andThen(dataSource -> dataSource.add("check_database_access_query", "SELECT * FROM no_such_table")))))
		{
			harness.awaitStatus("InvalidDirectCredentials");
			// The process list can lag behind the pusher closing its connection, so this polls
			// every 100 ms for up to 5000 ms (about 50 polls). The assert after the loop fails if
			// any session of this user is still open.
			long deadline = System.currentTimeMillis() + 5000;
			while (openConnections("pusher_leak") > 0 && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(100);
			}
			assertEquals(0, openConnections("pusher_leak"));
		}
	}

	@Test
	void timerTurnsHealthyOnceTheDatabaseUserIsCreated() throws Exception
	{
		// Dropping the user first makes the pusher's first login fail whatever the password.
		execute("DROP USER IF EXISTS 'pusher_late'@'%'");
		try (PusherHarness harness = PusherHarness.started(exampleData(databaseUser("pusher_late", "secret"))))
		{
			harness.awaitStatus("InvalidDirectCredentials");
			// No operation is sent after this point, so the pusher reaches Healthy only by
			// checking again on its own.
			createUser("pusher_late");
			harness.awaitStatus("Healthy");
		}
	}

	@Test
	void uploadLogFileLinesSendsTheLastLinesOfTheLog() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			// Asks for the 2 most recent lines. The last of them must be the pusher's log entry
			// for this very request, so that entry is written before the lines are read.
			harness.send("UploadLogFileLines", Json.createObjectBuilder().add("number_of_most_recent_lines", 2).build());
			List<String> lastTwo = lines(harness.awaitReceived("StoreLogFileLines", payload -> true));
			assertEquals(2, lastTwo.size());
			assertTrue(lastTwo.get(1).endsWith("countlines = 2 filename = null"), lastTwo.get(1));

			harness.send("UploadLogFileLines", EMPTY);
			// The earlier 2-line reply is also among the received messages; the more-than-2
			// predicate keeps it from matching.
			List<String> all = lines(harness.awaitReceived("StoreLogFileLines", payload -> lines(payload).size() > 2));
			assertTrue(all.get(all.size() - 1).endsWith("countlines = null filename = null"));
			// The log may have grown since the reply was made, so only its first N lines are
			// compared, N being the number of lines returned.
			assertEquals(Arrays.asList(harness.log().split(System.lineSeparator())).subList(0, all.size()), all);
		}
	}

	@Test
	void serviceSelfDestructDeletesTheServicesAndExitsWithZero() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			harness.send("ServiceSelfDestruct", EMPTY);
			// Self-destruct must end the pusher process within 30 s with exit code 0.
			assertTrue(harness.pusher().waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, harness.pusher().exitValue());
			// pusherupdater is stopped and then deleted, while datapushermysql, which is not
			// running, is deleted with no stop.
			harness.awaitLog("Service control stand-in: Service pusherupdater: not running -> stopped");
			harness.awaitLog("Service control stand-in: Service pusherupdater: stopped -> deleted");
			harness.awaitLog("Service control stand-in: Service datapushermysql: not running -> deleted");
		}
	}

	@Test
	void unknownAndUnnamedMessagesAreLoggedAndIgnored() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			harness.send("SomethingElse", EMPTY);
			// An unknown name is logged together with the start of the message's JSON.
			harness.awaitLog("Received an unknown unmatched message (ignoring): {\"operation_name\":\"SomethingElse\"");
			harness.send(null, EMPTY);
			harness.awaitLog("Received unmatched message with no operation name");
			// A known operation sent afterwards still gets its answer, so ignoring the two
			// messages above did not stop message handling.
			harness.send("PushPaymentTypeList", EMPTY);
			harness.awaitReceived("StorePaymentTypeListByAccountDatasource", payload -> true);
		}
	}

	@Test
	void lostConnectionIsLoggedAndTheReconnectLogsInAgain() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			// With the server down, the pusher must log the loss of the connection and at least
			// one failed reconnect attempt.
			harness.stopServer();
			harness.awaitLog("Socket connection lost");
			harness.awaitLog("Socket reconnect attempt failed");
			harness.restartServer();
			// Each count is 2 because the first Login and SearchAccountDataSources came at
			// start-up; the second ones show that a full login ran again after the reconnect.
			harness.awaitReceived("Login", payload -> harness.received("Login").size() == 2);
			harness.awaitReceived("SearchAccountDataSources", payload -> harness.received("SearchAccountDataSources").size() == 2);
		}
	}

	@Test
	void refusedLogFileNamesSendNothing() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			// A relative name that climbs out of the log folder is refused, and the refusal is
			// logged.
			harness.send("UploadLogFileLines", Json.createObjectBuilder().add("log_file_short_name", "../datapusher_config.json").build());
			harness.awaitLog("Requested log file is outside of the log directory: ../datapusher_config.json");
			// An absolute name is looked for inside the log folder, where it does not exist.
			String absolute = harness.home.resolve("version.txt").toString();
			harness.send("UploadLogFileLines", Json.createObjectBuilder().add("log_file_short_name", absolute).build());
			// The logged path is the logs folder path with the absolute name appended to it.
			harness.awaitLog("java.nio.file.NoSuchFileException: " + harness.home.resolve("logs") + absolute);
			// Waits 500 ms so that a late StoreLogFileLines reply would have time to arrive before
			// the list is checked for emptiness.
			Thread.sleep(500);
			assertTrue(harness.received("StoreLogFileLines").isEmpty());
		}
	}

	@Test
	void refusedConnectionWhilePullingAListOrPointsReportsInvalidCredentials() throws Exception
	{
		createUser("pusher_pull");
		try (PusherHarness harness = PusherHarness.started(exampleData(databaseUser("pusher_pull", "secret"))))
		{
			// The password changes right after start-up, so the list pull finds the credentials
			// invalid.
			execute("ALTER USER 'pusher_pull'@'%' IDENTIFIED BY 'changed'");
			harness.send("PushProviderList", EMPTY);
			harness.awaitStatus("InvalidDirectCredentials");
			harness.awaitLog("Warning:  Direct Credentials are invalid!!!");

			execute("ALTER USER 'pusher_pull'@'%' IDENTIFIED BY 'secret'");
			harness.send("CheckDirectCredentials", EMPTY);
			// The third report follows the start-up report and the invalid one.
			harness.awaitReceived("DataPusherReportStatus", payload -> harness.received("DataPusherReportStatus").size() == 3);
			execute("ALTER USER 'pusher_pull'@'%' IDENTIFIED BY 'changed'");
			// The password is bad again when PushData runs; the fourth report must be the invalid
			// status.
			harness.send("PushData", push(JANUARY_START, JANUARY_END));
			harness.awaitReceived("DataPusherReportStatus", payload -> harness.received("DataPusherReportStatus").size() == 4 && "InvalidDirectCredentials".equals(payload.getString("data_pusher_status")));
			// Neither the provider list nor any data points reached the server.
			assertTrue(harness.received("StoreProviderListByAccountDatasource").isEmpty());
			assertTrue(harness.received("StoreDenormalizedDataPointsByMetricFormulaMember").isEmpty());
		}
	}

	/**
	 * Turns the "lines" array of a StoreLogFileLines payload into plain strings, keeping their
	 * order.
	 */
	private static List<String> lines(JsonObject payload)
	{
		return payload.getJsonArray("lines").getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toList());
	}

	private static void createUser(String user) throws Exception
	{
		// Drops the user first, so a user left over from an earlier run neither makes CREATE fail
		// nor keeps another password. The statements run in order on one connection.
		execute("DROP USER IF EXISTS '" + user + "'@'%'", "CREATE USER '" + user + "'@'%' IDENTIFIED BY 'secret'", "GRANT SELECT ON test.* TO '" + user + "'@'%'");
	}

	private static long openConnections(String user) throws Exception
	{
		// Counts this user's sessions in MySQL's process list; COUNT(*) always yields exactly one
		// row, so next() is not checked.
		try (Connection connection = PusherHarness.database();
				PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = ?"))
		{
			statement.setString(1, user);
			try (ResultSet count = statement.executeQuery())
			{
				count.next();
				return count.getLong(1);
			}
		}
	}

	private static void execute(String... statements) throws Exception
	{
		// The statements run in order; the first one that fails throws, and the ones after it do
		// not run.
		try (Connection connection = PusherHarness.database(); Statement statement = connection.createStatement())
		{
			for (String sql : statements)
			{
				statement.execute(sql);
			}
		}
	}
}
