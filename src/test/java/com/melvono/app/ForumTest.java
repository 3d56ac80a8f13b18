/*
 * Runs the board screen end to end. It covers a first page of 20 threads with a sticky row, and
 * colours that mark threads unread since the last visit. It checks paging that appends the next
 * page when the last row is shown and drops repeated rows. It checks field alignment on a page
 * whose row lacks a starter. It also posts a new thread with a link, which then shows first on its
 * board.
 */
package com.melvono.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForumTest extends AppTestCase {

	@Test
	public void boardShowsItsThreadsAndMarksThoseNewSinceTheLastVisit() {
		ListView list = openBoard(0);
		// Board 0's first page holds 20 rows, and the list item at position 0 is the thread's
		// subject text.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("Football Board", ((Forum) list.getContext()).getTitle());
		assertEquals("Board rules", list.getItemAtPosition(0));

		View sticky = list.getAdapter().getView(0, null, list);
		assertEquals("Board rules", texts(sticky).get(0));
		assertEquals("Started by: alice\nLast Post by: alice\nDec 1, 2026 at 12:01 AM", texts(sticky).get(1));
		assertEquals("1 Posts", texts(sticky).get(2));
		// A row's second ImageView is its status icon, pin for a sticky thread and blank for an
		// ordinary one; the first is the avatar.
		assertEquals(R.drawable.pin, shadowOf(views(sticky, ImageView.class).get(1).getDrawable()).getCreatedFromResId());

		View busy = list.getAdapter().getView(1, null, list);
		assertEquals("Game week thread", texts(busy).get(0));
		assertEquals("45 Posts", texts(busy).get(2));
		assertEquals(R.drawable.blank, shadowOf(views(busy, ImageView.class).get(1).getDrawable()).getCreatedFromResId());
		int secondary = Color.parseColor(list.getResources().getString(R.string.secondaryColor));
		// A thread not seen before is drawn in the secondary colour; after the board is opened
		// again the same row turns black, so visits are remembered between openings.
		assertEquals(secondary, views(busy, TextView.class).get(0).getCurrentTextColor());

		ImageView avatar = views(busy, ImageView.class).get(0);
		while (avatar.getDrawable() == null) {
			idle();
		}

		ListView again = openBoard(0);
		View seen = again.getAdapter().getView(1, null, again);
		assertEquals(Color.BLACK, views(seen, TextView.class).get(0).getCurrentTextColor());
	}

	@Test
	public void showingTheLastRowAppendsTheNextPageWithoutRepeats() {
		ListView list = openBoard(0);
		ForumDataListAdapter adapter = (ForumDataListAdapter) list.getAdapter();

		// Showing row 19, the last of 20, twice must still fetch page 2 only once: the count goes
		// from 20 to 25, not 30.
		adapter.getView(19, null, list);
		adapter.getView(19, null, list);
		while (adapter.getCount() == 20) {
			idle();
		}
		assertEquals(25, adapter.getCount());
		assertEquals(2, adapter.page);
		assertEquals("Football topic 1", texts(adapter.getView(24, null, list)).get(0));

		// past the last page the site answers the last page again: every row is already listed
		while (adapter.dialog.isShowing()) {
			idle();
		}
		// Repeated rows are dropped by thread id, so the count stays 25 and all 25 ids are
		// distinct.
		assertEquals(25, adapter.getCount());
		Set<String> ids = new HashSet<String>(adapter.parseData.idData);
		assertEquals(25, ids.size());

		// that load added no rows, so showing the same last row again asks for no further page
		adapter.getView(24, null, list);
		assertFalse(adapter.dialog.isShowing());
		assertEquals(3, adapter.page);
	}

	@Test
	public void nextPageLinesUpWithRowsThatLackAStarter() {
		ListView list = openBoard(0);
		// One row with no posterDate block, so no starter is found for it; the adapter is built
		// straight from this HTML instead of a fetched page.
		String page = "<ol class=\"discussionListItems\"><li class=\"discussionListItem\"><div class=\"listBlock posterAvatar\"><span><a>"
				+ "<img src=\"data/avatars/s/alice.png\"></a></span></div><div class=\"listBlock main\"><h3 class=\"title\">"
				+ "<a href=\"threads/football-topic-1.1001/\" class=\"PreviewTooltip\">Football topic 1</a></h3></div>"
				+ "<div class=\"listBlock stats\"><dl class=\"major\"><dt>Replies:</dt><dd>1</dd></dl></div></li></ol>";
		ForumDataListAdapter adapter = new ForumDataListAdapter((Forum) list.getContext(), new ListView(list.getContext()), page);

		adapter.getView(0, null, list);
		while (adapter.dialog.isShowing()) {
			idle();
		}
		assertTrue(adapter.getCount() > 1);
		// Distinct ids across all rows show the appended page repeated none already listed.
		assertEquals(adapter.getCount(), new HashSet<String>(adapter.parseData.idData).size());
		String[] starters = { "alice", "bob", "carol" };
		for (int i = 1; i < adapter.getCount(); i++) {
			List<String> row = texts(adapter.getView(i, null, list));
			// The topic number from the subject picks the expected starter, name n mod 3 (topic 4
			// gives the second name), so a field shift caused by the starter-less row would fail
			// here.
			int topic = Integer.parseInt(row.get(0).replace("Football topic ", ""));
			assertTrue(row.get(1), row.get(1).startsWith("Started by: " + starters[topic % 3] + "\n"));
		}
		// showing the last row asked for the page after it: let that load end within this test
		while (adapter.dialog.isShowing()) {
			idle();
		}
	}

	@Test
	public void newThreadWithALinkIsPostedAndShowsFirstOnItsBoard() {
		login("alice", "tigers");
		ListView list = openBoard(2);
		Forum forum = (Forum) list.getContext();
		// Menu id 1 is the New Message item, which puts board 2's site id, 103, in the forumID
		// extra.
		shadowOf(forum).clickMenuItem(1);
		Intent compose = shadowOf(forum).getNextStartedActivity();
		assertEquals("103", compose.getStringExtra("forumID"));

		MessageNew post = Robolectric.buildActivity(MessageNew.class, compose).setup().get();
		((EditText) post.findViewById(R.id.subject)).setText("Signing day plans");
		((EditText) post.findViewById(R.id.body)).setText("Who is watching?\nTickets below.");
		// The URL and name entered in this dialog are later found in the thread page as an anchor.
		post.doLink(null);
		AlertDialog link = awaitAlert();
		((EditText) link.findViewById(R.id.txt_url)).setText("http://www.example.org/tickets");
		((EditText) link.findViewById(R.id.txt_link)).setText("Ticket office");
		link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		post.doPost(null);
		while (!post.isFinishing()) {
			idle();
		}
		assertEquals(1234, shadowOf(post).getResultCode());

		ForumDataListAdapter before = (ForumDataListAdapter) list.getAdapter();
		// Passing the result to Forum triggers a reload, which replaces the list adapter; the loop
		// waits for that swap.
		shadowOf(forum).receiveResult(compose, 1234, null);
		while (list.getAdapter() == before) {
			idle();
		}
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Signing day plans", texts(row).get(0));
		assertEquals(Color.parseColor(forum.getString(R.string.secondaryColor)), views(row, TextView.class).get(0).getCurrentTextColor());
		assertEquals(Color.BLACK, views(list.getAdapter().getView(1, null, list), TextView.class).get(0).getCurrentTextColor());

		list.performItemClick(null, 0, 0);
		mMessage thread = Robolectric.buildActivity(mMessage.class, shadowOf(forum).getNextStartedActivity()).setup().get();
		String html = awaitPage((WebView) thread.findViewById(R.id.webviewmessage), null);
		assertTrue(html.contains("Who is watching?\n        <br>Tickets below."));
		assertTrue(html.contains("<a href=\"http://www.example.org/tickets\">Ticket office</a>"));
	}
}
