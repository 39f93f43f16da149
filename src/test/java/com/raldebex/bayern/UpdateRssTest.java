/*
 * Robolectric tests of UpdateRss's news fetching, kept state and database reads against a server
 * started once for the class. Each test first calls UpdateRss.init, so lists from an earlier test
 * don't carry over. A test writes the "kicker.example" preference before fetching, and the
 * expected titles and sites depend on it. Database checks wait with Helpers.await until the row
 * count matches, not checking once.
 */
package com.raldebex.bayern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.RssItem;
import com.raldebex.bayern.models.Source;
import com.raldebex.bayern.service.UpdateRss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The news */
@RunWith(RobolectricTestRunner.class)
public class UpdateRssTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		Helpers.startServer();
	}

	@Before
	public void forget() {
		UpdateRss.init();
	}

	@Test
	public void synchronizationKeepsTheShownSites() throws Exception {
		// With "kicker.example" set to "0", two items are expected. Without it,
		// newsComeBackFromTheDatabase gets three, the first from kicker.example.
		context.getSharedPreferences("MünchenNewsPrefsFile", Context.MODE_PRIVATE).edit().putString("kicker.example", "0").commit();
		assertTrue(UpdateRss.needSynchronization(context));
		UpdateRss.synchronization(context);
		assertEquals(Arrays.asList("Squad for Cologne", "Chelsea beaten at home"), Helpers.each(UpdateRss.getRssList(), RssItem::getTitle));
		assertEquals("https://fcbayern.example/img/3.jpg", UpdateRss.getRssList().get(1).getImage());
		assertEquals(Arrays.asList("kicker.example", "fcbayern.example"), Helpers.each(UpdateRss.listRssSource, Source::getSite));
		Helpers.await(() -> Helpers.rows(DataProvider.URI_RSS) == 2);
	}

	@Test
	public void getMoreAppendsThePage() throws Exception {
		context.getSharedPreferences("MünchenNewsPrefsFile", Context.MODE_PRIVATE).edit().putString("kicker.example", "0").commit();
		// Run before any synchronization, page 2 alone gives one title. After synchronization the
		// same page is added after the first page's two titles.
		UpdateRss.getMore(context, 2);
		assertEquals(Arrays.asList("Six goals to start the season"), Helpers.each(UpdateRss.getRssList(), RssItem::getTitle));
		UpdateRss.synchronization(context);
		UpdateRss.getMore(context, 2);
		assertEquals(Arrays.asList("Squad for Cologne", "Chelsea beaten at home", "Six goals to start the season"), Helpers.each(UpdateRss.getRssList(), RssItem::getTitle));
		try {
			// Page 0 must fail, with the synchronize error text as the message.
			UpdateRss.getMore(context, 0);
			fail();
		} catch (Exception e) {
			assertEquals(context.getString(R.string.error_synchronize_rss), e.getMessage());
		}
	}

	@Test
	public void newsComeBackFromTheDatabase() throws Exception {
		UpdateRss.synchronization(context);
		Helpers.await(() -> Helpers.rows(DataProvider.URI_RSS) == 3);
		// Clearing memory here makes getList read the three stored rows from the database.
		UpdateRss.init();
		List<RssItem> stored = UpdateRss.getList(context);
		assertEquals(Arrays.asList("Transfer rumours", "Squad for Cologne", "Chelsea beaten at home"), Helpers.each(stored, RssItem::getTitle));
		assertEquals("kicker.example", stored.get(0).getSite());

		UpdateRss.setRssList(new ArrayList<RssItem>(stored.subList(1, 2)));
		// The list starts as the middle item, and the last and first items are then added. It must
		// end in stored order, so addToRssList cannot be a plain append.
		UpdateRss.addToRssList(Arrays.asList(stored.get(2), stored.get(0)));
		assertEquals(Helpers.each(stored, RssItem::getTitle), Helpers.each(UpdateRss.getRssList(), RssItem::getTitle));
	}

	@Test
	public void failedReadGivesTheNewsMessage() throws Exception {
		// The query makes the provider open the database first, so the rss table exists when it is
		// dropped.
		context.getContentResolver().query(DataProvider.URI_RSS, null, null, null, null).close();
		context.openOrCreateDatabase("bayern.db", Context.MODE_PRIVATE, null).execSQL("DROP TABLE rss");
		try {
			UpdateRss.getFromDatabase(context);
			fail();
		} catch (Exception e) {
			assertEquals(context.getString(R.string.error_get_rss_database), e.getMessage());
		}
	}
}
