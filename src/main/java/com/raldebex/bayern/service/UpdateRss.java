/*
 * Caches RSS items in static fields, loading them from the content provider or from NewsParser and
 * filtering them by per-site preferences. synchronization fetches page 1, keeps only enabled
 * sites, rebuilds the list of distinct sources from the unfiltered items, and saves the filtered
 * list on a background thread. getMore appends a further page without saving it. getList reads
 * memory and then the database but never calls the server, so callers use needSynchronization and
 * its 15-minute interval to decide when to call synchronization. init clears the cache, so the
 * next getList reloads from the database.
 */
package com.raldebex.bayern.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.bayern.R;
import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.RssItem;
import com.raldebex.bayern.models.Source;
import com.raldebex.bayern.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/* This class will request the database and the server
 * to get the RSS feed.
 */
public class UpdateRss 
{

	/**
	 * Milliseconds: 15 × 60 × 1000 gives 900000.
	 */
	private static int timeToUpdate = 900000; // 15 min
	public static Date lastUpdate;
	/**
	 * Private, so other classes use setRssList, addToRssList and getRssList; null means not
	 * loaded.
	 */
	private static List<RssItem> listRssItems;
	public static RssItem currentArticle;
	public static Boolean fromWidget = false;
	public static Integer currentPosition = 0;
	public static List<Source> listRssSource;
	
	
	public static void init()
	{
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}
	
	
	public static void setRssList(List<RssItem> list)
	{
		listRssItems = list;
	}
	
	
	/**
	 * Requires a loaded list, since a null list throws NullPointerException. Unlike getMore, it
	 * appends in place and re-sorts the whole list.
	 */
	public static void addToRssList(List<RssItem> list)
	{
		listRssItems.addAll(list);
		Collections.sort(listRssItems);
	}
	
	
	public static List<RssItem> getRssList()
	{
		return listRssItems;
	}
	
	
	public static boolean needSynchronization(Context context)
	{
		Date currentDate = new Date();
		
		// The test is strict, the same as in the poll cache, and the Context is not used.
		if (lastUpdate == null || currentDate.getTime() > lastUpdate.getTime() + timeToUpdate )
		{
			return true;
		}
		return false;
	}
	
	
	/* Return the RSS
	 */
	public static List<RssItem> getList(Context context) throws Exception
	{
		// Check if not already into the memory
		if(listRssItems != null)
			return listRssItems;	
		// If not get it from database
		getFromDatabase(context);
		// After getFromDatabase returns normally the list is never null; an empty table returns an
		// empty list and does not contact the server.
		if(listRssItems != null)	
			return listRssItems;
		
		return null;
	}
	
	
	/* Get RSS from the database and store it in the static RSS parameter
	 */
	public static void  getFromDatabase(Context context) throws Exception
	{
		Log.i("München News", "Get Rss from DB");
		try
		{
			Cursor rssCursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null);
			// The field is replaced before rows are read, so a failure part-way leaves a partial
			// list cached.
			listRssItems = new ArrayList<RssItem>();
			try
			{
				 // Retrieve values
	            while (rssCursor.moveToNext())
	            {
	                String title= rssCursor.getString(rssCursor.getColumnIndex("title"));
	                String description = rssCursor.getString(rssCursor.getColumnIndex("description"));
	                String link=rssCursor.getString(rssCursor.getColumnIndex("link"));
	                String site=rssCursor.getString(rssCursor.getColumnIndex("site"));
	                String image=rssCursor.getString(rssCursor.getColumnIndex("image"));
	                // pubDate is stored as epoch milliseconds; a NULL column becomes the epoch
	                // start.
	                Date date = new Date(rssCursor.getLong(rssCursor.getColumnIndex("pubDate")));
	                
	                RssItem item = new RssItem(title,
	                		description,
	                		date,
	                		link,
	                		site,
	                		image);
	               
	                listRssItems.add(item);
	            }
	            Collections.sort(listRssItems);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("München News", "Failed to get the Rss in the database.");
				throw new Exception( context.getResources().getString(R.string.error_get_rss_database) );
			}
			finally
			{
				rssCursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("München News", "Failed to get the Rss in the database.");
			// The outer catch also receives the inner rethrow, so callers always see the localized
			// database error.
			throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
		}		
	}

	
	/* Save RSS into the database
	 */
	public static void saveDatabase(Context context) throws Exception
	{
		
		final Context contextThread = context;
		
		Thread runningThread = new Thread(new Runnable() 
		{		
		public void run() 
			{	
				Log.i("München News", "Save Rss in the DB");
				
				synchronized (UpdateRss.class)
				{
					try
					{
						contextThread. getContentResolver().delete(DataProvider.URI_RSS, null, null);
					
						// The list is read when the thread runs; synchronization assigns the
						// filtered list before starting the save, so only enabled sites are
						// stored.
						for(RssItem r: listRssItems)
						{
							contextThread. getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(r));
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Log.e("München News", "Failed to save the Rss in the database.");
					}
				}
			}
		});
		runningThread.start();
	}
	
	
	
	
	/* Request the server in order to get the RSS feed.
	 * It will then store the RSS feed into the DB
	 * and into the static variable listRssItems
	 */
	public static void synchronization(Context context) throws Exception
	{
		List<RssItem> list = null;
		try
		{
			// Page 1 is the first page; only the two caught exception types are translated, and
			// others from NewsParser pass through unchanged.
			list = NewsParser.getArticles(context, 1);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			Log.e("München News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception( context.getResources().getString(R.string.error_synchronize_rss) );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.e("München News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception( context.getResources().getString(R.string.error_synchronize_rss) );		
		}
		
		
		
		// A null or empty result leaves the items, the sources and lastUpdate as they were.
		if (list != null && list.size()>0)
			{
				lastUpdate = new Date();
				
				listRssItems = getActive(context, list);
				
				// Built from the unfiltered list, so sites the user has hidden still appear in
				// listRssSource.
				listRssSource = checkListSource(list);
				
				saveDatabase(context);
			}
	}
		
	
	
	
	
	
	
	
	/* Request the server to get more Rss Items.
	 */
	public static void getMore(Context context, int depth) throws Exception
	{
		List<RssItem> list = null;
		try
		{
			list = NewsParser.getArticles(context, depth);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			Log.e("München News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception( context.getResources().getString(R.string.error_synchronize_rss) );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.e("München News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception( context.getResources().getString(R.string.error_synchronize_rss) );		
		}
		
		
		
		if (list != null && list.size()>0)
		{
			// A new list is built, so with no cached items the result is just the new page. It is
			// not sorted or saved, and lastUpdate is unchanged.
			List<RssItem> listTemp = new ArrayList<RssItem>();
			if (listRssItems != null)
				listTemp.addAll(listRssItems);
			listTemp.addAll(getActive(context, list));
			listRssItems = listTemp;
		}
	}	
	
	
	
	
	
	
	/* Build the list of distinct sources
	 * from the RSS feeds
	 */
	private static List<Source> checkListSource(List<RssItem> list)
	{
		// A linear scan keeps the order of first occurrence; sites A, B, A give [A, B].
		List<Source> listTemp = new ArrayList<Source>();
		for(RssItem item: list)
		{
			boolean isNew = true;
			for(Source source: listTemp)
			{
				if(item.getSite().equals(source.getSite()))
				{
					isNew = false;
					break;
				}
				
			}
			if(isNew)
				listTemp.add(new Source(item.getSite(), ""));
		}
		
		return listTemp;
	}	
	

	
	
	
	/* Will keep only the RSS feeds
	 * that the user decided to see.
	 * 
	 * It returns a new list and leaves
	 * the list given in parameter unchanged
	 */
	private static List<RssItem> getActive(Context context, List<RssItem> list)
	{
		List<RssItem> listTemp = new ArrayList<RssItem>();
		
		SharedPreferences settings;
		settings = context.getSharedPreferences("MünchenNewsPrefsFile", Context.MODE_PRIVATE);
		
		for(RssItem r : list)
		{
			// Preferences are keyed by site name; a site with no stored value defaults to "1" and
			// is shown, while any other stored value, such as "0", hides it.
			String isShow = settings.getString(r.getSite(), "1");
			if(isShow.equals("1"))
				listTemp.add(r);
		}
		
		return listTemp;
	}
}
