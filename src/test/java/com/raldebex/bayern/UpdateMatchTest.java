/*
 * Checks UpdateMatch against the local server and the provider. A sync splits the club's matches
 * into results and fixtures. The same calendar comes back from the matches table with nulls and
 * dates intact. Incidents come from the server or from the incident table, sorted by minute.
 */
package com.raldebex.bayern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;

import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.Incident;
import com.raldebex.bayern.models.Match;
import com.raldebex.bayern.service.UpdateMatch;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateMatchTest {
	/**
	 * The application context is enough here, as no test in this class starts an activity.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs once before all tests; startServer does nothing if the server already listens.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		Helpers.startServer();
	}

	@Test
	public void synchronizationSplitsResultsAndFixtures() throws Exception {
		// Clearing lastUpdate makes a sync due, and the sync then clears that need again.
		UpdateMatch.lastUpdate = null;
		assertTrue(UpdateMatch.needSynchronization(context));
		UpdateMatch.synchronization(context);
		assertFalse(UpdateMatch.needSynchronization(context));
		// played matches newest first, the others soonest first; only the club's
		assertEquals(Arrays.asList(3, 2, 1), Helpers.each(UpdateMatch.getResults(), Match::getRef));
		assertEquals(Arrays.asList(5, 4), Helpers.each(UpdateMatch.getFixtures(), Match::getRef));
		// Five rows: the three results plus the two fixtures. The count is awaited so the database
		// write may finish after synchronization returns.
		Helpers.await(() -> Helpers.rows(DataProvider.URI_MATCH) == 5);
	}

	@Test
	public void calendarComesBackFromTheDatabase() throws Exception {
		// Syncs first so this test holds in whatever order JUnit runs the methods.
		UpdateMatch.synchronization(context);
		Helpers.await(() -> Helpers.rows(DataProvider.URI_MATCH) == 5);
		// Reloads from the matches table; the lists read next must give the same refs and order as
		// the sync.
		UpdateMatch.getFromDatabase(context);
		assertEquals(Arrays.asList(3, 2, 1), Helpers.each(UpdateMatch.getListResults(context), Match::getRef));
		assertEquals(Arrays.asList(5, 4), Helpers.each(UpdateMatch.getListFixtures(context), Match::getRef));
		// absent values come back as null, dates as they were
		Match result = UpdateMatch.getListResults(context).get(0);
		assertNull(result.getJournee());
		assertNull(result.getTv());
		// The newest result, ref 3, has an away score of 1 after the database round trip.
		assertEquals(1, (int) result.getNbButClubExterieur());
		Match postponed = UpdateMatch.getListFixtures(context).get(0);
		// The first fixture, ref 5, gets its dateMatchReporte back exactly after the millisecond
		// round trip; ref 4 has none, so NULL comes back as null.
		assertEquals(new Date("Sun, 20 Dec 2026 16:30:00 GMT"), postponed.getDateMatchReporte());
		assertNull(UpdateMatch.getListFixtures(context).get(1).getDateMatchReporte());
	}

	@Test
	public void incidentsComeFromTheServerByMinute() throws Exception {
		// Match ref 1 from the server, sorted with Incident.compareTo to minutes 9, 34, 61; the
		// last one also carries a playerOut.
		List<Incident> incidents = UpdateMatch.loadIncidents(context, 1);
		assertEquals(Arrays.asList(9, 34, 61), Helpers.each(incidents, Incident::getMinute));
		assertEquals("Musiala", incidents.get(2).getPlayerOut());
		try {
			// An unknown match ref fails, and the exception's message is the calendar error
			// string.
			UpdateMatch.loadIncidents(context, 99);
			fail();
		} catch (Exception e) {
			assertEquals(context.getString(R.string.error_synchronize_calendar), e.getMessage());
		}
	}

	@Test
	public void incidentsFromTheDatabaseAreThoseOfTheMatch() throws Exception {
		// Pairs of {matchRef, minute}: match 1 at minutes 34 and 9 and match 2 at 40, inserted out
		// of order.
		int[][] rows = {{1, 34}, {2, 40}, {1, 9}};
		for (int[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("matchRef", row[0]);
			values.put("type", "goal");
			values.put("minute", row[1]);
			context.getContentResolver().insert(DataProvider.URI_INCIDENT, values);
		}
		// Only matchRef 1 rows come back, sorted to 9 then 34; team was never put, so its NULL
		// comes back as null.
		List<Incident> incidents = UpdateMatch.getIncidentsFromDatabase(context, 1);
		assertEquals(Arrays.asList(9, 34), Helpers.each(incidents, Incident::getMinute));
		assertNull(incidents.get(0).getTeam());
	}
}
