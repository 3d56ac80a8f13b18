/*
 * Displays one story in a WebView and routes the links inside it. onCreate reads the "storyID"
 * extra, resets the "goHome" preference, configures the WebView and calls loadStory. loadStory
 * fetches the story from the mobile content page with persisted cookies and redirects disabled. A
 * login-wall page opens showLoginMessage. The sentinel "ISAMESSAGE" from ParseStory switches to
 * loadFullStory, which reads the redirect's Location header to open the matching forum message.
 * Any other result is rendered in the WebView. onActivityResult links these: a return from login
 * (request 222) reloads the story, and any other result closes the screen.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.URI;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

public class StoryView extends SherlockActivity {
	final SherlockActivity myApp = this;
	ProgressDialog MyDialog;
	Handler handler;
	String _html;
	String storyID;
	boolean loadingReply;
	/**
	 * Set when a link opens another story; while it is true, StoryInterface.showHTML ignores the
	 * HTML it is given. It is reset after a return from login.
	 */
	boolean externalLoad;
	WebView browsermain;
	NavigationDrawerSetup navDrawer;
	
	/**
	 * mCustomView is the full-screen view the page asked to show and is null when none is shown.
	 * mStoryView keeps the normal layout so it can be put back.
	 */
	View mCustomView;
	View mStoryView;
    WebChromeClient.CustomViewCallback mCustomViewCallback;
	
	/**
	 * Holds one Tracker per TrackerName, each created on first use by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public enum TrackerName {
	    APP_TRACKER,
	    GLOBAL_TRACKER,
	    ECOMMERCE_TRACKER,
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        externalLoad = false;
		super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
        loadingReply = false;
        Bundle extras = getIntent().getExtras();
        storyID = extras.getString("storyID");
        setContentView(R.layout.message);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
	    SharedPreferences.Editor editor = prefs.edit();
	    // "goHome" is reset to 0 each time a story opens; commit() writes it synchronously.
	    editor.putInt("goHome", 0);
	    editor.commit();
        
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        
		
		browsermain = (WebView) findViewById(R.id.webviewmessage);
		WebSettings settings = browsermain.getSettings();
		settings.setJavaScriptEnabled(true);
		browsermain.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		        if (mCustomView != null) {
		            // A second request while a custom view is already shown is declined at once by
		            // reporting it hidden.
		            callback.onCustomViewHidden();
		        }else{
			        view.setLayoutParams(new ViewGroup.LayoutParams(
					        ViewGroup.LayoutParams.MATCH_PARENT,
					        ViewGroup.LayoutParams.MATCH_PARENT));
		        
		        
			        // The drawer layout is saved before setContentView replaces it, because
			        // onHideCustomView restores it from mStoryView.
			        mStoryView = findViewById(R.id.drawer_layout);
			        setContentView(view);
			        mCustomView = view;
			        mCustomViewCallback = callback;
		        }
		    }
		 
		    @Override
		    public void onHideCustomView() {
		        if (mCustomView == null) return;
		        mCustomView.setVisibility(View.GONE);
		        mCustomView = null;
		        // The callback is told the view is gone before the normal layout is swapped back
		        // in.
		        mCustomViewCallback.onCustomViewHidden();
		        setContentView(mStoryView);
		    }
		});
		browsermain.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	// Relative links are prefixed with the site's base address before any test, so the
            	// later branches and the browser fallback see a full address.
            	if(url.indexOf("http:") == -1 && url.indexOf("https:") == -1){
                	url = "http://"+getResources().getString(R.string.siteName)+".sportsnet.example/"+url;
                }
            	// The checks run in this order and the first match wins. Every branch except
            	// showmsg.asp without tid= returns true, so the WebView does not load the link
            	// itself.
            	if(url.indexOf("forum.asp?") != -1){
            		Intent mForum = new Intent(myApp,Forum.class);
					startActivity(mForum);
            	}
            	else if(url.indexOf("content.asp?") != -1){
            		externalLoad = true;
            		// Takes the value after CID= up to the next & or the end of the URL:
            		// "content.asp?CID=55&p=2" gives "55". A new StoryView is opened instead of
            		// navigating in place.
            		int start = url.indexOf("CID=");
            		int end;
            		start = start + 4;
            		end = url.indexOf("&", start);
            		if(end == -1){
            			end = url.length();
            		}
					String storyID = url.substring(start,end);
					Log.e("Story id", storyID);
					Intent mStory = new Intent(myApp,StoryView.class);
	                mStory.putExtra("storyID",storyID);
	                myApp.startActivity(mStory);
					return true;
            	}
            	else if(url.indexOf("showmsg.asp") != -1){
            		if(url.indexOf("tid=") != -1){
            			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
        	    		SharedPreferences.Editor editor = prefs.edit();
        	    		// Stores board index 0 under "curBoard" before the message screen starts.
        	    		// The tid value below runs to the next & or the end of the URL.
        	    		editor.putInt("curBoard", 0);
        	    		editor.commit();
            			int end = url.indexOf("&", url.indexOf("tid="));
            			if(end == -1){
            				end = url.length();
            			}
	            		Intent mMessage1 = new Intent(myApp,mMessage.class);
	                    mMessage1.putExtra("message",url.substring(url.indexOf("tid=")+4, end));
	                    myApp.startActivity(mMessage1);
            		}else{
            			// A showmsg.asp link with no tid= is left for the WebView to load.
            			return false;
            		}
				}else{
	            	// Any other link opens in an external app through ACTION_VIEW.
	            	Uri uriUrl = Uri.parse(url);
	            	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	            	startActivity(launchBrowser);
				}
				
                return true;
            }
		});
		loadStory();
		
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        navDrawer = new NavigationDrawerSetup(this, drawerLayout, drawerList);
        
        // This event is sent each time the screen is created, labelled with the site's uppercase
        // name.
        Tracker t = getTracker(StoryView.TrackerName.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
            .setCategory("Story")
            .setAction("Read")
            .setLabel(getResources().getString(R.string.siteNameUppercase))
            .build());
    }
	
	/**
	 * Lazily creates and caches one Tracker per key. Every key is built from the same
	 * R.xml.global_tracker configuration. The method is synchronized so two callers cannot create
	 * two trackers for one key.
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
    public boolean onOptionsItemSelected(MenuItem item){
		// The item ids come from onCreateOptionsMenu: 1 is Larger Font and 2 is Smaller Font. Each
		// press moves the text zoom by 10 points, for example from 100 to 110.
		switch (item.getItemId()) {
		case 1:
			browsermain.getSettings().setTextZoom(browsermain.getSettings().getTextZoom() + 10);
			return true;
		case 2:
			browsermain.getSettings().setTextZoom(browsermain.getSettings().getTextZoom() - 10);
			return true;
		default:
		}

		// Every other item goes to the drawer toggle, whose result decides whether the item counts
		// as handled.
		return navDrawer.mDrawerToggle.onOptionsItemSelected(item);
	}
	
	public void loadStory(){
		MyDialog = ProgressDialog.show(myApp, "Loading Story", " Loading. Please wait ... ", true, true, 
        		new DialogInterface.OnCancelListener() {
        	        @Override
        	        public void onCancel(DialogInterface dialog)
        	        {
        	        	finish();
        	        }
        	    });
        
              
        AsyncHttpClient client = new AsyncHttpClient();
        // A persistent cookie store sends cookies saved by earlier clients, so a login session
        // carries over to this request.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        
        client.setCookieStore(myCookieStore);
        client.setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25");
        // redirects are not followed
        client.setRedirectHandler(new RedirectHandler(){

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context)
                    throws ProtocolException {
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response,
                    HttpContext context) {
                return false;
            }
            
        });
        // The mobile content page is requested with an empty TeamCode and the story's CID.
        client.get("http://wireless.sportsnet.example/content.asp?SID="+getResources().getString(R.string.SID)+"&TeamCode=&CID="+storyID, new TextHttpResponseHandler(){
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                
                MyDialog.dismiss();
                Log.e("Fail", "" + throwable.getLocalizedMessage());
                // Any failed request, whatever its status, is treated as a lack of access.
                showLoginMessage();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            	// Either of the two access-denied texts means the page is a login wall rather than
            	// a story. The dialog is dismissed before the alert opens.
            	if(responseString.indexOf("if you already have a username and password to any service on the Sportsnet.example") != -1){
            		MyDialog.dismiss();
            		showLoginMessage();
            		return;
            	}else if(responseString.indexOf("You do not have access to view this message.") != -1){
            		MyDialog.dismiss();
            		showLoginMessage();
            		return;
            	}
            	_html = responseString;
            	ParseStory sData = new ParseStory();
        		// &amp; is unescaped before parsing so ParseStory sees a plain &. ParseStory
        		// returns either finished HTML or the sentinel "ISAMESSAGE".
        		String returned = sData.returnHTML(_html.replace("&amp;", "&"), storyID);
        		
        		if(returned.equals("ISAMESSAGE")){
        			MyDialog.dismiss();
        			
        			// This dialog is dismissed first because loadFullStory shows its own and
        			// reassigns MyDialog.
        			loadFullStory();
        		}else{
        		
        		// The base URL fills TeamCode with the uppercase site name, unlike the request.
        		// Relative links in the returned HTML resolve against this address.
        		String storyURL = "http://wireless.sportsnet.example/content.asp?SID="+getResources().getString(R.string.SID)+"&TeamCode="+getResources().getString(R.string.siteNameUppercase)+"&CID="+storyID;
        		browsermain.loadDataWithBaseURL(storyURL, returned, "text/html", "utf-8", storyURL);
	            MyDialog.dismiss();
        		}
            }
        });
        
        
	}
	
	public void loadFullStory(){
		// Called only when ParseStory marks the story as a forum message.
		MyDialog = ProgressDialog.show(myApp, "Loading Story", " Loading. Please wait ... ", true, true, 
        		new DialogInterface.OnCancelListener() {
        	        @Override
        	        public void onCancel(DialogInterface dialog)
        	        {
        	        	finish();
        	        }
        	    });
        
              
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        
        client.setCookieStore(myCookieStore);
        client.setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25");
        // redirects are not followed, so the Location header arrives in onFailure
        client.setRedirectHandler(new RedirectHandler(){

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context)
                    throws ProtocolException {
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response,
                    HttpContext context) {
                return false;
            }
            
        });
        Log.e("","https://"+getResources().getString(R.string.siteName)+".sportsnet.example/content.asp?CID="+storyID);
        client.get("https://"+getResources().getString(R.string.siteName)+".sportsnet.example/content.asp?CID="+storyID, new TextHttpResponseHandler(){
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
                
            	// The redirect is reported as a failure, and its Location header is searched for a
            	// showmsg.asp target. headers may be null, which the loop condition checks.
            	for(int i = 0; headers != null && i < headers.length; i++){
    				
    				if(headers[i].getName().equals("Location")){
    					String url = headers[i].getValue();
    					
    					if(url.indexOf("showmsg.asp") != -1){
    						int start, end;
    						
    						// The tid= and fid= values each run to the next & or the end of the
    						// URL: a Location of showmsg.asp?fid=7&tid=900 gives messageID "900"
    						// and forumID "7".
    						start = url.indexOf("tid=");
    						start = start + 4;
    						end = url.indexOf("&", start);
    						String messageID = "";
    						if(end == -1){
    							messageID = url.substring(start);
    						}else{
    							messageID = url.substring(start,end);
    						}
    						
    						start = url.indexOf("fid=") + 4;
    						end = url.indexOf("&", start);
    						String forumID = "";
    						if(end == -1){
    							forumID = url.substring(start);
    						}else{
    							forumID = url.substring(start,end);
    						}
    						
    						ForumData forums = new ForumData(myApp);
    						
    						int curBoard = 0;
    						
    						// curBoard becomes the last index whose forum ID equals forumID, or
    						// stays 0 when none matches.
    						for(int j = 0; j < forums.forumIDS.size(); j++){
    							if(forumID.equals(forums.forumIDS.get(j))){
    								curBoard = j;
    							}
    						}
    						
    						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
    			    		SharedPreferences.Editor editor = prefs.edit();
    			    		editor.putInt("curBoard", curBoard);
    			    		editor.commit();
    			    		
    						Intent mMessage1 = new Intent(myApp,mMessage.class);
    	                    mMessage1.putExtra("message",messageID);
    	                    // Request code 23 makes onActivityResult finish this screen when the
    	                    // message screen returns.
    	                    myApp.startActivityForResult(mMessage1,23);
    					}
    				}
            	}
                
                // The dialog is dismissed whether or not a Location header was found.
                MyDialog.dismiss();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }
        });
	}
	
	/**
	 * Offers three ways out of a blocked story. Free Trial opens the subscription page in a
	 * browser. Login starts LoginView for result 222, so onActivityResult reloads the story. No
	 * Thanks, or cancelling the dialog, finishes the activity.
	 */
	public void showLoginMessage(){
		AlertDialog.Builder builder = new AlertDialog.Builder(myApp);

		builder.setTitle("Unable to Access Content");
	    builder.setMessage("You must be an Ultimate Ticket subscriber to view this message.");
	    
	    builder.setPositiveButton("Free Trial", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Uri uriUrl = Uri.parse("https://secure.sportsnet.example/nssubscribe.asp?sid="+getResources().getString(R.string.SID)+"&strk=lmastnew&plan=4&term=12&up=4:1");
            	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            	startActivity(launchBrowser);
	        }
	    });
	    
	    builder.setNeutralButton("Login", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Intent mLogin = new Intent(myApp,LoginView.class);
            	startActivityForResult(mLogin,222);
	        }
	    });
		
		builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	finish();
	        }
	    });
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		});
		builder.show();
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, and the custom-view references are
		// dropped so they are not held past the activity.
		browsermain.destroy();
		mCustomView = null;
        mCustomViewCallback = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 222 is the login screen's request code: the story is fetched again and both flags are
		// reset. Any other code, such as 23 from the message screen, closes this story.
		if (requestCode == 222) {
			loadStory();
			externalLoad = false;
			loadingReply = false;
		}else{
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// These item ids are the ones onOptionsItemSelected switches on.
		menu.add(1, 2, 0, "Smaller Font").setIcon(android.R.drawable.btn_minus);
		menu.add(1, 1, 0, "Larger Font").setIcon(android.R.drawable.btn_plus);
		return true;
	}
	
	 /**
	  * showHTML stores the page HTML and signals handler with message 0, but does nothing once
	  * externalLoad is set.
	  */
	 class StoryInterface {
		    public void showHTML(String html) {
		    	if(externalLoad != true){
		    		_html = html;
		            handler.sendEmptyMessage(0);
		    	}
		    }
	}
}
