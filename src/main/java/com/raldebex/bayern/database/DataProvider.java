/*
 * Keeps five SQLite tables behind content URIs and turns the app's models into ContentValues rows
 * for them. uriMatcher maps every URI to a code, and query, delete and insert read the table and
 * the filter column from that code, so the paths, tables and keys arrays must stay index-aligned.
 * query and delete accept both the bare paths and the paths with one extra segment; insert looks
 * the table up with the raw code, so it expects a bare path. The add* helpers give each model's
 * getters the column names of the CREATE TABLE statements.
 */
package com.raldebex.bayern.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.bayern.models.Comment;
import com.raldebex.bayern.models.Match;
import com.raldebex.bayern.models.Poll;
import com.raldebex.bayern.models.RssItem;

import java.util.Date;

/* The app's database: one table for the calendar, the incidents, the polls,
 * the poll comments and the news. URI_INCIDENT/<matchRef> and
 * URI_POLLCOMMENT/<pollId> select the rows of one match or one poll.
 */
public class DataProvider extends ContentProvider {
	public static final String AUTHORITY = "com.raldebex.bayern.provider";
	/**
	 * The last segment of each URI is one of the paths registered in the static block, which is
	 * what maps it to a table.
	 */
	public static final Uri URI_MATCH = Uri.parse("content://" + AUTHORITY + "/match");
	public static final Uri URI_INCIDENT = Uri.parse("content://" + AUTHORITY + "/incident");
	public static final Uri URI_POLL = Uri.parse("content://" + AUTHORITY + "/poll");
	public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/pollcomment");
	public static final Uri URI_RSS = Uri.parse("content://" + AUTHORITY + "/rss");

	/**
	 * Each projection lists its table's columns in the order of the CREATE TABLE statement below,
	 * so a cursor queried with it can be read by index as well as by name.
	 */
	public static final String[] projection_match = {"ref", "journee", "date", "clubDomicile", "clubExterieur", "nbButClubDomicile", "nbButClubExterieur", "dateMatchReporte", "tv", "competition"};
	public static final String[] projection_incident = {"matchRef", "type", "info", "player", "playerOut", "minute", "team"};
	public static final String[] projection_poll = {"id", "user", "title", "date", "lastComment", "iLikeNum", "iDislikeNum", "iDontcareNum", "nbComments"};
	public static final String[] projection_pollcomment = {"id", "idPoll", "user", "message", "date", "link"};
	public static final String[] projection_rss = {"title", "description", "link", "site", "pubDate", "image"};

