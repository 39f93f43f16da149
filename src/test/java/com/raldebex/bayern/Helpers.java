package com.raldebex.bayern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.raldebex.bayern.activity.AccountsActivity;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/* Starts the stand-in server of stubs/ once, signs in as the user does, and waits for the saves. */
public class Helpers {

	public static void startServer() throws Exception {
		// Anything already accepting connections on that port counts as the server, so a second
		// call starts nothing.
		if (answers()) {
			return;
		}
		// Runs the server source file in source-file mode with the same Java installation as the
		// tests; its output and errors go to target/stubs.log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
		// Kills the server process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		await(Helpers::answers);
	}

	private static boolean answers() {
		// Each probe opens and closes one socket; any IOException, such as a refused connection,
		// means nothing is listening yet.
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void await(Callable<Boolean> done) throws Exception {
		// At most 300 tries 100 ms apart, about 30 seconds. done is called once more after the
		// loop, so a condition that never holds fails the test through assertTrue instead of
		// returning quietly.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	/* What get gives for each element, in the list's order */
	public static <T, R> List<R> each(List<T> list, Function<T, R> get) {
		List<R> values = new ArrayList<R>();
		for (T element : list) {
			values.add(get.apply(element));
		}
		return values;
	}

	public static int rows(Uri uri) {
		// Counts every row of the table behind uri, or only the matching ones for a /<value> URI;
		// try-with-resources closes the cursor.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	/* Picks the account in AccountsActivity and waits until it is signed in and the screen closed */
	public static void signIn(String name) throws Exception {
		// Adds the account to Robolectric's shadow AccountManager so getAccounts in
		// AccountsActivity returns it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.example"));
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// The adapter lists names in the order of the activity's accounts array, so this position
		// selects the same account in onListItemClick.
		int position = ((ArrayAdapter<String>) activity.getListAdapter()).getPosition(name);
		activity.getListView().performItemClick(null, position, position);
		await(() -> {
			// Runs what was posted to the main looper, including the finish() from runOnUiThread,
			// so isFinishing can turn true.
			shadowOf(Looper.getMainLooper()).idle();
			return activity.isFinishing();
		});
	}
}
