/*
 * Shows the thread list of one board. onCreate picks the board index, saves it with the board's
 * page URL, sets the title and drawer, then calls loadForum. loadForum fetches that URL and passes
 * the HTML and the list to PanelBuilder.createList. loadForum reads the URL back from preferences
 * rather than from a field, so it must run after onCreate has committed it. The menu either
 * refreshes the list or opens MessageNew for this board, and a returning result code of 1234
 * reloads the list.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * The launcher: lists the threads of one board. The board is the "curBoard" extra when one is
 * given, else the board shown last; it is stored with its "forum_url" for the other screens.
 */
public class Forum extends SherlockActivity {

	final SherlockActivity myApp = this;
	ProgressDialog MyDialog;
	NavigationDrawerSetup navDrawer;
	ListView forum_list;
	ForumData forums;
	int curBoard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
		setContentView(R.layout.forummain);
		forums = new ForumData(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The extra wins over the saved value, and with neither, board 0 is shown; an intent with
		// curBoard 2 shows board 2 and saves 2 for the next launch that has no extra.
		curBoard = getIntent().getIntExtra("curBoard", prefs.getInt("curBoard", 0));
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("curBoard", curBoard);
		editor.putString("forum_url", "http://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/forums/" + forums.getForumID(curBoard) + "/");
		// commit writes synchronously, so the URL is stored before loadForum reads it a few steps
		// below.
		editor.commit();

		setTitle(forums.forumNAMES.get(curBoard));
		forum_list = (ListView) findViewById(R.id.forum_list);

		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		navDrawer = new NavigationDrawerSetup(this, drawerLayout, drawerList);

		loadForum();
	}

	public void loadForum() {
		MyDialog = ProgressDialog.show(myApp, "Loading Messages", " Loading. Please wait ... ", true);

		AsyncHttpClient client = new AsyncHttpClient();
		// The persistent cookie store holds the cookies LoginView kept, so the board is fetched
		// with the signed-in user's cookie.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
		client.setCookieStore(myCookieStore);
		client.setUserAgent("rivals-app");

		String forumURL = PreferenceManager.getDefaultSharedPreferences(myApp).getString("forum_url", "");
		client.get(forumURL, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// On failure only the dialog closes; the list is left as it was.
				MyDialog.dismiss();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				PanelBuilder.createList(myApp, responseString, 1, 0, forum_list);
				MyDialog.dismiss();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.message, menu);
		menu.add(0, 1, 0, "New Message");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets first claim on the item, so the home button opens the drawer
		// instead of reaching the switch.
		if (navDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.forum_refresh:
			loadForum();
			return true;
		case 1:
			Intent mNew = new Intent(myApp, MessageNew.class);
			mNew.putExtra("forumID", forums.getForumID(curBoard));
			mNew.putExtra("title", "");
			startActivityForResult(mNew, 1234);
			return true;
		default:
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1234) {
			loadForum();
		}
	}
}
