/*
 * Runs a LeaderboardServer on port 443 and drives the activity's online highscore calls against
 * it. The tests cover registration on init, a fetch scheduled before login, results per
 * leaderboard, a fresh registration after the server forgets its devices, and unknown results when
 * no server answers.
 */
package com.lansatia.smoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.LeaderboardServer;

/** The leaderboard name reaches this machine through the hosts file that the build hands the tests. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HighscoreTest extends EngineTest {
	LeaderboardServer server;

	@Before
	public void startServer() throws Exception {
		server = new LeaderboardServer().start(443);
		// The posting task runs as soon as it is executed; its result comes back on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// The null check is needed because withoutServerResultsStayUnknown stops the server itself
		// and clears this field.
		if (server != null) server.stop();
	}

	void init() {
		activity.initOnlineHighscores("Stair Dismount", "id", "key", "secret");
	}

	void submit(long leaderboard, long score) {
		activity.submitOnlineHighscore(leaderboard, score);
		// Posting finishes inline, but its result still waits on the main looper. Running the
		// looper here makes the next call see the stored score.
		idle();
	}

	@Test
	public void initRegistersAndRunsTheParkedFetch() {
		// Scheduled before init, this fetch cannot run yet: the activity is not logged in.
		activity.scheduleGlobalHighscoreFetchForScenario(3, 7);
		assertFalse(activity.isOFLoggedIn());
		init();
		assertTrue(activity.isOFLoggedIn() && activity.isOFApproved() && activity.isOFServerReachable());
		assertEquals(1, server.devices());
		// The same getter reads 0 here and 3 two lines later, after the result is read, so these
		// three assertions depend on their order.
		assertEquals(0, activity.getCurrentGlobalHighscoreFetchScenarioNum());
		// The server answers 0 for a leaderboard with no scores.
		assertEquals(0, activity.getCurrentGlobalHighscoreFetchResult());
		assertEquals(3, activity.getCurrentGlobalHighscoreFetchScenarioNum());
	}

	@Test
	public void submittedScoresComeBackPerLeaderboard() {
		init();
		submit(7, 100);
		submit(7, 40);
		submit(8, 60);
		activity.scheduleGlobalHighscoreFetchForScenario(1, 7);
		// Board 7 keeps the higher of 100 and 40. The player's own best is also 100, because every
		// submit comes from the same player.
		assertEquals(100, activity.getCurrentGlobalHighscoreFetchResult());
		assertEquals(100, activity.getCurrentPlayerScoreFetchResult());
		activity.scheduleGlobalHighscoreFetchForScenario(2, 8);
		assertEquals(60, activity.getCurrentGlobalHighscoreFetchResult());
		assertEquals(2, activity.getCurrentGlobalHighscoreFetchScenarioNum());

		// A submit to the leaderboard last fetched raises the cached results at once.
		submit(8, 90);
		// No new fetch happens here, yet both cached values rise from 60 to 90.
		assertEquals(90, activity.getCurrentGlobalHighscoreFetchResult());
		assertEquals(90, activity.getCurrentPlayerScoreFetchResult());
	}

	@Test
	public void refusedFetchRegistersAgainAndRetriesOnce() {
		init();
		// After this, the next signed request from the old uid gets 401 from the server.
		server.forgetDevices();
		activity.scheduleGlobalHighscoreFetchForScenario(1, 7);
		assertEquals(0, activity.getCurrentGlobalHighscoreFetchResult());
		// The count is back at 1, which shows the device registered again. The result 0 is the
		// retried fetch answering for an empty board.
		assertEquals(1, server.devices());
	}

	@Test
	public void withoutServerResultsStayUnknown() {
		// Stopping the server makes every request fail.
		server.stop();
		server = null;
		init();
		activity.scheduleGlobalHighscoreFetchForScenario(1, 7);
		// When no answer arrives, both results read -1, which sets them apart from the 0 of an
		// empty board.
		assertEquals(-1, activity.getCurrentGlobalHighscoreFetchResult());
		assertEquals(-1, activity.getCurrentPlayerScoreFetchResult());
	}
}