	/* A table for each URI path, in the order of the matcher's codes; "match" is an SQL keyword. */
	private static final String[] tables = {"matches", "incident", "poll", "pollcomment", "rss"};
	/* The column that a path's "/<value>" selects on */
	private static final String[] keys = {null, "matchRef", null, "idPoll", null};
	/* Matcher codes of the "/<value>" paths start here */
	private static final int SELECTED = 10;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Path i gets code i and its one-segment form gets SELECTED + i, so code % SELECTED is the
		// tables index and code - SELECTED the keys index; for example pollcomment/7 matches 13,
		// table pollcomment, column idPoll. This holds only while there are fewer than SELECTED
		// paths.
		String[] paths = {"match", "incident", "poll", "pollcomment", "rss"};
		for (int i = 0; i < paths.length; i++) {
			uriMatcher.addURI(AUTHORITY, paths[i], i);
			// The * wildcard matches exactly one segment of any text, so the value itself is not
			// checked here.
			uriMatcher.addURI(AUTHORITY, paths[i] + "/*", SELECTED + i);
		}
	}

	private DatabaseHelper helper;

	/**
	 * Creates bayern.db at version 1 the first time it is opened; the whole schema lives in
	 * onCreate.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "bayern.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Date columns are INTEGER and hold the milliseconds written by millis; column names
			// must match the projections and the add* helpers.
			db.execSQL("CREATE TABLE matches (ref INTEGER, journee TEXT, date INTEGER, clubDomicile TEXT, clubExterieur TEXT, nbButClubDomicile INTEGER, nbButClubExterieur INTEGER, dateMatchReporte INTEGER, tv TEXT, competition TEXT)");
			db.execSQL("CREATE TABLE incident (matchRef INTEGER, type TEXT, info TEXT, player TEXT, playerOut TEXT, minute INTEGER, team INTEGER)");
			db.execSQL("CREATE TABLE poll (id TEXT, user TEXT, title TEXT, date INTEGER, lastComment INTEGER, iLikeNum INTEGER, iDislikeNum INTEGER, iDontcareNum INTEGER, nbComments INTEGER)");
			db.execSQL("CREATE TABLE pollcomment (id TEXT, idPoll TEXT, user TEXT, message TEXT, date INTEGER, link TEXT)");
			db.execSQL("CREATE TABLE rss (title TEXT, description TEXT, link TEXT, site TEXT, pubDate INTEGER, image TEXT)");
		}

		/**
		 * With the version fixed at 1 in the constructor, SQLiteOpenHelper calls this only if that
		 * number is raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened, and created on first use, when
		// getReadableDatabase or getWritableDatabase is first called.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = uriMatcher.match(uri);
		// A /<value> path replaces whatever selection and arguments the caller passed; for example
		// URI_INCIDENT/1 gives code 11, so the query on table incident becomes matchRef = ? with
		// argument "1".
		if (code >= SELECTED) {
			selection = keys[code - SELECTED] + " = ?";
			// The segment is bound as an argument, never pasted into the SQL text.
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		// No GROUP BY or HAVING; a null projection returns every column, and sortOrder is passed
		// through as given.
		return helper.getReadableDatabase().query(tables[code % SELECTED], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = uriMatcher.match(uri);
		// Same /<value> rule as query; on a bare path with a null selection, SQLite's delete
		// removes every row of the table and returns their count.
		if (code >= SELECTED) {
			selection = keys[code - SELECTED] + " = ?";
			selectionArgs = new String[] {uri.getLastPathSegment()};
		}
		return helper.getWritableDatabase().delete(tables[code % SELECTED], selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The result is the URI with the new row ID appended, for example rss/1 for the first row
		// of rss; SQLite's insert returns -1 on failure, and that is appended as it is.
		long id = helper.getWritableDatabase().insert(tables[uriMatcher.match(uri)], null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows changed.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/* Dates are stored as milliseconds, an absent one as NULL */
	private static Long millis(Date date) {
		// Returns a boxed Long so a null date stays null, and ContentValues then stores NULL in
		// the column.
		return date != null ? date.getTime() : null;
	}

	/**
	 * Builds one matches row; a null getter value, such as a missing score, is stored as NULL.
	 */
	public static ContentValues addMatch(Match match) {
		ContentValues values = new ContentValues();
		values.put("ref", match.getRef());
		values.put("journee", match.getJournee());
		values.put("date", millis(match.getDate()));
		values.put("clubDomicile", match.getClubDomicile());
		values.put("clubExterieur", match.getClubExterieur());
		values.put("nbButClubDomicile", match.getNbButClubDomicile());
		values.put("nbButClubExterieur", match.getNbButClubExterieur());
		values.put("dateMatchReporte", millis(match.getDateMatchReporte()));
		values.put("tv", match.getTv());
		values.put("competition", match.getCompetition());
		return values;
	}

	/**
	 * Builds one poll row; both dates go through millis, and the four counters are stored as they
	 * are.
	 */
	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		values.put("date", millis(poll.getDate()));
		values.put("lastComment", millis(poll.getLastComment()));
		values.put("iLikeNum", poll.getILikeNum());
		values.put("iDislikeNum", poll.getIDislikeNum());
		values.put("iDontcareNum", poll.getIDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}

	/**
	 * Builds one pollcomment row; idPoll is the column that URI_POLLCOMMENT/<pollId> filters on.
	 */
	public static ContentValues addPollComment(Comment comment) {
		ContentValues values = new ContentValues();
		values.put("id", comment.getId());
		values.put("idPoll", comment.getIdPoll());
		values.put("user", comment.getUser());
		values.put("message", comment.getMessage());
		values.put("date", millis(comment.getDate()));
		values.put("link", comment.getLink());
		return values;
	}

	/**
	 * Builds one rss row with pubDate in milliseconds; the column order differs from the argument
	 * order of the RssItem constructor.
	 */
	public static ContentValues addRss(RssItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("link", item.getLink());
		values.put("site", item.getSite());
		values.put("pubDate", millis(item.getPubDate()));
		values.put("image", item.getImage());
		return values;
	}
}
