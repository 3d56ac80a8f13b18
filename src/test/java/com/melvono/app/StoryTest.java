/*
 * Robolectric tests of the story screens: each builds the activity under test from an explicit
 * Intent, waits on the main looper, then checks the Intents that taps and link clicks start, the
 * HTML put into the WebView and the preferences written. Expected titles, CIDs and texts match
 * SiteServer's seed, where stories get CIDs from 5001 up in the order they are added. The while
 * loops here call idle() with no limit, so a list or Intent that never arrives hangs the test
 * instead of failing it.
 */
package com.melvono.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class StoryTest extends AppTestCase {

	/**
	 * setup() takes the activity through create, start and resume, so it is already visible when
	 * returned.
	 */
	StoryView openStory(String storyID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryView.class).putExtra("storyID", storyID);
		return Robolectric.buildActivity(StoryView.class, intent).setup().get();
	}

	@Test
	public void footballStoriesFromTheDrawerListOnlyFootball() {
		ListView drawer = (ListView) Robolectric.buildActivity(Forum.class).setup().get().findViewById(R.id.left_drawer);
		// Drawer row 3 raises a dialog, and picking its item 0 must start a StoryTable titled
		// Football Stories.
		drawer.performItemClick(null, 3, 3);
		shadowOf(awaitAlert()).clickOnItem(0);
		Intent intent = shadowOf((Forum) drawer.getContext()).getNextStartedActivity();

		StoryTable table = Robolectric.buildActivity(StoryTable.class, intent).setup().get();
		assertEquals("Football Stories", table.getTitle());
		ListView list = (ListView) table.findViewById(R.id.forum_list);
		// The adapter stays null until the story index has been loaded, so the looper is drained
		// until one is set.
		while (list.getAdapter() == null) {
			idle();
		}
		// SiteServer's index lists stories newest first, so 5006 Inside the depth chart comes
		// before 5001 Tigers win the opener, and 5003, in the Football Recruiting section, must
		// not be counted: that gives 2.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Inside the depth chart", list.getItemAtPosition(0));
		assertEquals("Inside the depth chart", texts(list.getAdapter().getView(0, null, list)).get(0));
		assertEquals("Tigers win the opener", texts(list.getAdapter().getView(1, null, list)).get(0));

		// Row 1 is Tigers win the opener, CID 5001.
		list.performItemClick(null, 1, 1);
		assertEquals("5001", shadowOf(table).getNextStartedActivity().getStringExtra("storyID"));
	}

	@Test
	public void freeStoryShowsItsArticleAndRoutesItsLinks() {
		StoryView story = openStory("5001");
		WebView web = (WebView) story.findViewById(R.id.webviewmessage);
		String html = awaitPage(web, null);
		// The body arrives unchanged inside div.bd, while the END div#main marker and what follows
		// it must be cut away.
		assertTrue(html.contains("<div class=\"bd\"><p>The Tigers won their opener 31-10.</p>"));
		assertFalse(html.contains("END div#main"));
		// The Tracker used here logs each hit under the tag Analytics, and EventBuilder keeps its
		// fields in insertion order, so this text needs the category set before the action.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("category=Story, action=Read"));

		// Parsing with the last load's base URL lets absUrl turn relative hrefs such as
		// forum.asp?fid=101 into full URLs.
		Elements links = Jsoup.parse(html, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl).select("div.bd a");
		WebViewClient router = shadowOf(web).getWebViewClient();
		assertTrue(router.shouldOverrideUrlLoading(web, links.get(0).absUrl("href")));
		assertEquals(Forum.class.getName(), shadowOf(story).getNextStartedActivity().getComponent().getClassName());

		// Topics are numbered from 1000, and the rules topic and 23 football topics take 1000 to
		// 1023, so the game thread is 1024; its board, fid 101, must be stored as curBoard 0.
		assertTrue(router.shouldOverrideUrlLoading(web, links.get(1).absUrl("href")));
		Intent thread = shadowOf(story).getNextStartedActivity();
		assertEquals(mMessage.class.getName(), thread.getComponent().getClassName());
		assertEquals("1024", thread.getStringExtra("message"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(story).getInt("curBoard", -1));

		assertTrue(router.shouldOverrideUrlLoading(web, links.get(2).absUrl("href")));
		assertEquals("5002", shadowOf(story).getNextStartedActivity().getStringExtra("storyID"));

		// A link off the site goes out as an Intent whose data is that URL.
		assertTrue(router.shouldOverrideUrlLoading(web, links.get(3).absUrl("href")));
		assertEquals("http://www.example.org/boxscore", shadowOf(story).getNextStartedActivity().getDataString());

		// Each press of item 1 or item 2 moves the zoom by 10, so one raise and two lowers end 10
		// below the start.
		int zoom = web.getSettings().getTextZoom();
		shadowOf(story).clickMenuItem(1);
		assertEquals(zoom + 10, web.getSettings().getTextZoom());
		shadowOf(story).clickMenuItem(2);
		shadowOf(story).clickMenuItem(2);
		assertEquals(zoom - 10, web.getSettings().getTextZoom());

		// a video played full screen gives the story back when it closes
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		chrome.onShowCustomView(new View(story), new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
			}
		});
		assertNull(story.findViewById(R.id.webviewmessage));
		chrome.onHideCustomView();
		assertSame(web, story.findViewById(R.id.webviewmessage));
	}

	@Test
	public void restrictedStoryPromptsEvenAfterLogin() {
		// CID 5006 is restricted, and SiteServer serves its no-access page to every user, signed
		// in or not.
		StoryView story = openStory("5006");
		AlertDialog prompt = awaitAlert();
		assertEquals("Unable to Access Content", shadowOf(prompt).getTitle());
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		Intent loginIntent = shadowOf(story).getNextStartedActivity();
		LoginView login = login(loginIntent, "carol", "stripes");

		shadowOf(story).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		// The first prompt may still be the shown alert, so the loop waits for a different one.
		while (shownAlert() == null || shownAlert() == prompt) {
			idle();
		}
		assertEquals("Unable to Access Content", shadowOf(shownAlert()).getTitle());
		assertNull(shadowOf((WebView) story.findViewById(R.id.webviewmessage)).getLastLoadDataWithBaseURL());
	}

	@Test
	public void storyThatIsAMessageOpensItsThreadOnItsBoard() {
		// Story 5007 is tied to the point guard thread on board 102, and the story host answers it
		// with a 302 to showmsg.asp.
		StoryView story = openStory("5007");
		Intent thread;
		while ((thread = shadowOf(story).getNextStartedActivity()) == null) {
			idle();
		}
		// Board 102 must be stored as curBoard 1 before the thread opens.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(story).getInt("curBoard", -1));
		mMessage message = Robolectric.buildActivity(mMessage.class, thread).setup().get();
		String html = awaitPage((WebView) message.findViewById(R.id.webviewmessage), null);
		assertTrue(html.contains("Who starts at point guard?"));
	}
}
