/*
 * Robolectric tests of reading a forum thread in mMessage: they log in through AppTestCase when a
 * test needs it, tap a row of board 0, build mMessage from the Intent that tap starts, and then
 * drive its WebViewClient, menu and dialogs by hand. Expected texts follow from SiteServer's seed.
 * Board 0 lists the sticky Board rules first, then topics by newest last post, so row 1 is the
 * 45-post Game week thread and rows 2 and 3 are Football topics 23 and 22. Before a reload the
 * last recorded load is kept and passed to awaitPage.
 */
package com.melvono.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class ThreadTest extends AppTestCase {

	/** Taps a thread of the first board, as a reader does, and returns the intent that opens it. */
	Intent tapThread(int row) {
		ListView list = openBoard(0);
		list.performItemClick(null, row, row);
		// The list's context is the Forum activity, which holds the started Intent.
		return shadowOf((Forum) list.getContext()).getNextStartedActivity();
	}

	@Test
	public void threadOpensOnThePagePickedAndLoadsOthersOnRequest() {
		login("bob", "columns");
		ListView list = openBoard(0);
		// Row 1 has 45 posts, and at 20 a page that is (45 + 19) / 20 = 3 pages, hence three items
		// in the picker.
		list.performItemClick(null, 1, 1);
		AlertDialog pages = awaitAlert();
		assertEquals("Select a Page:", shadowOf(pages).getTitle());
		assertEquals(3, shadowOf(pages).getItems().length);
		// Item 2 is page 3, which holds posts 41 to 45, so post 45 shows and post 40 does not.
		shadowOf(pages).clickOnItem(2);
		Intent open = shadowOf((Forum) list.getContext()).getNextStartedActivity();
		assertEquals(3, open.getIntExtra("page", 0));

		mMessage thread = Robolectric.buildActivity(mMessage.class, open).setup().get();
		WebView web = (WebView) thread.findViewById(R.id.webviewmessage);
		String html = awaitPage(web, null);
		assertEquals("Game week thread", thread.getTitle());
		assertTrue(html.contains("Post number 45 of the game week thread."));
		assertFalse(html.contains("Post number 40 of"));
		// The site header must be stripped and a Load Another Page link added.
		assertFalse(html.contains("<header"));
		assertTrue(html.contains("Load Another Page"));
		// Logged in, so no access prompt may be up.
		assertNull(shownAlert());
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("action=Read"));

		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
		shadowOf(thread).clickMenuItem(R.id.forum_refresh);
		assertTrue(awaitPage(web, shown).contains("Post number 45 of the game week thread."));

		shown = shadowOf(web).getLastLoadDataWithBaseURL();
		// The client must catch the app's loadpageforme URL and raise a page picker; item 0 is
		// page 1, whose first post reads Talk about the game here.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://missouri.forums.melvono.com/loadpageforme1234"));
		shadowOf(awaitAlert()).clickOnItem(0);
		assertTrue(awaitPage(web, shown).contains("Talk about the game here."));
	}

	@Test
	public void threadLinksAreRoutedAndAQuoteOpensTheReplyScreen() {
		login("carol", "stripes");
		// Row 2 is Football topic 23, whose opening post is by carol, the user logged in here.
		mMessage thread = Robolectric.buildActivity(mMessage.class, tapThread(2)).setup().get();
		WebView web = (WebView) thread.findViewById(R.id.webviewmessage);
		String html = awaitPage(web, null);
		WebViewClient links = shadowOf(web).getWebViewClient();

		// A Like link returns false, so the WebView follows it itself.
		assertFalse(links.shouldOverrideUrlLoading(web, Jsoup.parse(html).select("a.like").first().attr("href")));

		// A content.asp link on the wireless story host must become a StoryView for its CID.
		assertTrue(links.shouldOverrideUrlLoading(web, "http://wireless.sportsnet.example/content.asp?CID=5001&SID=884"));
		Intent story = shadowOf(thread).getNextStartedActivity();
		assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
		assertEquals("5001", story.getStringExtra("storyID"));

		assertTrue(links.shouldOverrideUrlLoading(web, "http://www.example.org/page"));
		assertEquals("http://www.example.org/page", shadowOf(thread).getNextStartedActivity().getDataString());

		// The first Reply link quotes the first post, which is carol's, so after the Quote Message
		// dialog is confirmed the reply Intent's html must hold the quote header with her name.
		links.shouldOverrideUrlLoading(web, Jsoup.parse(html).select("a.reply").first().attr("href"));
		AlertDialog quote = awaitAlert();
		assertEquals("Quote Message?", shadowOf(quote).getTitle());
		quote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent replyIntent;
		while ((replyIntent = shadowOf(thread).getNextStartedActivity()) == null) {
			idle();
		}
		assertTrue(replyIntent.getStringExtra("html").contains("[QUOTE=\"carol, post: "));

		// the reply screen: the stored cookies reach the WebView, and the next navigation ends it
		CookieManager.getInstance().removeAllCookies(null);
		MessageReply reply = Robolectric.buildActivity(MessageReply.class, replyIntent).setup().get();
		assertTrue(CookieManager.getInstance().getCookie(".melvono.com").contains("UserID=3%7C"));
		WebView replyWeb = (WebView) reply.findViewById(R.id.webviewmessage);
		// The reply form loads with the quote already in its textarea.
		assertTrue(shadowOf(replyWeb).getLastLoadDataWithBaseURL().data.contains("<textarea name=\"message\">[QUOTE="));
		// Going to a thread URL returns true and ends the screen with result 1234.
		assertTrue(shadowOf(replyWeb).getWebViewClient().shouldOverrideUrlLoading(replyWeb, "http://missouri.forums.melvono.com/threads/x.1/"));
		assertEquals(1234, shadowOf(reply).getResultCode());
		assertTrue(reply.isFinishing());
	}

	@Test
	public void loggedOutThreadAsksToSubscribeOrLogInAndReloadsAfterLogin() {
		// Row 3 is opened with no login, so the access prompt appears with Free Trial and No
		// Thanks buttons.
		mMessage thread = Robolectric.buildActivity(mMessage.class, tapThread(3)).setup().get();
		AlertDialog prompt = awaitAlert();
		assertEquals("Unable to Access Content", shadowOf(prompt).getTitle());
		assertEquals("Free Trial", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("No Thanks", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent loginIntent = shadowOf(thread).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), loginIntent.getComponent().getClassName());
		LoginView login = login(loginIntent, "alice", "tigers");

		WebView web = (WebView) thread.findViewById(R.id.webviewmessage);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
		// Handing back the login result must reload the thread; SiteServer puts LoggedIn in the
		// page's html class once the session cookie is sent, and no prompt may remain.
		shadowOf(thread).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertTrue(awaitPage(web, shown).contains("LoggedIn"));
		assertNull(shownAlert());

		// a request that gets no response at all, as with no connectivity, ends at the same prompt
		thread.loadMessage("http://localhost:1/");
		assertEquals("Unable to Access Content", shadowOf(awaitAlert()).getTitle());
	}
}
