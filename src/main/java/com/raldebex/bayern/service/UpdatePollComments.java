/*
 * Keeps a per-poll list of comments in a static in-memory map, backed by a content-provider table
 * and refreshed from a remote server that answers in XML. getList tries the map first, then the
 * database, then the network. synchronization replaces a poll's list with a fresh download, and
 * morePollComments appends a further download to it; both sort the result, store it in the map and
 * then copy the map entry into the database on a background thread. addPollComment and addAbuse
 * send GET requests carrying the session cookie and turn the server's first response line into an
 * error message, the marker "unknown" or an empty string on success. All state is static and
 * shared by every caller: the map, currentPollId, and lastUpdate, which needSynchronization
 * compares against timeToUpdate.
 */
package com.raldebex.bayern.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.bayern.R;
import com.raldebex.bayern.activity.AccountsActivity;
import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.Comment;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePollComments {
	
	/**
	 * Milliseconds, since it is added to Date.getTime(); 1000 means one second.
	 */
	public static int timeToUpdate = 1000;
	/**
	 * Set only when a download yields at least one comment; null means no such download yet, which
	 * makes needSynchronization return true.
	 */
	public static Date lastUpdate;
	/**
	 * Written by getList, getFromDatabase, synchronization and morePollComments each time they
	 * run; it is not read in this class.
	 */
	public static String currentPollId;
	/**
	 * Keyed by poll id and read by the background save threads, so each save copies whichever list
	 * is stored for the poll when its thread runs.
	 */
	public static Map<String, List<Comment>> mapPollComments = new HashMap<String, List<Comment>>();
	
	/**
	 * Returns true on first use or once more than timeToUpdate has passed: with lastUpdate at 5000
	 * ms, a now of 6000 gives false and 6001 gives true. The context is not used.
	 */
	public static boolean needSynchronization(Context context) {
		Date now = new Date();
		if (lastUpdate == null || now.getTime() > (lastUpdate.getTime() + timeToUpdate)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * An entry already in the map is returned as is, even when empty, with no database or network
	 * access. Otherwise the database is read, and only if that gives no rows is the server asked;
	 * if the download also gives nothing, the empty list left by getFromDatabase is returned.
	 * Exceptions from either step reach the caller.
	 */
	public static List<Comment> getList(Context context, String pollId) throws Exception {
		UpdatePollComments.currentPollId = pollId;
		if (mapPollComments.get(pollId) != null) {
			return mapPollComments.get(pollId);
		} else {
			getFromDatabase(context, pollId);
			if (mapPollComments.get(pollId) != null && mapPollComments.get(pollId).isEmpty() == false) {
				return mapPollComments.get(pollId);
			} else {
				synchronization(context, pollId);
				if (mapPollComments.get(pollId) != null) {
					return mapPollComments.get(pollId);
				}
			}
		}
		return null;
	}
	
	/**
	 * Replaces the poll's map entry with a list built from the cursor rows and sorted by the
	 * natural order of Comment.
	 */
	public static void getFromDatabase(Context context, String pollId) throws Exception {
		Log.i("München News", "Get Poll Comments from DB");
		UpdatePollComments.currentPollId = pollId;
		try {
			// The poll id is appended as a path segment so the query returns only that poll's
			// rows.
			Uri allPollComments = Uri.parse(DataProvider.URI_POLLCOMMENT  + "/" + pollId);
			Cursor c = context.getContentResolver().query(
                                      allPollComments,
                                      DataProvider.projection_pollcomment,
                                      null,
                                      null,
                                      null);
			// The entry is replaced before any row is read, so a failure partway through leaves
			// the rows read so far in the map.
			mapPollComments.put(pollId, new ArrayList<Comment>());
			try {
				while (c.moveToNext()) {
					String id = "";
					String idPoll;
					String user;
					String message;
					Date date;
					String link;

                    // Each text column is copied as is; a null column gives a null field.
                    if (c.getString(c.getColumnIndex("id")) != null) {
					    id = c.getString(c.getColumnIndex("id"));
                    } else {
                        id = null;
                    }

                    if (c.getString(c.getColumnIndex("idPoll")) != null) {
                        idPoll = c.getString(c.getColumnIndex("idPoll"));
                    } else {
                        idPoll = null;
                    }

                    if (c.getString(c.getColumnIndex("user")) != null) {
					    user = c.getString(c.getColumnIndex("user"));
                    } else {
                        user = null;
                    }

                    if (c.getString(c.getColumnIndex("message")) != null) {
                        message = c.getString(c.getColumnIndex("message"));
                    } else {
                        message = null;
                    }



					// The date column holds epoch milliseconds, converted straight into a Date.
					date = new Date(c.getLong(c.getColumnIndex("date")));

                    if (c.getString(c.getColumnIndex("link")) != null) {
                        link = c.getString(c.getColumnIndex("link"));
                    } else {
                        link = null;
                    }
					Comment comment = new Comment(id, idPoll, user, message, date, link);
					mapPollComments.get(pollId).add(comment);
				}
				Collections.sort(mapPollComments.get(pollId));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("München News", "Failed to get the Poll comments in the database.");
				// Callers receive only the localized message; the original exception is just
				// printed.
				throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
			} finally {
				// Runs on success and on failure, so the cursor is always closed.
				c.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("München News", "Failed to get the Poll comments in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
		}
	}
	
	/**
	 * Returns at once; the thread deletes every stored row for the poll and then inserts one row
	 * per comment in the map entry. Failures are only logged, so the caller is never told of them.
	 */
	public static void saveDatabase(final Context context, final String pollId) throws Exception {
		Thread thread = new Thread(new Runnable() {
		     @Override
		     public void run() {
		    	 Log.i("München News", "Save Poll Comments in the DB");
		    	 // Locking on the class keeps two saves from interleaving their delete and insert
		    	 // steps and leaving mixed or doubled rows.
		    	 synchronized (UpdatePollComments.class) {
			    	 try {
			    		 Uri allPollComments = Uri.parse(DataProvider.URI_POLLCOMMENT  + "/" + pollId);
			    		 // Deleting first makes the table mirror the map entry rather than adding
			    		 // to it.
			    		 context.getContentResolver().delete(allPollComments, null, null);
					        for (Comment comment : mapPollComments.get(pollId)) {
					        	ContentValues values = DataProvider.addPollComment(comment);
					    		context.getContentResolver().insert(DataProvider.URI_POLLCOMMENT, values);
					        }
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("München News", "Failed to save the Poll comment in the database.");
					}
		    	 }
		     }
		});
	  
		thread.start();
	}
	
	/**
	 * Builds one Comment per comment element, always tagged with the pollId passed in. The id,
	 * user and message elements must exist and have text; otherwise a NullPointerException is
	 * thrown, which the calling download method turns into its localized error.
	 */
	private static ArrayList<Comment> parseData(NodeList commentsNodeList, String pollId) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		for (int i = 0; i < commentsNodeList.getLength(); i++) {
			Element commentElement = (Element)commentsNodeList.item(i);
			Element commentId = (Element)commentElement.getElementsByTagName("id").item(0);
			Element commentUser = (Element)commentElement.getElementsByTagName("user").item(0);
			Element commentMessage = (Element)commentElement.getElementsByTagName("message").item(0);
			Element commentDate = (Element)commentElement.getElementsByTagName("date").item(0);
			
			Element commentLink = null;
			if (commentElement.getElementsByTagName("link") != null) {
				commentLink = (Element)commentElement.getElementsByTagName("link").item(0);
			}
			
			// Only the first text node of the id is used; ids are not joined like the fields
			// below.
			String id = (commentId.getFirstChild().getNodeValue());
			String user = (commentUser.getFirstChild().getNodeValue());
			
			// Text may be split over several child nodes; join them all
			if (commentUser.getChildNodes().getLength() > 1) {
				// For example, text nodes "Ben" and " & Co" join to "Ben & Co".
				Node sibling = commentUser.getFirstChild().getNextSibling();
				while ( sibling != null ){
					user += (sibling.getNodeValue());
				    sibling = sibling.getNextSibling();
				}
			}
			
			String message = (commentMessage.getFirstChild().getNodeValue());
			if (commentMessage.getChildNodes().getLength() > 1) {
				Node sibling = commentMessage.getFirstChild().getNextSibling();
				while ( sibling != null ){
					message += (sibling.getNodeValue());
				    sibling = sibling.getNextSibling();
				}
			}
			
			// A missing element, missing text or empty text leaves the date null; any other text
			// is handed to the Date(String) constructor.
			Date date = null;
			if (commentDate != null && commentDate.getFirstChild() != null && commentDate.getFirstChild().getNodeValue().equals("") == false) {
				date = new Date(commentDate.getFirstChild().getNodeValue());
			}
					
			// The link is optional and stays null when the element or its text is absent; when
			// present its text nodes are joined like the user's.
			String link = null;
			if (commentLink != null && commentLink.getFirstChild() != null) {
				link = (commentLink.getFirstChild().getNodeValue());
				if (commentLink.getChildNodes().getLength() > 1) {
					Node sibling = commentLink.getFirstChild().getNextSibling();
					while ( sibling != null ){
						link += (sibling.getNodeValue());
					    sibling = sibling.getNextSibling();
					}
				}
			}
					
			Comment comment = new Comment(id, pollId, user, message, date, link);
			comments.add(comment);
		}
		return comments;
	}
	
	/**
	 * Downloads the poll's full comment list. Only a non-empty result replaces the map entry, sets
	 * lastUpdate and is saved; an empty answer leaves the map and database unchanged. Every
	 * failure, including a non-OK status or a parse error, becomes one Exception carrying the
	 * localized synchronization message.
	 */
	public static void synchronization(Context context, String pollId) throws Exception {
		Log.i("München News", "Synchronization of the Poll Comments");
		UpdatePollComments.currentPollId = pollId;
		try {
			URL url = new URL("https://app-server.example/secure/getPollComments?api_version=2&club=bayern&language=" + Util.getLanguage(context) + "&pollId=" + pollId);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			// The status is checked before the body is read, so an error page is never parsed.
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("München News", "Failed to Synchronize the Poll comments");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
			}
		    
			ArrayList<Comment> comments = new ArrayList<Comment>();
			InputStream inputStream = connection.getInputStream();
		    
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(inputStream);
		    
			Element documentElement = document.getDocumentElement();
			NodeList commentsNodeList = documentElement.getElementsByTagName("comment");
			if (commentsNodeList != null && commentsNodeList.getLength() > 0) {
				comments = parseData(commentsNodeList, pollId);
			}
			if (comments != null && comments.size() > 0) {
				lastUpdate = new Date();
				// The sorted copy is the list stored in the map.
				ArrayList<Comment> sorted = new ArrayList<Comment>();
				sorted.addAll(comments);
				Collections.sort(sorted);
				mapPollComments.put(pollId, sorted);
				// Called after the map is updated, because the save thread reads the list from the
				// map.
				saveDatabase(context, pollId);
			}
		} catch (Exception e) {
			Log.e("München News", "Failed to Synchronize the Poll comments");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
		}
	}
	
	/**
	 * Same request as synchronization with size sent as the min parameter. Downloaded comments are
	 * added to the cached ones and the whole list is re-sorted; nothing is deduplicated, so a
	 * comment returned again appears twice. For example, 20 cached plus 10 downloaded stores 30.
	 */
	public static void morePollComments(Context context, String pollId, int size) throws Exception {
		Log.i("München News", "More Poll Comments");
		UpdatePollComments.currentPollId = pollId;
		try {
			URL url = new URL("https://app-server.example/secure/getPollComments?api_version=2&club=bayern&language=" + Util.getLanguage(context) + "&pollId=" + pollId + "&min=" + size);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e("München News", "Failed to add more poll comments");
				throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
			}
		    
			ArrayList<Comment> comments = new ArrayList<Comment>();
			InputStream inputStream = connection.getInputStream();
		    
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(inputStream);
		    
			Element documentElement = document.getDocumentElement();
			NodeList commentsNodeList = documentElement.getElementsByTagName("comment");
			if (commentsNodeList != null && commentsNodeList.getLength() > 0) {
				comments = parseData(commentsNodeList, pollId);
			}
			if (comments != null && comments.size() > 0) {
				lastUpdate = new Date();
				List<Comment> listComments = new ArrayList<Comment>();
				// With nothing cached, the new list holds only the downloaded comments.
				if (mapPollComments.get(pollId) == null || mapPollComments.get(pollId).isEmpty() == true) {
				} else {
					listComments.addAll(mapPollComments.get(pollId));
				}
				listComments.addAll(comments);
				Collections.sort(listComments);
				mapPollComments.put(pollId, listComments);
				saveDatabase(context, pollId);
			}
		} catch (Exception e) {
			Log.e("München News", "Failed to add more poll comments");
			throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
		}
	}
	
	/**
	 * Sends a new comment as query parameters, with any null argument sent as an empty string and
	 * all values UTF-8 encoded. Returns an empty string when the response shows no known error, a
	 * localized message for a ban or failure, or "unknown" after opening the accounts screen.
	 */
	public static String addPollComment(Context context, String pollId, String comment, String link, String device) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			if (pollId != null) {
				nvps.add(new BasicNameValuePair("pollId", pollId));
			} else {
				nvps.add(new BasicNameValuePair("pollId", ""));
			}
			if (comment != null) {
				nvps.add(new BasicNameValuePair("message", comment));
			} else {
				nvps.add(new BasicNameValuePair("message", ""));
			}
			if (link != null) {
				nvps.add(new BasicNameValuePair("link", link));
			} else {
				nvps.add(new BasicNameValuePair("link", ""));
			}
			if (device != null) {
				nvps.add(new BasicNameValuePair("device", device));
			} else {
				nvps.add(new BasicNameValuePair("device", ""));
			}
			nvps.add(new BasicNameValuePair("club", "bayern"));
			nvps.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String paramString = URLEncodedUtils.format(nvps, "UTF-8");
			String urlRep = "https://app-server.example/secure/addPollComment?" + paramString;
			HttpGet httpGet = new HttpGet(urlRep);
			// The stored cookie identifies the user's session to the server.
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse httpResp = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(new InputStreamReader((httpResp.getEntity().getContent())));
			// Only the first response line is checked, and the tests run in order: a line such as
			// "failed: banish" returns the ban message, not the save error.
			String responseDef = br.readLine();
			if (responseDef.contains("banish")) {
				return context.getResources().getString(R.string.error_banish);
			} else if (responseDef.contains("user unknown") || responseDef.contains("not logged in")) {
				// A missing or logged-out user is sent to the accounts screen; "unknown" lets the
				// caller tell this case apart from displayable error messages.
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			} else if (responseDef.contains("failed")) {
				return context.getResources().getString(R.string.error_save);
			}
			return "";
			} catch (Exception e) {
				e.printStackTrace();
				return context.getResources().getString(R.string.error_save);
			}
	}
	
	/**
	 * Reports a comment by id using the same request pattern, cookie and response handling as
	 * addPollComment, with the same return values.
	 */
	public static String addAbuse(Context context, String pollCommentId) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			if (pollCommentId != null) {
				nvps.add(new BasicNameValuePair("pollCommentId", pollCommentId));
			} else {
				nvps.add(new BasicNameValuePair("pollCommentId", ""));
			}
			nvps.add(new BasicNameValuePair("club", "bayern"));
			nvps.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String paramString = URLEncodedUtils.format(nvps, "UTF-8");
			String urlRep = "https://app-server.example/secure/addAbusePollComment?" + paramString;
			HttpGet httpGet = new HttpGet(urlRep);
			httpGet.setHeader("Cookie", Util.getCookie(context));
			HttpResponse httpResp = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(new InputStreamReader((httpResp.getEntity().getContent())));
			String responseDef = br.readLine();
			if (responseDef.contains("banish")) {
				return context.getResources().getString(R.string.error_banish);
			} else if (responseDef.contains("user unknown") || responseDef.contains("not logged in")) {
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			} else if (responseDef.contains("failed")) {
				return context.getResources().getString(R.string.error_save);
			}
			return "";
			} catch (Exception e) {
				e.printStackTrace();
				return context.getResources().getString(R.string.error_save);
			}
	}
}
