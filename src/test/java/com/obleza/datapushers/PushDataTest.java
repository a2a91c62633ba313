/*
 * Runs the whole push path end to end. Each test starts a pusher process through PusherHarness
 * against the practice database, sends it PushData, and then reads what the server received and
 * what the pusher logged. The tests cover which rows each field uploads, narrowing a push by
 * member IDs, discarding duplicate running or queued requests, refusing a push without verified
 * credentials, a failing field's SQL, and how a large result is split into contiguous upload
 * intervals. Two tests start no process and only check PushRequest's JSON parsing and equality.
 * Each wait is a poll with a deadline; a short sleep before counting gives unwanted extra uploads
 * time to show up.
 */
package com.obleza.datapushers;

import static com.obleza.datapushers.PusherHarness.JANUARY_END;
import static com.obleza.datapushers.PusherHarness.JANUARY_START;
import static com.obleza.datapushers.PusherHarness.addField;
import static com.obleza.datapushers.PusherHarness.databaseUser;
import static com.obleza.datapushers.PusherHarness.exampleData;
import static com.obleza.datapushers.PusherHarness.push;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obleza.datapushers.containers.PushRequest;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PushDataTest
{
	/**
	 * Each field's data points are uploaded under this operation, and every assertion on uploads
	 * filters by it.
	 */
	private static final String STORE_POINTS = "StoreDenormalizedDataPointsByMetricFormulaMember";

	@BeforeAll
	static void loadDatabase() throws Exception
	{
		// Loaded once for the whole class, since the SQL in these tests only selects from the
		// tables.
		PusherHarness.loadPracticeDatabase();
	}

	@Test
	void pushUploadsExactlyTheInRangeRowsOfEachField() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			// No member IDs are given, so every field of the example data is pushed.
			harness.send("PushData", push(JANUARY_START, JANUARY_END));

			// Each expected list holds only that field's rows inside the request's range, in row
			// order, with times shown in UTC; the fields' SQL comes from the example data.
			assertEquals("[2026-01-05T09:00=110.0, 2026-01-12T14:30=180.0]", points(awaitField(harness, 101)));
			assertEquals("[2026-01-05T09:30=60.0, 2026-01-15T12:00=150.0]", points(awaitField(harness, 102)));
			assertEquals("[2026-01-07T10:00=-15.0, 2026-01-19T10:00=-40.0]", points(awaitField(harness, 103)));
		}
	}

	@Test
	void memberIDsNarrowThePushToThoseFields() throws Exception
	{
		try (PusherHarness harness = PusherHarness.started(exampleData()))
		{
			// Only member 102 is named, so no other field may upload.
			harness.send("PushData", push(JANUARY_START, JANUARY_END, 102));
			awaitField(harness, 102);
			harness.awaitLog("Preparing to send a total of 2 points");
			// After the log shows the two points being sent, the pause gives any further upload
			// time to arrive before exactly one is counted.
			Thread.sleep(1000);
			assertEquals(1, harness.received(STORE_POINTS).size());
		}
	}

	@Test
	void requestEqualToRunningOrQueuedIsDiscardedAndAnotherRunsAfter() throws Exception
	{
		// SLEEP(3) keeps this field busy for about three seconds, long enough for the requests
		// below to arrive while the first still runs.
		String slowSql = "{\"sql\": \"SELECT 0 AS start_time, 0 AS end_time, SLEEP(3) AS value\"}";
		try (PusherHarness harness = PusherHarness.started(exampleData(addField(104, slowSql))))
		{
			JsonObject running = push(JANUARY_START, JANUARY_END, 104, 101);
			JsonObject other = push(JANUARY_START, JANUARY_END, 102);
			harness.send("PushData", running);
			harness.awaitLog("(executing it now)");
			// The running request sent again is discarded as already executing, the first other is
			// queued, and the second other is discarded as a duplicate of the queued one; the 300
			// ms gaps keep the pusher seeing them in that order.
			for (JsonObject request : new JsonObject[] { running, other, other })
			{
				harness.send("PushData", request);
				Thread.sleep(300);
			}
			harness.awaitLog("(but pusher is already executing this request so discarding it)");
			harness.awaitLog("(added push request to the queue)");
			harness.awaitLog("(push request was a duplicate of one already waiting in the queue so discarding it)");

			awaitField(harness, 102);
			Thread.sleep(1000);
			// The running request (104, 101) and the queued one (102), each uploaded once.
			assertEquals(List.of(101L, 102L, 104L), harness.received(STORE_POINTS).stream()
					.map(payload -> payload.getJsonNumber("metric_formula_data_source_field_id").longValue()).sorted().collect(Collectors.toList()));
		}
	}

	@Test
	void pushIsDroppedWhileCredentialsAreUnverifiedOrInvalid() throws Exception
	{
		// The configured items are replaced by a single unknown driver, so getConnection fails
		// with ClassNotFoundException and the credentials never get verified.
		JsonObject noDriver = exampleData(dataSource -> dataSource.add("data_source_configured_items",
				Json.createObjectBuilder().add("jdbc_driver", "no.such.Driver")));
		try (PusherHarness harness = PusherHarness.started(noDriver))
		{
			harness.send("PushData", push(JANUARY_START, JANUARY_END));
			harness.awaitLog("Unable to proceed direct credentials are not yet verified");
		}
		// A wrong password makes the login fail, the status becomes InvalidDirectCredentials, and
		// the push that follows is dropped before any field is even requested from the server.
		try (PusherHarness harness = PusherHarness.started(exampleData(databaseUser("root", "wrong password"))))
		{
			harness.awaitStatus("InvalidDirectCredentials");
			harness.send("PushData", push(JANUARY_START, JANUARY_END));
			harness.awaitLog("Unable to proceed direct credentials are invalid");
			assertTrue(harness.received("GetMetricDataFieldsForAccountDataSource").isEmpty());
		}
	}

	@Test
	void fromJSONRefusesAMissingStartOrEndTime()
	{
		// fromJSON needs both start_time and end_time; a missing one raises a RuntimeException
		// that names it.
		RuntimeException noStart = assertThrows(RuntimeException.class, () -> new PushRequest().fromJSON(Json.createObjectBuilder().add("end_time", JANUARY_END).build()));
		assertTrue(noStart.getMessage().contains("null start time"));
		RuntimeException noEnd = assertThrows(RuntimeException.class, () -> new PushRequest().fromJSON(Json.createObjectBuilder().add("start_time", JANUARY_START).build()));
		assertTrue(noEnd.getMessage().contains("null end time"));
	}

	@Test
	void syntaxErrorInOneFieldUploadsNothingAndThePusherGoesOn() throws Exception
	{
		// The first push covers all fields, including 104 with its invalid SQL; after the later
		// push of 101 exactly one upload is counted, so the first push uploaded nothing and the
		// pusher still served the next request.
		try (PusherHarness harness = PusherHarness.started(exampleData(addField(104, "{\"sql\": \"SELEC broken FROM nowhere\"}"))))
		{
			harness.send("PushData", push(JANUARY_START, JANUARY_END));
			harness.awaitLog("MySQLSyntaxErrorException");
			harness.send("PushData", push(JANUARY_START, JANUARY_END, 101));
			awaitField(harness, 101);
			Thread.sleep(1000);
			assertEquals(1, harness.received(STORE_POINTS).size());
		}
	}

	@Test
	void pointsAreChunkedByHundredThousandPositionsWithContiguousIntervals() throws Exception
	{
		// 100001 rows; only the last two fall inside the push, at its start and one ms later.
		String sql = "{\"sql\": \"SELECT ? + seq - 99999 AS start_time, ? + seq - 99999 AS end_time, seq AS value FROM seq_0_to_100000 ORDER BY seq\","
				+ " \"parameters\": [{\"type\": \"long\", \"value\": \"${START_TIME}\"}, {\"type\": \"long\", \"value\": \"${START_TIME}\"}]}";
		// start_time is the request start plus seq minus 99999, so seq 99999 lands on the start,
		// 100000 one ms later, and all earlier rows before the range. With chunks of 100000
		// positions the first chunk ends at the start and the second runs from start plus one to
		// the request end, so the two intervals meet without a gap.
		try (PusherHarness harness = PusherHarness.started(exampleData(addField(105, sql))))
		{
			harness.send("PushData", push(JANUARY_START, JANUARY_END, 105));
			// The last chunk is the one whose interval ends at the request end, so waiting for it
			// means all chunks were sent; the pause lets late ones arrive.
			harness.awaitReceived(STORE_POINTS, payload -> payload.getJsonNumber("end_time").longValue() == JANUARY_END);
			Thread.sleep(500);
			List<String> payloads = intervals(harness);
			assertEquals(List.of(
					JANUARY_START + "-" + JANUARY_START + " [{\"start_time\":" + JANUARY_START + ",\"end_time\":" + JANUARY_START + ",\"value\":99999.0}]",
					(JANUARY_START + 1) + "-" + JANUARY_END + " [{\"start_time\":" + (JANUARY_START + 1) + ",\"end_time\":" + (JANUARY_START + 1) + ",\"value\":100000.0}]"),
					payloads);
		}
	}

	@Test
	void aChunkWithNoPointInRangeKeepsTheIntervalsContiguous() throws Exception
	{
		// 100001 rows at 0, 2, ..., 200000 ms; only the last, in the second chunk, is inside the push.
		String sql = "{\"sql\": \"SELECT seq * 2 AS start_time, seq * 2 AS end_time, seq AS value FROM seq_0_to_100000 ORDER BY seq\"}";
		try (PusherHarness harness = PusherHarness.started(exampleData(addField(106, sql))))
		{
			// The first chunk holds rows at 0 to 199998 ms, none inside the request, yet it is
			// still uploaded as the empty interval 199999-199999; the second holds the row at
			// 200000 and ends at 300000, so the intervals still meet.
			harness.send("PushData", push(199999, 300000, 106));
			harness.awaitReceived(STORE_POINTS, payload -> payload.getJsonNumber("end_time").longValue() == 300000);
			Thread.sleep(500);
			assertEquals(List.of("199999-199999 []", "200000-300000 [{\"start_time\":200000,\"end_time\":200000,\"value\":100000.0}]"),
					intervals(harness));
		}
	}

	@Test
	void equalRequestsHashAlike()
	{
		PushRequest first = new PushRequest();
		// IDs 5, 3, 5 and 3, 5 give equal requests, so order and repeated IDs do not matter, and
		// equal requests hash alike so the set keeps one.
		first.fromJSON(push(JANUARY_START, JANUARY_END, 5, 3, 5));
		PushRequest second = new PushRequest();
		second.fromJSON(push(JANUARY_START, JANUARY_END, 3, 5));
		assertEquals(first, second);
		assertEquals(1, new HashSet<>(List.of(first, second)).size());
	}

	/**
	 * Each uploaded payload as "start-end points", sorted; the stand-in prints no line for an empty array.
	 */
	private static List<String> intervals(PusherHarness harness)
	{
		// getOrDefault shows a payload that lacks data_points, as an empty chunk's does, as [];
		// sorting makes the list independent of upload order.
		return harness.received(STORE_POINTS).stream()
				.map(payload -> payload.getJsonNumber("start_time") + "-" + payload.getJsonNumber("end_time") + " " + payload.getOrDefault("data_points", JsonValue.EMPTY_JSON_ARRAY))
				.sorted().collect(Collectors.toList());
	}

	private static JsonObject awaitField(PusherHarness harness, long memberID) throws Exception
	{
		// Waits for this field's upload and then checks that its interval is the whole request,
		// from JANUARY_START to JANUARY_END.
		JsonObject payload = harness.awaitReceived(STORE_POINTS, received -> received.getJsonNumber("metric_formula_data_source_field_id").longValue() == memberID);
		assertEquals(JANUARY_START, payload.getJsonNumber("start_time").longValue());
		assertEquals(JANUARY_END, payload.getJsonNumber("end_time").longValue());
		return payload;
	}

	/**
	 * The points as "UTC date-time=value"; each point's start equals its end.
	 */
	private static String points(JsonObject payload)
	{
		return payload.getJsonArray("data_points").stream().map(value -> {
			JsonObject point = value.asJsonObject();
			assertEquals(point.getJsonNumber("start_time"), point.getJsonNumber("end_time"));
			// Seconds in UTC, so milliseconds are dropped; the value prints as its JSON number,
			// for example 110.0.
			return LocalDateTime.ofEpochSecond(point.getJsonNumber("start_time").longValue() / 1000, 0, ZoneOffset.UTC) + "=" + point.getJsonNumber("value");
		}).collect(Collectors.toList()).toString();
	}
}
