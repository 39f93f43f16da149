package com.raldebex.bayern.utils;

import android.content.Context;

public class Util {

	/* The language code of the device's locale, sent to the server as language= */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	/* The session cookie of the signed-in account, saved by AccountsActivity */
	public static String getCookie(Context context) {
		return context.getSharedPreferences("MünchenNewsPrefsFile", Context.MODE_PRIVATE).getString("cookie", "");
	}
}
