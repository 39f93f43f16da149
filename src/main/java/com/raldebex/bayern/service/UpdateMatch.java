/*
 * Keeps a static in-memory cache of a club's matches, split into played results and upcoming
 * fixtures, and fills it either from the match table behind DataProvider or from an HTTPS XML
 * feed. synchronization downloads and parses the feed into local lists, swaps them into the cache,
 * stamps lastUpdate, then calls saveDatabase to rewrite the table on a background thread.
 * getListResults and getListFixtures fall back to getFromDatabase while the cache is null, and
 * needSynchronization tells callers when the cache is older than timeToUpdate. Incidents of one
 * match are read the same two ways, but they are returned and never cached.
 */
package com.raldebex.bayern.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.bayern.R;
import com.raldebex.bayern.database.DataProvider;
import com.raldebex.bayern.models.Incident;
import com.raldebex.bayern.models.Match;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateMatch {
	/* Time to update the calendar : 1min */
	public static int timeToUpdate = 60000;
	/**
	 * Null until the first successful synchronization; needSynchronization treats null as stale.
	 */
	public static Date lastUpdate;
	/**
	 * Matches that have a home score, kept in reverse of Match's natural order; null until a
	 * database load or a synchronization.
	 */
	private static List<Match> listResults;
	/**
	 * Matches without a home score, kept in Match's natural order; null until loaded.
	 */
	private static List<Match> listFixtures;
	public static Match currentMatch;
	
	
	/*
	 * Getters
	 */
	public static List<Match> getResults() {
		// Never loads anything, so this returns null before any load or synchronization.
		return listResults;
	}

	public static List<Match> getFixtures() {
		return listFixtures;
	}
	
	/**
	 * Stale when never synchronized or when strictly more than timeToUpdate ms have passed: with
	 * lastUpdate at 10:00:00.000 the check is false at 10:01:00.000 and true one millisecond
	 * later.
	 */
	public static boolean needSynchronization(Context context) {
        Date currentDate = new Date();
        if(lastUpdate == null || currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate)) {
        	return true;
        }
        return false;
    }
	
	
	/*
	 * More Getters
	 */
	public static List<Match> getListResults(final Context context) { 
		// A load that reads zero rows leaves an empty list, not null, so later calls return it
		// without reading the database again.
		if(listResults != null) {
			return listResults;
		} else {
			// getFromDatabase fills both lists at once; its failures are only printed, and null
			// comes back only if it threw before the lists were created.
			try {
				getFromDatabase(context);
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(listResults != null) {
				return listResults;				
			}
		}		
		return null;
	}
	
	public static List<Match> getListFixtures(final Context context) { 
		// Same fallback as getListResults; loading here also replaces the results list.
		if(listFixtures != null) {
			return listFixtures;
		} else {
			try {
				getFromDatabase(context);
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(listFixtures != null) {
				return listFixtures;				
			}
		}		
		return null;
	}
	
			
	/**
	 * Get the calendar from the database
	 * @param context
	 */
	public static void getFromDatabase(final Context context) throws Exception {
		Log.i("München News", "Get Calendar from DB");
		try {
			// No selection is passed, so every row of the match table is read.
			Cursor cursor = context.getContentResolver().query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);
			
			// Both lists are replaced before any row is read, so data from an earlier load or
			// synchronization is dropped even if reading then fails.
			listResults = new ArrayList<Match>();
			listFixtures = new ArrayList<Match>();
			try {
				while(cursor.moveToNext()) {
					// Each nullable numeric column is tested through getString first, so a NULL
					// column gives null instead of whatever getInt returns for NULL.
					Integer ref = cursor.getString(cursor.getColumnIndex("ref")) != null ? cursor.getInt(cursor.getColumnIndex("ref")) : null;
					String journee = cursor.getString(cursor.getColumnIndex("journee")) != null ? cursor.getString(cursor.getColumnIndex("journee")) : null;
					// Dates are stored as milliseconds since the epoch.
					Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
					String clubDomicile = cursor.getString(cursor.getColumnIndex("clubDomicile"));
					String clubExterieur = cursor.getString(cursor.getColumnIndex("clubExterieur"));
					Integer nbButClubDomicile = null;
					Integer nbButClubExterieur = null;
					// Only the home score is tested; when it is present the away score is read as
					// well, so the two are set together.
					if(cursor.getString(cursor.getColumnIndex("nbButClubDomicile")) != null) {
						nbButClubDomicile = cursor.getInt(cursor.getColumnIndex("nbButClubDomicile"));
						nbButClubExterieur = cursor.getInt(cursor.getColumnIndex("nbButClubExterieur"));
					}
					
					Date dateMatchReporte = null;
					// An empty string counts as absent here, as it does for tv and competition.
					if(cursor.getString(cursor.getColumnIndex("dateMatchReporte")) != null && !cursor.getString(cursor.getColumnIndex("dateMatchReporte")).equals("")) {
						dateMatchReporte = new Date(cursor.getLong(cursor.getColumnIndex("dateMatchReporte")));
					}
					
					String tv = null;
					if(cursor.getString(cursor.getColumnIndex("tv")) != null && !cursor.getString(cursor.getColumnIndex("tv")).equals("")) {
						tv = cursor.getString(cursor.getColumnIndex("tv"));
					}
					
					String competition = null;
					if(cursor.getString(cursor.getColumnIndex("competition")) != null && !cursor.getString(cursor.getColumnIndex("competition")).equals("")) {
						competition = cursor.getString(cursor.getColumnIndex("competition"));
					}
				
					Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv, competition);
					
					// A match is a result exactly when it has a home score; synchronization splits
					// matches by the same rule.
					if(nbButClubDomicile != null) {
						listResults.add(match);
					} else {
						listFixtures.add(match);
					}
				}
				// Results run in reverse of Match's natural order and fixtures in natural order,
				// the same ordering synchronization produces.
				Collections.sort(listResults, Collections.reverseOrder());
				Collections.sort(listFixtures);

			} catch(Exception e) {
				e.printStackTrace();
				String error = context.getResources().getString(R.string.error_get_calendar_database);
				Log.e("München News", "Failed to get the Calendar in the database.");
				// Any failure while reading rows is rethrown with the localized message; the
				// finally block still closes the cursor.
				throw new Exception(error);
			} finally {
				cursor.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			String error = context.getResources().getString(R.string.error_get_calendar_database);
			Log.e("München News", "Failed to get the Calendar in the database.");
			throw new Exception(error);
		}
	}
	
	
	/**
	 * Save the data to the database
	 * @param context
	 */
	public static void saveDatabase(final Context context) throws Exception {		
		// Saving runs on a new thread, so this method returns at once and its throws clause never
		// fires for save errors; those are only logged. One save runs at a time, and the thread reads
		// the static lists when it runs, not when it is called.
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		    	Log.i("München News", "Save Canlendar in the DB");
		    	// Holding the class lock makes a second save wait until the first has finished
		    	// deleting and inserting.
		    	synchronized (UpdateMatch.class) {
			    	try {
			    		// Delete the table match for saving.
			    		context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);
		    		
			    		// If listResults is null, the exception is caught and logged below, and
			    		// the table is left empty after the delete.
			    		for(Match match : listResults) {	
			    			ContentValues contentValues = DataProvider.addMatch(match);		
			    			context.getContentResolver().insert(DataProvider.URI_MATCH, contentValues);
						}
		    		
			    		if(listFixtures == null || listFixtures.isEmpty()) {
			    			Log.i("München News", "listFixtures is empty !");
			    		}
		    		
			    		// A null listFixtures throws here after the results have been inserted, so
			    		// the table then holds only results.
			    		for(Match match : listFixtures) {
			    			ContentValues contentValues = DataProvider.addMatch(match);		
			    			context.getContentResolver().insert(DataProvider.URI_MATCH, contentValues);
						}		    		
			    	} catch(Exception e) {
			    		Log.e("München News", e.getMessage(), e);
					}
		    	}
		    }
		}).start();
	}
	
	
	/**
	 * Synchronization of the matchs with the server
	 * @param context
	 */
	public static void synchronization(final Context context) throws Exception {
		Log.i("München News", "Synchronization of the Calendar");
		
		try {
			// The club id is fixed in the query, so only that club's matches are fetched.
			URL url = new URL("https://api.example/secure/rencontres?clubId=281");
			
        	HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
        	// The 7000 ms limit covers connecting only.
        	conn.setConnectTimeout(7000);
            // getResponseCode sends the request; anything but 200 throws, and the catch at the end
            // rethrows it with the same localized message.
            if(conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            	String error = context.getResources().getString(R.string.error_synchronize_calendar);
    			Log.e("München News", "Failed to Synchronize the Calendar");
            	throw new Exception(error);
		    } else {		    	
		    	// Parsing goes into local lists, so the cached lists and lastUpdate stay as they
		    	// were if any match fails to parse.
		    	List<Match> listMatchResults = new ArrayList<Match>();
		    	List<Match> listMatchFixtures = new ArrayList<Match>();		    	
		    	InputStream is = conn.getInputStream();
				   
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document dom = db.parse(is);
				Element docEle = dom.getDocumentElement();
		
				// getElementsByTagName searches all descendants in document order, so matches keep
				// their feed order until the sort.
				NodeList listNodeMatch = docEle.getElementsByTagName("match");
				Match matchBayern = null;
				
				if(listNodeMatch != null && listNodeMatch.getLength() > 0) {
					for(int i = 0; i < listNodeMatch.getLength(); i++) {
						Element eleMatch = (Element)listNodeMatch.item(i);						
						// item(0) returns null when a tag is missing; the optional fields below
						// test for that before reading text.
						Element eleRef = (Element)eleMatch.getElementsByTagName("ref").item(0);
						Element eleJournee = (Element)eleMatch.getElementsByTagName("journee").item(0);
						Element eleDate = (Element)eleMatch.getElementsByTagName("date").item(0);
						Element eleClubDom = (Element)eleMatch.getElementsByTagName("clubDomicile").item(0);
						Element eleClubExt = (Element)eleMatch.getElementsByTagName("clubExterieur").item(0);
						Element eleNbButDom = (Element)eleMatch.getElementsByTagName("nbButClubDomicile").item(0);
						Element eleNbButExt = (Element)eleMatch.getElementsByTagName("nbButClubExterieur").item(0);
						Element eleDateReporte = (Element)eleMatch.getElementsByTagName("dateMatchReporte").item(0);
						Element eleTv = (Element)eleMatch.getElementsByTagName("tv").item(0);
						Element eleCompetition = (Element)eleMatch.getElementsByTagName("competition").item(0);
						
						
						Integer ref = null;
						if(eleRef != null && eleRef.getFirstChild() != null) {
							// Non-numeric text throws NumberFormatException, which aborts the
							// whole synchronization rather than skipping one match.
							ref = Integer.valueOf(eleRef.getFirstChild().getNodeValue());
						}
						
						String journee = null;
						// The literal text "null" counts as absent for journee, tv and
						// competition, but not for ref, the scores or the postponed date.
						if(eleJournee != null && eleJournee.getFirstChild() != null && !eleJournee.getFirstChild().getNodeValue().equals("null")) {
							journee = eleJournee.getFirstChild().getNodeValue();
						}
						
						// Date and both club names are required: a missing element or empty text
						// throws NullPointerException and fails the synchronization.
						Date date = new Date(eleDate.getFirstChild().getNodeValue());
						String clubDom = eleClubDom.getFirstChild().getNodeValue();
						String clubExt = eleClubExt.getFirstChild().getNodeValue();
						
						Integer nbButDomicile = null;
						Integer nbButExterieur = null;
						// For example, home 2 and away 1 make a result 2–1, while a match without
						// a home score element becomes a fixture even if an away score is present.
						if(eleNbButDom != null && eleNbButDom.getFirstChild() != null) {
							nbButDomicile = Integer.valueOf(eleNbButDom.getFirstChild().getNodeValue());
							nbButExterieur = Integer.valueOf(eleNbButExt.getFirstChild().getNodeValue());
						}
						
						Date dateReporte = null;
						if(eleDateReporte != null && eleDateReporte.getFirstChild() != null) {
							dateReporte = new Date(eleDateReporte.getFirstChild().getNodeValue());
						}
						
						String tv = null;
						if(eleTv != null && eleTv.getFirstChild() != null && !eleTv.getFirstChild().getNodeValue().equals("null")) {
							tv = eleTv.getFirstChild().getNodeValue();
						}
						
						String competition = null;
						if(eleCompetition != null && eleCompetition.getFirstChild() != null && !eleCompetition.getFirstChild().getNodeValue().equals("null")) {
							competition = eleCompetition.getFirstChild().getNodeValue();
						}			
						
						matchBayern = new Match(ref, journee, date, clubDom, clubExt, nbButDomicile, nbButExterieur, dateReporte, tv, competition);

						if(matchBayern.getNbButClubDomicile() != null) {
							listMatchResults.add(matchBayern);
						} else {
							listMatchFixtures.add(matchBayern);
						}
					}
				}
				
				/* Actualize the lastUpdate */
				// lastUpdate only moves forward after a successful parse, so needSynchronization
				// keeps returning true after failures.
				lastUpdate = new Date();
				
				/* Save list of match in the internal memory */
				listResults = new ArrayList<Match>();
				// The new lists are built and sorted after the whole feed has parsed, so readers
				// never see partly filled lists from this call.
				listResults.addAll(listMatchResults);
				Collections.sort(listResults, Collections.reverseOrder());
				
				listFixtures = new ArrayList<Match>();
				listFixtures.addAll(listMatchFixtures);
				Collections.sort(listFixtures);
				
				/* Save this data in the Database */
				saveDatabase(context);
		    }
		} catch(Exception e) {
			// Every failure, including the non-200 branch, ends here and is rethrown as a plain
			// Exception with the localized message, losing its original type.
			e.printStackTrace();
			String error = context.getResources().getString(R.string.error_synchronize_calendar);
			Log.e("München News", "Failed to Synchronize the Calendar");
        	throw new Exception(error);
		}
	}
	
	
	
	/*
	 * More Getters
	 */	
	public static List<Incident> getIncidentsFromDatabase(final Context context, Integer matchRef) throws Exception { 
		Log.i("München News", "Get Incidents from DB");
		try {
			// Select only these lines in the database.
			Uri uri = Uri.parse(DataProvider.URI_INCIDENT+"/"+matchRef);
			Cursor cursor = context.getContentResolver().query(uri, DataProvider.projection_incident, null, null, null);
			
			List<Incident> listIncidents = new ArrayList<Incident>();
			
			try {
				while(cursor.moveToNext()) {	
					String type = cursor.getString(cursor.getColumnIndex("type")) != null ? cursor.getString(cursor.getColumnIndex("type")) : null;
					String info = cursor.getString(cursor.getColumnIndex("info")) != null ? cursor.getString(cursor.getColumnIndex("info")) : null;
					String player = cursor.getString(cursor.getColumnIndex("player")) != null ? cursor.getString(cursor.getColumnIndex("player")) : null;
					String playerOut = cursor.getString(cursor.getColumnIndex("playerOut")) != null ? cursor.getString(cursor.getColumnIndex("playerOut")) : null;
					// Minute and team use the same NULL test as the match columns, so a missing
					// value stays null.
					Integer minute = cursor.getString(cursor.getColumnIndex("minute")) != null ? cursor.getInt(cursor.getColumnIndex("minute")) : null;
					Integer team = cursor.getString(cursor.getColumnIndex("team")) != null ? cursor.getInt(cursor.getColumnIndex("team")) : null;				
					// The match reference comes from the argument, not from a column.
					Incident incident = new Incident(matchRef, type, info, player, playerOut, minute, team);					
					listIncidents.add(incident);
				}
				Collections.sort(listIncidents);
			} catch(Exception e) {
				e.printStackTrace();
				String error = context.getResources().getString(R.string.error_get_calendar_database);
				Log.e("München News", "Failed to get the Incidents in the database.");
				throw new Exception(error);
			} finally {
				cursor.close();
			}				
			// A match with no stored incidents gives an empty list, not null.
			return listIncidents;
		} catch (InterruptedException e) {
			e.printStackTrace();
			String error = context.getResources().getString(R.string.error_get_calendar_database);
			Log.e("München News", "Failed to get the Incidents in the database.");
			throw new Exception(error);
		}	
	}
	
	
	public static List<Incident> loadIncidents(final Context context, Integer matchRef) throws Exception {
		// The match reference is sent as a query parameter; this method neither reads nor writes
		// the database or the static cache.
		URL url = new URL("https://api.example/secure/incidents?matchRef="+matchRef);
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
    	conn.setConnectTimeout(7000);
    	List<Incident> listIncidents = new ArrayList<Incident>();
        // Only this non-200 branch is wrapped with a localized message; parse and number errors
        // below propagate as they are.
        if(conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
        	String error = context.getResources().getString(R.string.error_synchronize_calendar);
			Log.e("München News", "Failed to Synchronize the Calendar");
        	throw new Exception(error);
	    } else {
	    	InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();				
			Document dom = db.parse(is);
			Element docEle = dom.getDocumentElement();
	
			NodeList listNodeIncidents = docEle.getElementsByTagName("incident");
			Incident incident = null;
			
			// A response with no incident elements yields an empty list.
			if(listNodeIncidents != null && listNodeIncidents.getLength() > 0) {
				for(int i = 0; i < listNodeIncidents.getLength(); i++) {
					Element eleIncident = (Element)listNodeIncidents.item(i);						
					Element eleType = (Element)eleIncident.getElementsByTagName("type").item(0);
					Element eleInfo = (Element)eleIncident.getElementsByTagName("info").item(0);
					Element elePlayer = (Element)eleIncident.getElementsByTagName("player").item(0);
					Element elePlayerOut = (Element)eleIncident.getElementsByTagName("playerOut").item(0);
					Element eleMinute = (Element)eleIncident.getElementsByTagName("minute").item(0);
					Element eleTeam = (Element)eleIncident.getElementsByTagName("team").item(0);
					
					
					String type = null;
					// Unlike the match feed, the literal text "null" counts as absent for every
					// incident field, minute and team included.
					if(eleType != null && eleType.getFirstChild() != null && !eleType.getFirstChild().getNodeValue().equals("null")) {
						type = eleType.getFirstChild().getNodeValue();
					}
					String info = null;
					if(eleInfo != null && eleInfo.getFirstChild() != null && !eleInfo.getFirstChild().getNodeValue().equals("null")) {
						info = eleInfo.getFirstChild().getNodeValue();
					}
					String player = null;
					if(elePlayer != null && elePlayer.getFirstChild() != null && !elePlayer.getFirstChild().getNodeValue().equals("null")) {
						player = elePlayer.getFirstChild().getNodeValue();
					}
					String playerOut = null;
					if(elePlayerOut != null && elePlayerOut.getFirstChild() != null && !elePlayerOut.getFirstChild().getNodeValue().equals("null")) {
						playerOut = elePlayerOut.getFirstChild().getNodeValue();
					}
					Integer minute = null;
					if(eleMinute != null && eleMinute.getFirstChild() != null && !eleMinute.getFirstChild().getNodeValue().equals("null")) {
						// Non-numeric minute or team text throws NumberFormatException out of the
						// method and discards incidents already parsed.
						minute = Integer.valueOf(eleMinute.getFirstChild().getNodeValue());
					}
					Integer team = null;
					if(eleTeam != null && eleTeam.getFirstChild() != null && !eleTeam.getFirstChild().getNodeValue().equals("null")) {
						team = Integer.valueOf(eleTeam.getFirstChild().getNodeValue());
					}
									
					
					// Each incident takes the requested match reference rather than a value from
					// the feed.
					incident = new Incident(matchRef, type, info, player, playerOut, minute, team);

					listIncidents.add(incident);
				}
				// Incidents are sorted by Incident's natural order before being returned.
				Collections.sort(listIncidents);
			}
	    }
        return listIncidents;
	}
}
