/*
 * Checks sign-in both ways. The right password leaves a UserID cookie and result 1. An empty
 * password or a wrong one brings an alert, leaves the screen open and stores no cookie.
 */
package com.melvono.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestCase {

	@Test
	public void rightPasswordStoresTheUserCookieAndEndsWithResultOne() {
		LoginView login = login("bob", "columns");
		assertEquals(1, shadowOf(login).getResultCode());
		List<Cookie> cookies = new PersistentCookieStore(login).getCookies();
		assertEquals("UserID", cookies.get(0).getName());
		assertTrue(cookies.get(0).getValue().startsWith("2%"));
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefusedWithAnAlert() {
		LoginView login = Robolectric.buildActivity(LoginView.class).setup().get();
		((TextView) login.findViewById(R.id.username)).setText("bob");
		// Only the username is filled, so the field check refuses before any request is sent.
		login.doLogin(null);
		AlertDialog empty = awaitAlert();
		assertEquals("Please enter your username and password.", shadowOf(empty).getMessage());
		empty.dismiss();

		((TextView) login.findViewById(R.id.password)).setText("wrong");
		login.doLogin(null);
		assertEquals("Invalid username or password.", shadowOf(awaitAlert()).getMessage());
		// The refused attempt cleared the store before posting, so no cookie is left.
		assertTrue(new PersistentCookieStore(login).getCookies().isEmpty());
		assertFalse(login.isFinishing());
	}
}
