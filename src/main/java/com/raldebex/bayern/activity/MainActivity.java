/*
 * Starts one background thread that brings the news, the match calendar and the polls up to date,
 * in that order, each only when its service says a sync is needed. Each step has its own try
 * block, so a failure is logged and the next step still runs.
 */
package com.raldebex.bayern.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.raldebex.bayern.service.UpdateMatch;
import com.raldebex.bayern.service.UpdatePolls;
import com.raldebex.bayern.service.UpdateRss;

/* The launcher: brings the news, the calendar and the polls up to date.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = this;
		// The updates do network work, so they run off the main thread and onCreate returns at
		// once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (UpdateRss.needSynchronization(context)) {
						UpdateRss.synchronization(context);
					}
				} catch (Exception e) {
					Log.e("München News", e.getMessage(), e);
				}
				try {
					if (UpdateMatch.needSynchronization(context)) {
						UpdateMatch.synchronization(context);
					}
				} catch (Exception e) {
					Log.e("München News", e.getMessage(), e);
				}
				try {
					if (UpdatePolls.needSynchronization(context)) {
						UpdatePolls.synchronization(context);
					}
				} catch (Exception e) {
					Log.e("München News", e.getMessage(), e);
				}
			}
		}).start();
	}
}
