package com.melvono.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Helpers for tests that run the app against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Set once per test instance, so every wait in one test shares one 30-second budget.
	 */
	private final long deadline = System.currentTimeMillis() + 30000;

	/** Lets the main looper run for a moment; fails once the test has waited 30 seconds. */
	void idle() {
		assertTrue("timed out waiting for the app", System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The newest alert on screen that is not a progress dialog, or null. */
	static AlertDialog shownAlert() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches from the newest; dialogs that were dismissed stay in the list, hence the
		// isShowing check.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog) && dialogs.get(i).isShowing()) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	/**
	 * Blocks until an alert is on screen, failing at the deadline.
	 */
	AlertDialog awaitAlert() {
		while (shownAlert() == null) {
			idle();
		}
		return shownAlert();
	}

	/** Signs in through LoginView, as the drawer's Login item does. */
	LoginView login(String user, String password) {
		return login(new Intent(RuntimeEnvironment.getApplication(), LoginView.class), user, password);
	}

	/** Runs LoginView from the intent that started it, signs in and returns it once it has ended. */
	LoginView login(Intent intent, String user, String password) {
		LoginView login = Robolectric.buildActivity(LoginView.class, intent).setup().get();
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		// doLogin does not use its View, so null is passed.
		login.doLogin(null);
		// LoginView finishes only on success; a refused login keeps this loop going until the
		// deadline fails the test.
		while (!login.isFinishing()) {
			idle();
		}
		return login;
	}

	/** Launches Forum on a board and waits for its thread list. */
	ListView openBoard(int board) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Forum.class).putExtra("curBoard", board);
		ListView list = (ListView) Robolectric.buildActivity(Forum.class, intent).setup().get().findViewById(R.id.forum_list);
		while (list.getAdapter() == null) {
			idle();
		}
		return list;
	}

	/** Waits for the WebView to load a page other than the one given, and returns its HTML. */
	String awaitPage(WebView web, ShadowWebView.LoadDataWithBaseURL before) {
		// Compared by reference: any new load, even of the same HTML, ends the wait. Pass null to
		// wait for the first page.
		while (shadowOf(web).getLastLoadDataWithBaseURL() == before) {
			idle();
		}
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The views of a type under a view, in layout order. */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// A matching view's children are not searched, so a match nested inside another match is
		// not listed.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The texts of every TextView under a view, in layout order. */
	static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		for (TextView text : views(view, TextView.class)) {
			found.add(text.getText().toString());
		}
		return found;
	}
}
