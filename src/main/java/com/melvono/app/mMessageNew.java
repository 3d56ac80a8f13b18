/*
 * Shows one forum message inside a WebView. The message ID comes from the launching intent.
 * loadMessage fetches the page with saved cookies and without following redirects, then checks the
 * body for two access-denied markers. Pages that pass are parsed by ParseMessageData on a worker
 * thread and loaded into the WebView on the UI thread. The progress dialog opened by loadMessage
 * is closed by the failure and denial branches or by onPageFinished. Link taps are routed by
 * setupBrowser, which reads the parsed pData, so reply links work only after a parse has finished.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class mMessageNew extends SherlockActivity {
	/**
	 * Replaced by each loadMessage call, so it always refers to the dialog for the latest request.
	 */
	ProgressDialog MyDialog;
	Handler handler;
	WebView browsermain;
	String linkName, linkURL, _html;
	boolean isLink, loadingReply;
	String messageID;
	ForumData forums;
	EditText body, subject;
	/**
	 * Pixel offset to restore after a page load; zero means no restore, and it is reset to zero
	 * once used.
	 */
	int scrollY;
	ArrayList<String> messagePost;
	Button linkbtn, cancelbtn, postbtn,quotebtn;
	ImageButton downbtn;
	int curMessageLoc;
	/**
	 * Holds the last parsed message; reply links look up subject and post text in it by their loc
	 * index.
	 */
	ParseMessageData pData;
	String forumID;
	public enum TrackerName {APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }
	/**
	 * Cache of one Tracker per name, filled lazily by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	String curRepMessage;
	SherlockActivity myApp = this;
	NavigationDrawerSetup navDrawer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
		forums = new ForumData(this);
		setContentView(R.layout.messagewithdownarrow);
		Bundle extra = getIntent().getExtras();
		// Used as the path appended to the board URL and passed as threadID to replies.
		messageID = extra.getString("message");

		SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// The board index defaults to 1 when no board has been stored; the resulting forumID goes
		// to the reply screen.
		int curForum = defaultSettings.getInt("curBoard", 1);
		forumID = forums.getForumID(curForum);

		CookieSyncManager.createInstance(myApp);
		CookieSyncManager.getInstance().startSync();
		browsermain = (WebView) findViewById(R.id.webviewmessage);
		// The request is asynchronous, so the WebViewClient installed by setupBrowser is in place
		// before any page finishes loading.
		loadMessage();
		setupBrowser();
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		navDrawer = new NavigationDrawerSetup(this,drawerLayout,drawerList);
		downbtn = (ImageButton) findViewById(R.id.downbtn);
		downbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing true jumps straight to the bottom of the page instead of scrolling one
				// page.
				browsermain.pageDown(true);
			}
		});
				// Sends one Read event each time the activity is created.
				Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("Message").setAction("Read").setLabel(getResources().getString(R.string.siteNameUppercase)).build());	
	
	}
	 /**
	  * Every name is built from the same global_tracker configuration, but each name gets its own
	  * Tracker instance, created once and then reused.
	  */
	 synchronized Tracker getTracker(TrackerName trackerId) {
	        if (!mTrackers.containsKey(trackerId)) {

	            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	            Tracker t = analytics.newTracker(R.xml.global_tracker);
	            mTrackers.put(trackerId, t);

	        }
	        return mTrackers.get(trackerId);
	    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// The drawer toggle handles the item first; if it consumes it, the menu switch is skipped.
    	if (navDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
             return true;
         }

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.forum_refresh: {
        	// Refresh repeats the full fetch and shows a new progress dialog.
        	loadMessage();
        	return true;
        }
        // Any other item is also reported as handled, without doing anything.
        default:
           return true;
        }
    }

	
	public void loadMessage() {
		AsyncHttpClient client;
		// The dialog is cancelable, and cancelling it closes the activity.
		MyDialog = ProgressDialog.show(myApp, "Loading Message", " Loading. Please wait ... ", true, true,
				new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}

				});
		client = new AsyncHttpClient();
		// Cookies from earlier logins are kept in preferences and sent with this request.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
		client.setCookieStore(myCookieStore);
		client.setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25");
		// Redirects are never followed
		client.setRedirectHandler(new RedirectHandler() {
			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context)
					throws ProtocolException {

				return null;
			}

			@Override
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context) {

				// Returning false hands a 3xx response to the handler as it is, instead of
				// fetching its target.
				return false;
			}

		});
		Log.e("URL","http://forums.sportsboard.example/" + messageID);
		client.get("http://forums.sportsboard.example/" + messageID,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Guards against dismissing a dialog the user already closed.
						if (MyDialog.isShowing())
							MyDialog.dismiss();
						Log.e("Fail", "" + throwable.getLocalizedMessage());
						// Every failure, including plain network errors, is shown as the access
						// prompt.
						showLoginMessage();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							final String response) {
						// Either marker text in the page counts as no access, and both lead to the
						// same prompt.
						if (response.indexOf("if you already have a username and password to any service on the Rivals.com") != -1) {
							MyDialog.dismiss();
							showLoginMessage();
						} else if (response.indexOf("You do not have access to view this message.") != -1) {
							MyDialog.dismiss();
							showLoginMessage();
						}
						else {
							// The body is parsed on a worker thread and loaded into the WebView on
							// the UI thread; onPageFinished dismisses the dialog.
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									// The raw page is kept in _html, and parsing runs off the UI
									// thread.
									_html = response;
									pData = new ParseMessageData();
									final String html = pData.returnHTML(_html, myApp);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Loads the HTML with an empty base URL and the board
											// address as the history URL.
											browsermain.loadDataWithBaseURL("", html, "text/html", "utf-8", "http://forums.sportsboard.example/");
										}
									});
								}

							});
							t.start();
						}
					}
				});

	}
	
	/**
	 * Every button except Login, and cancelling, closes the activity; Login opens LoginView under
	 * request 222, and onActivityResult handles the outcome.
	 */
	public void showLoginMessage() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				myApp);
		builder.setTitle("Unable to Access Content");
		builder.setMessage("You must be an Ultimate Ticket subscriber to view this message.");
		builder.setPositiveButton("Free Trial",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// The subscription URL carries the SID string resource as a query value.
						Uri uriUrl = Uri
								.parse("https://secure.sportsboard.example/nssubscribe.asp?sid="+ 
										getResources().getString(R.string.SID)+
										"&strk=lmastnew&plan=4&term=12&up=4:1");
						Intent launchBrowser = new Intent(
								Intent.ACTION_VIEW,
								uriUrl);
						startActivity(launchBrowser);
						finish();
					}
				});

		builder.setNeutralButton("Login",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Intent mLogin = new Intent(myApp,
								LoginView.class);
						startActivityForResult(mLogin, 222);
					}

				});
		builder.setNegativeButton("No Thanks",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finish();
					}
				});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}

		});
		builder.show();
	}
	
	public void setupBrowser() {
		browsermain.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				
				// When an offset is pending, waits 200 ms before scrolling and dismissing the
				// dialog; otherwise it dismisses at once.
				if (scrollY != 0) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							browsermain.scrollTo(0, scrollY);
							scrollY = 0;
							MyDialog.dismiss();
						}
					}, 200);
					
				} else {
					if (MyDialog.isShowing()) {
						MyDialog.dismiss();
					}
				
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Reply URLs take the ID between '?' and the next '&', and the loc number after
				// "loc" up to the end; for example, "...rivals_board_compose?4711&loc2" gives ID
				// "4711" and loc 2. This requires an '&' after '?' and only digits after "loc".
				if (url.indexOf("rivals_board_compose") != -1) {
					int start = url.indexOf("?");
					start = start + 1;
					int end = url.indexOf("&", start);
					String replyMessage = url.substring(start, end);
					start = url.indexOf("loc") + 3;
					Intent replyMessages = new Intent(myApp,
							MessageReply.class);
					int loc = Integer.parseInt(url.substring(start));
					replyMessages.putExtra("messageID", replyMessage);
					replyMessages.putExtra("threadID", messageID);
					replyMessages.putExtra("title",
							pData.returnSubject(loc));
					replyMessages.putExtra("quote",
							pData.returnPost(loc));
					replyMessages.putExtra("forumID", forumID);
					startActivityForResult(replyMessages, 222);
 
				} else if (url.indexOf("content.asp?CID") != -1) {
					Intent mStory = new Intent(myApp, StoryView.class);
					// 16 is the length of "content.asp?CID=", so the story ID runs from there to
					// the next '&' or to the end; for example, "content.asp?CID=88&p=1" gives
					// "88".
					int start = url.indexOf("content.asp?CID=");
					start = start + 16;
					int end = url.indexOf("&", start);
					if (end == -1) {
						mStory.putExtra("storyID", url.substring(start));
					} else {
						mStory.putExtra("storyID", url.substring(start, end));
					}
					startActivity(mStory);
				} else {
					// Any other link opens in the external browser.
					Uri uriUrl = Uri.parse(url);
					Intent launchBrowser = new Intent(
							Intent.ACTION_VIEW, uriUrl);
					startActivity(launchBrowser);
				}

				// Returning true for every URL keeps the WebView from navigating on its own.
				return true;
			}
		});
	}

	
	public String getUSERID(String CookiePassed) {
		// Returns the text before the first '%', so "123%abc" gives "123"; a value with no '%'
		// throws.
		return CookiePassed.substring(0, CookiePassed.indexOf("%"));
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login and reply both use request 222, so only the result code matters: 1 reloads, 2
		// keeps the page as it is, and any other code closes the activity.
		if (resultCode == 1) {
			loadMessage();
		} else if (resultCode != 2) {
			finish();
		}
	}



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The message menu supplies the forum_refresh item handled above.
        inflater.inflate(R.menu.message, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

}
