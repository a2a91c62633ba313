/*
 * Starts a pusher by hand and checks its start-up sequence: a Login asking for accounts, then a
 * Healthy status for data source 11 of kind MySQL, then the log lines for the successful login and
 * credential check.
 */
package com.obleza.datapushers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class StartTest
{
	@Test
	void startLogsInValidatesCredentialsAndReportsHealthy() throws Exception
	{
		PusherHarness.loadPracticeDatabase();
		try (PusherHarness harness = new PusherHarness(PusherHarness.exampleData(), false))
		{
			harness.startPusher();
			harness.awaitReceived("Login", payload -> payload.getBoolean("include_accounts"));
			JsonObject status = harness.awaitStatus("Healthy");
			assertEquals(11, status.getInt("data_source_id"));
			assertEquals("MySQL", status.getString("system_data_sources_enum_name"));
			harness.awaitLog("Login to server successful");
			harness.awaitLog("Direct credentials validated successfully.");
		}
	}
}
