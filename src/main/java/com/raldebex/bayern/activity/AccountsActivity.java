/*
 * Lists the device's accounts. Tapping one sends its name to the server on a background thread. A
 * 200 answer with a Set-Cookie header gets the cookie saved under "cookie" in the
 * "MünchenNewsPrefsFile" preferences, and the screen then closes on the UI thread. Any failure is
 * only logged, and the screen stays open.
 */
package com.raldebex.bayern.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/* The sign-in screen: lists the accounts of the device; the one picked is
 * signed in with the server, and its session cookie is kept for Util.getCookie.
 */
public class AccountsActivity extends ListActivity {
	/**
	 * Filled in onCreate in the same order the adapter lists the names, so a clicked position
	 * indexes straight into this array.
	 */
	private Account[] accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accounts = AccountManager.get(this).getAccounts();
		List<String> names = new ArrayList<String>();
		for (Account account : accounts) {
			names.add(account.name);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final String name = accounts[position].name;
		// Network calls may not run on Android's main thread, so sign-in runs on its own thread
		// and the click returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The name is URL-encoded so characters such as '@' (sent as %40) survive in
					// the query string.
					URL url = new URL("https://backend.example/secure/signIn?account=" + URLEncoder.encode(name, "UTF-8"));
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					conn.setConnectTimeout(7000);
					// Reading a header makes the connection send the request; the cookie is taken
					// before the status is checked.
					String cookie = conn.getHeaderField("Set-Cookie");
					// A 200 answer that sets no cookie counts as a failure too.
					if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK || cookie == null) {
						throw new Exception("Failed to sign in " + name);
					}
					// commit writes synchronously, so the cookie is stored before finish is posted
					// and anyone waiting for the screen to close can already read it.
					getSharedPreferences("MünchenNewsPrefsFile", Context.MODE_PRIVATE).edit().putString("cookie", cookie).commit();
					// finish must run on the UI thread, hence the post back to it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				} catch (Exception e) {
					Log.e("München News", e.getMessage(), e);
				}
			}
		}).start();
	}
}
