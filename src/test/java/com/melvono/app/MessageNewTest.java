/*
 * Checks the refusals of the new-message screen. Without a login it asks the reader to log in and
 * closes on OK. Logged in, it refuses an empty body, then an empty subject, and links with no name
 * or an ftp address, each with an alert, and the screen stays open.
 */
package com.melvono.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageNewTest extends AppTestCase {

	/**
	 * Board id 101 and an empty title, as Forum's New Message item passes them.
	 */
	Intent compose = new Intent(RuntimeEnvironment.getApplication(), MessageNew.class).putExtra("forumID", "101").putExtra("title", "");

	@Test
	public void loggedOutReaderIsToldToLogIn() {
		MessageNew post = Robolectric.buildActivity(MessageNew.class, compose).setup().get();
		AlertDialog alert = awaitAlert();
		assertEquals("You need to be logged in to post", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(post.isFinishing());
	}

	/**
	 * Fills the link dialog and presses OK, then returns the text of the refusing alert,
	 * dismissing it so the next awaitAlert does not find it again.
	 */
	String alertAfterLink(MessageNew post, String url, String name) {
		post.doLink(null);
		AlertDialog link = awaitAlert();
		((EditText) link.findViewById(R.id.txt_url)).setText(url);
		((EditText) link.findViewById(R.id.txt_link)).setText(name);
		link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog refused = shownAlert();
		String message = shadowOf(refused).getMessage().toString();
		refused.dismiss();
		return message;
	}

	@Test
	public void emptyFieldsAndBadLinksAreRefused() {
		login("bob", "columns");
		MessageNew post = Robolectric.buildActivity(MessageNew.class, compose).setup().get();

		post.doPost(null);
		AlertDialog alert = awaitAlert();
		assertEquals("Please enter something in the body.", shadowOf(alert).getMessage());
		alert.dismiss();

		((EditText) post.findViewById(R.id.body)).setText("Some words");
		// The body is checked before the subject, so the subject alert only appears once the body
		// is filled.
		post.doPost(null);
		alert = awaitAlert();
		assertEquals("Please enter something in the subject.", shadowOf(alert).getMessage());
		alert.dismiss();

		assertEquals("You must enter a link name.", alertAfterLink(post, "http://www.example.org/", ""));
		assertEquals("You must enter a valid URL2.", alertAfterLink(post, "ftp://files.example.org/", "Files"));
		assertFalse(post.isLink);
		assertFalse(post.isFinishing());
	}
}
