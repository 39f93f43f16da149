/*
 * Launches MainActivity against the local server and checks that its background thread leaves
 * news, results, fixtures and polls non-empty, printing each for a reader. The services' static
 * state is reset first so earlier tests in the same JVM cannot decide the outcome.
 */
package com.raldebex.bayern;

import static org.junit.Assert.assertFalse;

import com.raldebex.bayern.activity.MainActivity;
import com.raldebex.bayern.models.Match;
import com.raldebex.bayern.models.Poll;
import com.raldebex.bayern.models.RssItem;
import com.raldebex.bayern.service.UpdateMatch;
import com.raldebex.bayern.service.UpdatePolls;
import com.raldebex.bayern.service.UpdateRss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The README's start command: launches the app and prints what it then holds. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startSyncsNewsCalendarAndPolls() throws Exception {
		Helpers.startServer();
		// Static caches outlive a single test, so they are cleared; listPoll in particular must
		// start null for the wait below to reflect this run.
		UpdateRss.init();
		UpdateMatch.lastUpdate = null;
		UpdatePolls.lastUpdate = null;
		UpdatePolls.listPoll = null;

		// setup runs onCreate, which starts the sync thread and returns at once.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Polls are the last step of MainActivity's thread, so once listPoll is set, the news and
		// calendar steps have finished too.
		Helpers.await(() -> UpdatePolls.listPoll != null);

		for (RssItem item : UpdateRss.getRssList()) {
			System.out.println("News:    " + item.getPubDate() + "  " + item.getTitle() + " (" + item.getSite() + ")");
		}
		for (Match match : UpdateMatch.getResults()) {
			System.out.println("Result:  " + match.getDate() + "  " + match.getClubDomicile() + " " + match.getNbButClubDomicile() + "-" + match.getNbButClubExterieur() + " " + match.getClubExterieur());
		}
		for (Match match : UpdateMatch.getFixtures()) {
			System.out.println("Fixture: " + match.getDate() + "  " + match.getClubDomicile() + " - " + match.getClubExterieur());
		}
		for (Poll poll : UpdatePolls.listPoll) {
			System.out.println("Poll:    " + poll.getTitle() + " (" + poll.getILikeNum() + "/" + poll.getIDislikeNum() + "/" + poll.getIDontcareNum() + ", " + poll.getNbComments() + " comments)");
		}
		assertFalse(UpdateRss.getRssList().isEmpty());
		assertFalse(UpdateMatch.getResults().isEmpty());
		assertFalse(UpdateMatch.getFixtures().isEmpty());
		assertFalse(UpdatePolls.listPoll.isEmpty());
	}
}
