/*
 * Runs two pushers at once on the practice database and waits for their timed work: the restart of
 * the updater when a trigger file is present, a heartbeat, and the updater check on the pusher
 * built with true.
 */
package com.obleza.datapushers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * The 5-minute timers, on two pushers at once: one finds the updater restart trigger, the other is
 * set to make sure the updater runs. Takes about 6 minutes.
 */
class TimersTest
{
	@Test
	void heartbeatUpdaterRestartAndUpdaterRunningCheck() throws Exception
	{
		PusherHarness.loadPracticeDatabase();
		try (PusherHarness restarting = new PusherHarness(PusherHarness.exampleData(), false);
				PusherHarness checking = new PusherHarness(PusherHarness.exampleData(), true))
		{
			// The trigger file is created before start-up so that it is already there at the first
			// timer pass.
			Path trigger = Files.createFile(restarting.home.resolve("restart_updater"));
			restarting.startPusher();
			checking.startPusher();

			// Allows up to 420000 ms (7 minutes) for the trigger file to disappear, which is more
			// than the roughly 6 minutes the timers need.
			long deadline = System.currentTimeMillis() + 420000;
			while (Files.exists(trigger) && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(1000);
			}
			assertFalse(Files.exists(trigger), "the restart trigger file should be deleted after the restart");

			JsonObject heartbeat = restarting.awaitReceived("Heartbeat", payload -> true);
			assertEquals(1, heartbeat.getInt("account_id"));
			assertEquals("MySQL", heartbeat.getString("system_data_sources_enum_name"));

			String restartLog = restarting.log();
			assertTrue(restartLog.contains("Found trigger file.  Restarting updater service"), restartLog);
			int stopped = restartLog.indexOf("Service pusherupdater: not running -> stopped");
			// The updater must be logged as stopped before it is logged as running again, so it
			// was restarted in that order.
			assertTrue(stopped >= 0 && stopped < restartLog.indexOf("Service pusherupdater: stopped -> running"), restartLog);
			// The pusher built with false must not run the updater check; only the pusher built
			// with true logs it and starts the updater.
			assertFalse(restartLog.contains("Checking to ensure updater service"), restartLog);

			checking.awaitLog("Updater service was not running, starting now...");
			checking.awaitLog("Service control stand-in: Service pusherupdater: not running -> running");
		}
	}
}
