/*
 * Checks UpdatePollComments. Comments are fetched per poll id and kept in the static
 * mapPollComments, then saved to the pollcomment table and reloadable from it. Further comments
 * merge into the same list. Adding or reporting a comment after signing in returns "" on success
 * or an error string on failure.
 */
package com.raldebex.bayern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.Comment;
import com.raldebex.bayern.service.UpdatePollComments;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The comments of a poll */
@RunWith(RobolectricTestRunner.class)
public class UpdatePollCommentsTest {
	/**
	 * A fresh activity for each test, as JUnit builds a new instance per test method; the add and
	 * abuse calls take it as their context.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@BeforeClass
	public static void startServer() throws Exception {
		Helpers.startServer();
	}

	@Test
	public void commentsAreKeptPerPoll() throws Exception {
		// With the map empty, getList for poll 3 has to fill it, and gives that poll's only
		// comment.
		UpdatePollComments.mapPollComments.clear();
		assertEquals(Arrays.asList("31"), Helpers.each(UpdatePollComments.getList(activity, "3"), Comment::getId));
		// Poll 1 holds three comments, kept newest first: 14, 13, 12.
		UpdatePollComments.synchronization(activity, "1");
		UpdatePollComments.synchronization(activity, "3");
		assertEquals(Arrays.asList("14", "13", "12"), Helpers.each(UpdatePollComments.mapPollComments.get("1"), Comment::getId));
		// Four rows: three of poll 1 and one of poll 3.
		Helpers.await(() -> Helpers.rows(DataProvider.URI_POLLCOMMENT) == 4);

		UpdatePollComments.mapPollComments.clear();
		// After the map is cleared, getFromDatabase refills poll 1 from the table with the same
		// order and fields, the link included.
		UpdatePollComments.getFromDatabase(activity, "1");
		List<Comment> comments = UpdatePollComments.mapPollComments.get("1");
		assertEquals(Arrays.asList("14", "13", "12"), Helpers.each(comments, Comment::getId));
		assertEquals("https://kicker.example/a/2", comments.get(2).getLink());
		assertEquals(Arrays.asList("31"), Helpers.each(UpdatePollComments.getList(activity, "3"), Comment::getId));
		try {
			// An unknown poll id fails with the poll comments error string as its message.
			UpdatePollComments.synchronization(activity, "999");
			fail();
		} catch (Exception e) {
			assertEquals(activity.getString(R.string.error_synchronize_poll_comments), e.getMessage());
		}
	}

	@Test
	public void moreCommentsAreMerged() throws Exception {
		UpdatePollComments.synchronization(activity, "1");
		// Called with 3, the count already held, it adds the older comment 11 at the end, keeping
		// the list newest first.
		UpdatePollComments.morePollComments(activity, "1", 3);
		assertEquals(Arrays.asList("14", "13", "12", "11"), Helpers.each(UpdatePollComments.mapPollComments.get("1"), Comment::getId));
	}

	@Test
	public void addedCommentIsListed() throws Exception {
		// Signing in first saves a session cookie; addPollComment then returns "" when saved and
		// the save error string for an empty message.
		Helpers.signIn("fan@example.com");
		assertEquals("", UpdatePollComments.addPollComment(activity, "2", "Red is better", null, "test"));
		assertEquals(activity.getString(R.string.error_save), UpdatePollComments.addPollComment(activity, "2", "", null, "test"));
		UpdatePollComments.synchronization(activity, "2");
		// After a sync the new comment is first, as the newest, and its user is the signed-in
		// account's name.
		Comment comment = UpdatePollComments.mapPollComments.get("2").get(0);
		assertEquals("Red is better", comment.getMessage());
		assertEquals("fan@example.com", comment.getUser());
	}

	@Test
	public void reportAComment() throws Exception {
		Helpers.signIn("fan@example.com");
		// Comment 12 exists, so the report succeeds; comment 999 does not, and gives the save
		// error string.
		assertEquals("", UpdatePollComments.addAbuse(activity, "12"));
		assertEquals(activity.getString(R.string.error_save), UpdatePollComments.addAbuse(activity, "999"));
	}
}
