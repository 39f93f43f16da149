/*
 * Checks UpdatePolls against the local server. The poll list is fetched, kept in the static
 * listPoll and saved to the poll table, and further pages are appended without duplicates. Adding,
 * voting and reporting need a signed-in account. Each of these write calls returns "" on success
 * or a string resource on failure, and the account from the latest signIn is the one the server
 * records as user.
 */
package com.raldebex.bayern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.raldebex.bayern.activity.AccountsActivity;
import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.Poll;
import com.raldebex.bayern.service.UpdatePolls;
import com.raldebex.bayern.utils.Util;

import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The polls, and signing in to post */
@RunWith(RobolectricTestRunner.class)
public class UpdatePollsTest {
	/* The add, vote and abuse calls come from the app's screens */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@BeforeClass
	public static void startServer() throws Exception {
		Helpers.startServer();
	}

	/**
	 * Finds a poll in listPoll by id; the id must be present, since indexOf gives -1 otherwise and
	 * get then throws.
	 */
	private static Poll poll(String id) {
		return UpdatePolls.listPoll.get(Helpers.each(UpdatePolls.listPoll, Poll::getId).indexOf(id));
	}

	@Test
	public void pollsComeFromTheServerThenFromMemoryOrTheDatabase() throws Exception {
		// Both are cleared, so a sync is due and getList cannot answer from memory.
		UpdatePolls.lastUpdate = null;
		UpdatePolls.listPoll = null;
		assertTrue(UpdatePolls.needSynchronization(activity));
		// Three polls on the first page, newest first.
		List<Poll> polls = UpdatePolls.getList(activity);
		assertEquals(3, polls.size());
		assertTrue(polls.get(0).getDate().after(polls.get(1).getDate()));
		// Poll has no equals of its own, so this holds only when the same Poll objects come back,
		// as when the list is served from memory.
		assertEquals(polls, UpdatePolls.getList(activity));

		Helpers.await(() -> Helpers.rows(DataProvider.URI_POLL) == 3);
		// With memory cleared again after the three rows are saved, the list is rebuilt, so ids
		// are compared rather than objects.
		UpdatePolls.listPoll = null;
		assertEquals(Helpers.each(polls, Poll::getId), Helpers.each(UpdatePolls.getList(activity), Poll::getId));
	}

	@Test
	public void morePollsAppendsTheNextPage() throws Exception {
		UpdatePolls.synchronization(activity);
		List<String> first = Helpers.each(UpdatePolls.listPoll, Poll::getId);
		// The offset is the count already held, so the next page is appended: the first ids stay
		// in place, the list grows, and the set check shows no id twice.
		UpdatePolls.morePolls(activity, first.size());
		List<String> all = Helpers.each(UpdatePolls.listPoll, Poll::getId);
		assertEquals(first, all.subList(0, first.size()));
		assertTrue(all.size() > first.size());
		assertEquals(all.size(), new HashSet<String>(all).size());
		try {
			// A negative offset fails with the more-polls error string.
			UpdatePolls.morePolls(activity, -1);
			fail();
		} catch (Exception e) {
			assertEquals(activity.getString(R.string.error_add_more_polls), e.getMessage());
		}
	}

	@Test
	public void addPollSignsInFirst() throws Exception {
		// Before signIn in this test, addPoll answers "unknown" and starts AccountsActivity;
		// Robolectric records that intent for getNextStartedActivity.
		assertEquals("unknown", UpdatePolls.addPoll(activity, "Who scores next?", "test"));
		assertEquals(AccountsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		Helpers.signIn("fan@example.com");
		// After signIn the same call returns "", and a sync shows the new poll first with the
		// account name as its user.
		assertEquals("", UpdatePolls.addPoll(activity, "Who scores next?", "test"));
		UpdatePolls.synchronization(activity);
		assertEquals("fan@example.com", UpdatePolls.listPoll.get(0).getUser());
		assertEquals("Who scores next?", UpdatePolls.listPoll.get(0).getTitle());
		// An empty title is refused with the save error string.
		assertEquals(activity.getString(R.string.error_save), UpdatePolls.addPoll(activity, "", "test"));
	}

	@Test
	public void banishedAccountCannotPost() throws Exception {
		Helpers.signIn("troll@example.com");
		// The server refuses this account, and addPoll returns the banish error string.
		assertEquals(activity.getString(R.string.error_banish), UpdatePolls.addPoll(activity, "Spam", "test"));
	}

	@Test
	public void voteChangesTheCounters() throws Exception {
		Helpers.signIn("fan@example.com");
		UpdatePolls.synchronization(activity);
		// One more page is loaded so poll 4 is in listPoll for the poll helper.
		UpdatePolls.morePolls(activity, UpdatePolls.listPoll.size());
		// before keeps the counts from before the vote; the test needs the later sync to supply
		// new Poll objects for the comparison.
		Poll before = poll("4");
		// A vote of -1 counts as a dislike: after the re-sync the dislike count is one higher and
		// likes are unchanged. A vote of 7 is refused with the save error string.
		assertEquals("", UpdatePolls.addVote(activity, "4", -1));
		assertEquals(activity.getString(R.string.error_save), UpdatePolls.addVote(activity, "4", 7));
		UpdatePolls.synchronization(activity);
		UpdatePolls.morePolls(activity, UpdatePolls.listPoll.size());
		assertEquals(before.getIDislikeNum() + 1, (int) poll("4").getIDislikeNum());
		assertEquals(before.getILikeNum(), poll("4").getILikeNum());
	}

	@Test
	public void reportAPoll() throws Exception {
		Helpers.signIn("fan@example.com");
		// Poll 2 exists and can be reported; poll 999 does not, and gives the save error string.
		assertEquals("", UpdatePolls.addAbuse(activity, "2"));
		assertEquals(activity.getString(R.string.error_save), UpdatePolls.addAbuse(activity, "999"));
	}

	@Test
	public void pickedAccountIsSignedIn() throws Exception {
		// Signing in as two accounts in turn: the second cookie replaces the first, still starts
		// with session=, and a vote made with it succeeds.
		Helpers.signIn("other@example.com");
		String other = Util.getCookie(activity);
		Helpers.signIn("fan@example.com");
		assertTrue(Util.getCookie(activity).startsWith("session="));
		assertNotEquals(other, Util.getCookie(activity));
		assertEquals("", UpdatePolls.addVote(activity, "2", 0));
	}
}
