/*
 * Keeps a shared, sorted list of polls in static fields and fills it from three places: memory,
 * the content provider, and an HTTPS request whose XML reply is parsed into Poll objects. getList
 * tries memory first, then the database, and only then synchronization. A successful
 * synchronization replaces listPoll, records lastUpdate and starts a background thread that
 * rewrites the poll table from listPoll. needSynchronization compares lastUpdate with timeToUpdate
 * so callers can decide when to refresh, and morePolls appends a further page requested with the
 * min parameter. addPoll, addVote and addAbuse send cookie-carrying GET requests and turn the
 * first line of the reply into a message string.
 */
package com.raldebex.bayern.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.bayern.R;
import com.raldebex.bayern.activity.AccountsActivity;
import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.Poll;
import com.raldebex.bayern.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/* This class will request the database and the server
 * to get the Polls.
 */
public class UpdatePolls 
{


	/**
	 * Milliseconds added to lastUpdate in needSynchronization to find the earliest moment a new
	 * sync is due.
	 */
	public static int timeToUpdate = 10000; // 10 sec
	/**
	 * Set only when synchronization receives a non-empty list; while it is null,
	 * needSynchronization returns true.
	 */
	public static Date lastUpdate;
	/**
	 * Shared cache read and replaced by the loading methods and by the save thread; null means not
	 * loaded yet, while an empty list means the database held no rows.
	 */
	public static List<Poll> listPoll;

	
	/* Will check if we need to get the Polls
	*/
	public static boolean needSynchronization(Context context)
	{
		Date currentDate = new Date();		
		// The comparison is strict: with lastUpdate at t and timeToUpdate 10000, a call at t+10000
		// returns false and one at t+10001 returns true. The Context argument is not used.
		if (lastUpdate == null || currentDate.getTime() > lastUpdate.getTime() + timeToUpdate )
		{
			return true;
		}
		return false;
	}
	
	
	/* Return the Polls
	 */
	public static List<Poll> getList(Context context) throws Exception
	{
		// Check if not already into the memory
		if(listPoll != null)
			return listPoll;	
		// If not get it from database
		getFromDatabase(context);
		// An empty table counts as not loaded, so the server is asked. When getFromDatabase
		// returns normally, it has already assigned a new list.
		if(listPoll != null && !listPoll.isEmpty())	
			return listPoll;
		// Synchronize it
		else
		{
			// On failure this throws the localized sync error, which getList passes on to its
			// caller.
			synchronization(context);
		}
		// If the server returned no polls, listPoll is still the empty list loaded from the
		// database, so the caller gets an empty list rather than null.
		if(listPoll != null)
			return listPoll;
		
		return null;
	}
	
	
	/* Get Polls from the database and store it in the static Polls parameter
	 */
	public static void  getFromDatabase(Context context) throws Exception
	{
		Log.i("München News", "Get Poll from DB");
		try
		{
			// Reads every row with the provider's poll projection, with no selection and no sort
			// order; ordering comes from the Collections.sort call below.
			Cursor pollCursor = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null);
			// The shared field is replaced before any row is read, so a failure part-way leaves a
			// partly filled list in listPoll while the exception propagates.
			listPoll = new ArrayList<Poll>();
			try
			{
				 // Retrieve values
	            while (pollCursor.moveToNext())
	            {
	            	String id=null;
	                String pUser=null;
	                String title=null;
	                Date date;
	                Date lastComment;
	                Integer iLikeNum;
	                Integer iDislikeNum;
	                Integer iDontcareNum;
	                Integer nbComments;
	                
	                if(pollCursor.getString(pollCursor.getColumnIndex("id")) != null)
	                	id=pollCursor.getString(pollCursor.getColumnIndex("id"));
	                if(pollCursor.getString(pollCursor.getColumnIndex("user")) != null)
	                	pUser=pollCursor.getString(pollCursor.getColumnIndex("user"));
	                if(pollCursor.getString(pollCursor.getColumnIndex("title")) != null)
	                	title=pollCursor.getString(pollCursor.getColumnIndex("title"));
	                // Dates are stored as epoch milliseconds; a NULL column reads as 0 and becomes
	                // the epoch start rather than null.
	                date = new Date(pollCursor.getLong(pollCursor.getColumnIndex("date")));
	                lastComment = new Date(pollCursor.getLong(pollCursor.getColumnIndex("lastComment")));
	                // getInt returns 0 for a SQL NULL, so each count is first read as a string to
	                // keep NULL as a null Integer; a missing iLikeNum gives null, not 0.
	                if(pollCursor.getString(pollCursor.getColumnIndex("iLikeNum")) != null)
	                	iLikeNum=pollCursor.getInt(pollCursor.getColumnIndex("iLikeNum"));
	                else
	                	iLikeNum = null;
	                if(pollCursor.getString(pollCursor.getColumnIndex("iDislikeNum")) != null)
	                	iDislikeNum=pollCursor.getInt(pollCursor.getColumnIndex("iDislikeNum"));
	                else
	                	iDislikeNum = null;
	                if(pollCursor.getString(pollCursor.getColumnIndex("iDontcareNum")) != null)
	                	iDontcareNum=pollCursor.getInt(pollCursor.getColumnIndex("iDontcareNum"));
	                else
	                	iDontcareNum = null;
	                if(pollCursor.getString(pollCursor.getColumnIndex("nbComments")) != null)
	                	nbComments=pollCursor.getInt(pollCursor.getColumnIndex("nbComments"));
	                else
	                	nbComments = null;
	                
	                Poll apoll = new Poll(id,
	                					 pUser,
	                					 title,
	                					 date,
	                					 lastComment,
	                					 iLikeNum,
	                					 iDislikeNum,
	                					 iDontcareNum,
	                					 nbComments);
	               
	                listPoll.add(apoll);
	            }
	            // Uses Poll's natural ordering, the same ordering synchronization applies.
	            Collections.sort(listPoll);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e("München News", "Failed to get the Poll in the database.");
				// The outer catch also receives this rethrow, so callers always get an Exception
				// whose message is the localized database error, whatever the cause.
				throw new Exception( context.getResources().getString(R.string.error_get_polls_database) );
			}
			finally
			{
				// Runs on both the success path and the failure path, so the cursor is released
				// either way.
				pollCursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("München News", "Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
		}
	}

	
	/* Save Polls into the database
	 */
	public static void saveDatabase(Context context) throws Exception
	{
		
		// A final copy is needed so the anonymous Runnable can capture the context.
		final Context contextThread = context;
		
		// The writes run on a new thread, so this method returns at once and the table may still
		// hold old rows when the caller continues.
		Thread runningThread = new Thread(new Runnable() 
		{		
		public void run() 
			{	
			
				Log.i("München News", "Save Poll in the DB");
				
				// The class lock serializes overlapping saves, so a second delete-and-insert
				// cannot interleave with one already running.
				synchronized (UpdatePolls.class)
				{
					try
					{
						// Every row is deleted first and then listPoll is inserted as it stands
						// when the thread runs, so the table mirrors the in-memory list at that
						// moment, not at the time of the call.
						contextThread. getContentResolver().delete(DataProvider.URI_POLL, null, null);
					
						// morePolls swaps in a new list instead of appending in place, so this
						// loop keeps iterating the list it started with.
						for(Poll p: listPoll)
						{
							contextThread. getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(p));
						}
					}
					catch (Exception e)
					{
						// Failures are only logged, because the caller has already returned and
						// cannot be told.
						e.printStackTrace();
						Log.e("München News", "Failed to save the Poll in the database.");
					}
				}
			}
		});
		runningThread.start();
	}
	
	
	/**
	 * Requires id, user, title and the four count children to exist with text; date and
	 * lastComment may be absent or empty and then become null. A missing required child throws,
	 * and the calling method turns that into its localized error.
	 */
	private static ArrayList<Poll> parseData(NodeList pollsXml)
	{
		ArrayList<Poll> list = new ArrayList<Poll>();
		
		for ( int idx = 0; idx < pollsXml.getLength(); idx++ )
		{
			Element pollElement = (Element) pollsXml.item(idx);
			
			Element elId = (Element) pollElement.getElementsByTagName("id").item(0);
			Element elPUser = (Element) pollElement.getElementsByTagName("user").item(0);
			Element elTitle = (Element) pollElement.getElementsByTagName("title").item(0);
			Element elDate = (Element) pollElement.getElementsByTagName("date").item(0);
			Element elLastComment = (Element) pollElement.getElementsByTagName("lastComment").item(0);
			Element elILikeNum = (Element) pollElement.getElementsByTagName("iLikeNum").item(0);
			Element elIDislikeNum = (Element) pollElement.getElementsByTagName("iDislikeNum").item(0);
			Element elIDontcareNum = (Element) pollElement.getElementsByTagName("iDontcareNum").item(0);
			Element elNbComments = (Element) pollElement.getElementsByTagName("nbComments").item(0);
			
			
			String id = elId.getFirstChild().getNodeValue();
			String pUser =  elPUser.getFirstChild().getNodeValue();
			// The parser can split an element's content into several child nodes, for example a
			// text node followed by a CDATA section, so all sibling values are joined; nodes "A "
			// and "B" give "A B".
			if (elPUser.getChildNodes().getLength() > 1)
			{
				Node n = elPUser.getFirstChild().getNextSibling();
				while (n != null)
				{
					pUser +=  n.getNodeValue();
					n = n.getNextSibling();
				}
			}
			
			String title = elTitle.getFirstChild().getNodeValue();
			// The title is joined the same way as the user above, so split content is not
			// truncated to its first node.
			if (elTitle.getChildNodes().getLength() > 1)
			{
				Node n = elTitle.getFirstChild().getNextSibling();
				while (n != null)
				{
					title +=  n.getNodeValue();
					n = n.getNextSibling();
				}
			}
			
			Date date = null;
			// An absent element, an element with no child, or empty text gives null; text that
			// Date(String) cannot parse throws IllegalArgumentException.
			if(elDate != null && elDate.getFirstChild() != null && !elDate.getFirstChild().getNodeValue().equals(""))
				date= new Date(elDate.getFirstChild().getNodeValue());
			
			Date lastComment = null;
			if(elLastComment != null && elLastComment.getFirstChild() != null && !elLastComment.getFirstChild().getNodeValue().equals(""))
				lastComment= new Date(elLastComment.getFirstChild().getNodeValue());
			
			// Integer.valueOf is unboxed to int, so non-numeric text throws NumberFormatException;
			// counts from the server are therefore never null, unlike counts read from the
			// database.
			int iLikeNum = Integer.valueOf(elILikeNum.getFirstChild().getNodeValue());
			int iDislikeNum = Integer.valueOf(elIDislikeNum.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(elIDontcareNum.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(elNbComments.getFirstChild().getNodeValue());
	
			
			list.add(new Poll(id,
							pUser,
							title,
							date,
							lastComment,
							iLikeNum,
							iDislikeNum,
							iDontcareNum,
							nbComments));
			
		}
	
		return list;
	}
	
	
	/* Request the server in order to get the Polls.
	 * It will then store the Polls into the DB
	 * and into the static variable listPoll
	 */
	public static void synchronization(Context context) throws Exception
	{
		Log.i("München News", "Synchronization of the Polls");
		
		try
		{
			// Get the data from the server and parse it
			final URL url = new URL("https://backend.example/secure/getPolls?api_version=2&club=bayern&language=" + Util.getLanguage(context));
    		// The request carries only query parameters, with no cookie, unlike the three write
    		// methods below.
    		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    	
    		// getResponseCode sends the request; any status other than 200 throws, and the catch
    		// below rethrows it with the same localized message.
    		if (con.getResponseCode() != HttpsURLConnection.HTTP_OK)
    		{
    			Log.e("München News", "Failed to Synchronize the Polls");
        		throw new Exception( context.getResources().getString(R.string.error_synchronize_polls) );
        	}
    		
    		// Getting the list of Polls
    		ArrayList<Poll> list = new ArrayList<Poll>();
    		InputStream inputStream = con.getInputStream();
    		
    		
    		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);       
    		
    		Element element = doc.getDocumentElement();
    		// getElementsByTagName searches all descendants, so poll elements at any depth are
    		// collected in document order.
    		NodeList poll = element.getElementsByTagName("poll");
    		
    		// With no poll elements, list stays the empty ArrayList and the cache is left
    		// untouched.
    		if (poll.getLength() > 0)
    			list = parseData(poll);    
    				
    		
    		// Only a non-empty reply refreshes lastUpdate, replaces listPoll and saves, so an
    		// empty reply keeps the old data and leaves lastUpdate as it was.
    		if (list != null && list.size()>0)
    		{
    			lastUpdate = new Date();
    			listPoll = new ArrayList<Poll>();
    			listPoll.addAll(list);
    			Collections.sort(listPoll);
    			// The save is started after listPoll is assigned, so the thread writes the new
    			// list.
    			saveDatabase(context);
    		}
		}
		catch(Exception e)
		{
			Log.e("München News", "Failed to Synchronize the Polls");
			e.printStackTrace();
			// The original exception is only logged; the caller receives an Exception whose
			// message is the localized sync error.
			throw new Exception( context.getResources().getString(R.string.error_synchronize_polls) );
		}
	}
	
	
	/* Request the server in order to GET the more Polls.
	 * It will then add the Polls
	 * into the static variable listPoll
	 */
	public static void morePolls(Context context, int min) throws Exception
	{
		Log.i("München News", "MorePolls");
		
		try
		{
			// Get the data from the server and parse it	
			final URL url = new URL("https://backend.example/secure/getPolls?api_version=2&club=bayern&language=" + Util.getLanguage(context) + "&min=" + min);
    		// The min value is sent as an extra query parameter, and no cookie is attached.
    		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    	
    		if (con.getResponseCode() != HttpsURLConnection.HTTP_OK)
    		{
    			Log.e("München News", "Failed to add more Polls");
        		throw new Exception( context.getResources().getString(R.string.error_add_more_polls) );
        	}
    		
    		// Getting and adding the Polls
    		ArrayList<Poll> list = new ArrayList<Poll>();
    		InputStream inputStream = con.getInputStream();
    		
    		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);       
    		
    		Element element = doc.getDocumentElement();
    		NodeList poll = element.getElementsByTagName("poll");
    		
    		
    		if (poll.getLength() > 0)
    			list = parseData(poll);    
    				
    		if (list != null && list.size()>0)
    		{	
    			// Only the new page is sorted and then appended after the existing entries; the
    			// combined list is not sorted again.
    			Collections.sort(list);
    			// Building a copy and swapping the reference means a save thread still iterating
    			// the old list never sees it change. Nothing is saved to the database here, and
    			// lastUpdate is left unchanged.
    			List<Poll> listTemp = new ArrayList<Poll>(listPoll);
    			listTemp.addAll(list);
    			listPoll = listTemp;
    		}
		}
		catch(Exception e)
		{
			Log.e("München News", "Failed to add more Polls");
			// Unlike synchronization, this path does not print the stack trace; the cause is
			// dropped.
			throw new Exception( context.getResources().getString(R.string.error_add_more_polls) );
		}
	}
	
	
	/* Adding a new Poll to the server.
	 */
	public static String addPoll(Context context, String title, String device)
	{
		try
		{
			// Null title or device is sent as an empty value. The parameters are UTF-8
			// form-encoded into the query string, and the session cookie comes from
			// Util.getCookie.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			ArrayList<NameValuePair> params;
    		
			// Parameters
			params = new ArrayList<NameValuePair>();
    		if (title != null) params.add(new BasicNameValuePair("title", title));
    		else params.add(new BasicNameValuePair("title", ""));
    		if (device != null) params.add(new BasicNameValuePair("device", device)); 
    		else params.add(new BasicNameValuePair("device", ""));
    		params.add(new BasicNameValuePair("club", "bayern"));
    		params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
    		
    		
    		String url = "https://backend.example/secure/addPoll?" + URLEncodedUtils.format(params, "UTF-8");
    		 
    		// Creating the HTTP Get
    		HttpGet request = new HttpGet(url);  	
    		request.setHeader("Cookie", Util.getCookie(context));	
    	    
    		// Execute the request
    		HttpResponse response = httpClient.execute(request);
    		 
    		// Get the response from the server
    		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    		
    		// Only the first reply line is examined, with the markers tested in order, so a line
    		// containing both "banish" and "failed" yields the banish message. An empty body makes
    		// readLine return null, and the resulting exception falls to the catch, which returns
    		// the save error.
    		String line = rd.readLine();
    		if (line.contains("banish"))
    		{ 
    			return context.getResources().getString(R.string.error_banish);
    		}
    		else if (line.contains("user unknown") || line.contains("not logged in"))
    		{
    			// Opens the account screen and returns the marker "unknown" so callers can tell
    			// this case from a displayable error message.
    			context.startActivity(new Intent(context,AccountsActivity.class));
    			return "unknown";
    		}
    		else if (line.contains("failed"))
    		{
    			return context.getResources().getString(R.string.error_save);
    		}
    		else 
    		{
    			// An empty string means success; any reply without one of the three markers counts
    			// as success.
    			return "";
    		}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}
	
	
	/* Adding a new vote to the server.
	 */
	public static String addVote(Context context, String pollId, Integer score)
	{
		try
		{
			// Works like addPoll but sends pollId and score; a null score is sent as an empty
			// value, and a score of 1 is sent as "1".
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			ArrayList<NameValuePair> params;
    		
			// Parameters
			params = new ArrayList<NameValuePair>();
    		if (pollId != null) params.add(new BasicNameValuePair("pollId", pollId));
    		else params.add(new BasicNameValuePair("pollId", ""));
    		if (score != null) params.add(new BasicNameValuePair("score", score.toString())); 
    		else params.add(new BasicNameValuePair("score", ""));
    		params.add(new BasicNameValuePair("club", "bayern"));
    		params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
    		
    		
    		String url = "https://backend.example/secure/addVote?" + URLEncodedUtils.format(params, "UTF-8");
    		 
    		// Creating the HTTP Get
    		HttpGet request = new HttpGet(url);  	
    		request.setHeader("Cookie", Util.getCookie(context));	
    	    
    		// Execute the request
    		HttpResponse response = httpClient.execute(request);
    		 
    		// Get the response from the server
    		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    		
    		// Maps the reply to the same four outcomes as addPoll: the banish message, "unknown"
    		// after opening the account screen, the save error, or an empty string for success.
    		String line = rd.readLine();
    		if (line.contains("banish"))
    		{ 
    			return context.getResources().getString(R.string.error_banish);
    		}
    		else if (line.contains("user unknown") || line.contains("not logged in"))
    		{
    			context.startActivity(new Intent(context,AccountsActivity.class));
    			return "unknown";
    		}
    		else if (line.contains("failed"))
    		{
    			return context.getResources().getString(R.string.error_save);
    		}
    		else 
    		{
    			return "";
    		}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}

	
	/* Adding an abuse to a poll to the server.
	 */
	public static String addAbuse(Context context, String pollId)
	{
		try
		{
			// Sends only pollId, club and language to the abuse endpoint, with the same cookie and
			// the same reply handling as addPoll.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			ArrayList<NameValuePair> params;
    		
			// Parameters
			params = new ArrayList<NameValuePair>();
    		if (pollId != null) params.add(new BasicNameValuePair("pollId", pollId));
    		else params.add(new BasicNameValuePair("pollId", ""));
    		params.add(new BasicNameValuePair("club", "bayern"));
    		params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
    		
    		
    		String url = "https://backend.example/secure/addAbusePoll?" + URLEncodedUtils.format(params, "UTF-8");
    		 
    		// Creating the HTTP Get
    		HttpGet request = new HttpGet(url);  	
    		request.setHeader("Cookie", Util.getCookie(context));	
    	    
    		// Execute the request
    		HttpResponse response = httpClient.execute(request);
    		 
    		// Get the response from the server
    		BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    		
    		String line = rd.readLine();
    		if (line.contains("banish"))
    		{ 
    			return context.getResources().getString(R.string.error_banish);
    		}
    		else if (line.contains("user unknown") || line.contains("not logged in"))
    		{
    			context.startActivity(new Intent(context,AccountsActivity.class));
    			return "unknown";
    		}
    		else if (line.contains("failed"))
    		{
    			return context.getResources().getString(R.string.error_save);
    		}
    		else 
    		{
    			return "";
    		}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception, including a failed request or an empty reply, returns the localized
			// save error instead of throwing.
			return context.getResources().getString(R.string.error_save);
		}
	}
}
