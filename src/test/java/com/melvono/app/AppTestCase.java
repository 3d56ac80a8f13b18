package com.melvono.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for tests that run the app against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private final long deadline = System.currentTimeMillis() + 30000;

	/** Lets the main looper run for a moment; fails once the test has waited 30 seconds. */
	void idle() {
		assertTrue("timed out waiting for the app", System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The newest alert on screen that is not a progress dialog, or null. */
	static AlertDialog shownAlert() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog) && dialogs.get(i).isShowing()) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}

	AlertDialog awaitAlert() {
		while (shownAlert() == null) {
			idle();
		}
		return shownAlert();
	}

	/** Signs in through LoginView, as the drawer's Login item does. */
	void login(String user, String password) {
		LoginView login = Robolectric.buildActivity(LoginView.class).setup().get();
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.doLogin(null);
		while (!login.isFinishing()) {
			idle();
		}
	}

	/** The texts of every TextView under a view, in layout order. */
	static List<String> texts(View view) {
		List<String> found = new ArrayList<String>();
		if (view instanceof TextView) {
			found.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}
}
