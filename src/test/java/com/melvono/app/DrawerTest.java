/*
 * Checks the navigation drawer on the launcher. The home item opens it, and its ten rows carry the
 * expected names in order. Clicking a row starts the right thing: another board, a menu whose item
 * opens a browser URL, or a logout that empties the cookie store and opens LoginView.
 */
package com.melvono.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;
import android.widget.ListView;

import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class DrawerTest extends AppTestCase {

	@Test
	public void drawerListsBoardsAndOpensWhatEachItemNames() {
		Forum forum = Robolectric.buildActivity(Forum.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) forum.findViewById(R.id.drawer_layout);
		ListView items = (ListView) forum.findViewById(R.id.left_drawer);

		// the home item opens the drawer through the toggle
		forum.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		// The drawer slides open over time; computeScroll plus idle advances the slide until
		// isDrawerOpen reports it, failing once the shared 30-second deadline passes.
		while (!drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.computeScroll();
			idle();
		}

		String[] names = { "Football Board", "Basketball Board", "Recruiting Board", "Football", "Basketball",
				"Football Recruiting", "Facebook", "Twitter", "Full Site", "Login/Logout" };
		assertEquals(names.length, items.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], texts(items.getAdapter().getView(i, null, items)).get(0));
		}

		// Position 1 is the second board, so the started Forum intent must carry curBoard 1.
		items.performItemClick(null, 1, 1);
		Intent board = shadowOf(forum).getNextStartedActivity();
		assertEquals(Forum.class.getName(), board.getComponent().getClassName());
		assertEquals(1, board.getIntExtra("curBoard", -1));

		items.performItemClick(null, 3, 3);
		AlertDialog football = awaitAlert();
		assertEquals("Schedule/Results", shadowOf(football).getItems()[1]);
		shadowOf(football).clickOnItem(1);
		Intent browser = shadowOf(forum).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://wireless.melvono.com/schedule.asp?sid=884&TeamCode=MISSOURI&Sport=1", browser.getDataString());

		PersistentCookieStore cookies = new PersistentCookieStore(forum);
		// A UserID cookie is planted first so the Login/Logout row takes its logout path, and the
		// assert after the click shows the store was emptied.
		cookies.addCookie(new BasicClientCookie("UserID", "1%7Cabc"));
		items.performItemClick(null, 9, 9);
		assertTrue(new PersistentCookieStore(forum).getCookies().isEmpty());
		assertEquals(LoginView.class.getName(), shadowOf(forum).getNextStartedActivity().getComponent().getClassName());
	}
}
