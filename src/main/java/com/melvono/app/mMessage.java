/*
 * An Android activity that shows one forum thread page in a WebView and routes taps on the links
 * inside it. On create it copies the persistent HTTP cookies into the WebView cookie manager and
 * calls loadMessage. loadMessage fetches the page with AsyncHttpClient, parses it with
 * ParseMessageData on a worker thread, and loads the rewritten HTML on the UI thread. The
 * WebViewClient from setupBrowser handles the page picker, quote replies (through downloadReply),
 * compose links, story links and external links. The fields page, page_count, messageID, pData and
 * MyDialog are shared by these calls, and a result code of 1 from any launched activity reloads
 * the thread.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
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
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.cookie.Cookie;
import org.apache.http.protocol.HttpContext;

public class mMessage extends SherlockActivity
{
    /**
     * Number of pages in the thread, read from the intent. It sizes the page picker list, and when
     * it is above 1 the "Load Another Page" link is added to the page.
     */
    int page_count = 1;
    /**
     * Page to request. loadMessage adds a "page-N" suffix only when this is above 1, so 0 or 1
     * both load the plain thread URL.
     */
    int page = 1;
    /**
     * Path segment placed after the site base URL on every thread load. It is also sent as
     * threadID to the reply screen.
     */
    String messageID;
    String forumID;
    /**
     * Parser for the most recent thread load, replaced on each load. The compose handler reads
     * subjects and posts from it, and downloadReply reuses it to parse reply pages.
     */
    ParseMessageData pData; 
    /**
     * When non-zero, onPageFinished scrolls the WebView to this offset and then resets it to 0.
     */
    int scrollY;
    
    boolean isLink;
    String linkName;
    String linkURL;
    
    boolean loadingReply;
    String curRepMessage;
    
    SherlockActivity myApp = this;
    
    Button cancelbtn;
    Button quotebtn;
    Button postbtn;
    Button linkbtn;

    WebView browsermain;
    EditText subject;
    EditText body;
    String _html;
 
    int curMessageLoc;
    ArrayList<String> messagePost;

    Handler handler;
    
    /**
     * The one progress dialog shared by loadMessage and downloadReply. Each call replaces the
     * reference, so handlers dismiss whichever dialog was shown last.
     */
    ProgressDialog MyDialog;
    ImageButton downbtn;
    ForumData forums;
   
	NavigationDrawerSetup navDrawer;
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	/**
	 * Filled lazily by getTracker, with one Tracker cached per enum key.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /* INTIAL SETUP OF THE Activity LAYOUT */
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
        forums = new ForumData(this);
        setContentView(R.layout.messagewithdownarrow);
        
        // The extras must be present, since getExtras is dereferenced directly. A missing "page"
        // or "page_count" reads as 0, and a page of 0 loads the first page.
        Bundle extras = getIntent().getExtras();
        messageID = extras.getString("message");
        page_count = extras.getInt("page_count");
        page = extras.getInt("page");

        // Defaults to board 1 when no board has been chosen. The number is turned into forumID
        // below and passed on to the reply screen.
        int curForum = PreferenceManager.getDefaultSharedPreferences(this).getInt("curBoard", 1);
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        List<Cookie> cookies = myCookieStore.getCookies();
        // Copy the stored HTTP client cookies into the WebView's cookie manager
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Each cookie is set under its own domain with only name=value. Path, expiry and other
        // attributes are not copied, so the WebView sends the same session values the HTTP client
        // holds.
        for(int i=0; i < cookies.size(); i++)
        {
            Cookie eachCookie = cookies.get(i);
            String cookieString = eachCookie.getName() + "=" + eachCookie.getValue();
            cookieManager.setCookie(eachCookie.getDomain(), cookieString);
            Log.e(eachCookie.getDomain(), eachCookie.getName());
        }
        // Pushes the cookies just set to persistent storage before the page load starts.
        CookieSyncManager.getInstance().sync();

        forumID = forums.getForumID(curForum);


        CookieSyncManager.createInstance(myApp);
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        // Keeps cookie syncing running while the activity is active.
        cookieSyncManager.startSync();


        browsermain = (WebView) findViewById(R.id.webviewmessage);
        browsermain.getSettings().setJavaScriptEnabled(true);
        browsermain.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The request is asynchronous, so the WebViewClient installed by setupBrowser on the next
        // line is already in place when the response is loaded into the WebView.
        loadMessage("http://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID); 
        setupBrowser();

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) findViewById(R.id.left_drawer);
		navDrawer = new NavigationDrawerSetup(this, drawerLayout, drawerList);
        
	    downbtn = (ImageButton) findViewById(R.id.downbtn);
        downbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // pageDown(true) jumps straight to the bottom of the page rather than scrolling
                // one screen.
                browsermain.pageDown(true);
            }
        });
        
        // Sends one "Message"/"Read" event each time the activity is created, labelled with the
        // uppercase site name.
        Tracker t = this.getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
        .setCategory("Message")
        .setAction("Read")
        .setLabel(getResources().getString(R.string.siteNameUppercase))
        .build());
        
    }
	/**
	 * Synchronized so two callers cannot both miss the cache and build two trackers for one key.
	 * Every key is built from the same global_tracker configuration.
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
			// The drawer toggle gets the item first. If it consumes the home/drawer icon tap,
			// nothing else runs.
			if (navDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
	          return true;
	        }
			switch (item.getItemId()) {
			// Refresh reloads using the current page field, so the page the user picked is kept.
			case R.id.forum_refresh:
				loadMessage("http://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID); 
				return true;
			default:
			}
	        // Returns true for every item, including ones no case handles.
	        return true;
	    }

    /*************************************************************************************
     * METHOD: loadMessage(String url)
     * DESCRIPTION: Builds the URL and then sends off a request to the server for the HTML
     *************************************************************************************
     * @param url
     *************************************************************************************/
    public void loadMessage(String url)
    {
    	// The suffix is added to the URL with no separator. For example, page 3 gives a URL ending
    	// in messageID followed by "page-3", while page 1 leaves the URL unchanged.
    	String page_string = "";
    	if(page > 1) {
    		page_string = "page-"+page;
    	}
    	url+=page_string;
        Log.e("URL", url);

        // Indeterminate and cancelable. Backing out of it finishes the whole activity, not just
        // the request.
        MyDialog = ProgressDialog.show(myApp, "Loading Message"," Loading. Please wait ... ", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        //Build HTTP Request.
        AsyncHttpClient client = new AsyncHttpClient();
        // Uses the same persistent store as onCreate, so login cookies are sent and any new ones
        // the server sets are saved.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        client.setCookieStore(myCookieStore);

        client.setUserAgent("rivals-app");
        // Redirects are not followed automatically; a 307 is handled in onFailure
        client.setRedirectHandler(new RedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context)
                    throws ProtocolException {


                // Returning null together with isRedirectRequested returning false means 3xx
                // responses are not followed. They reach onFailure with their status and headers.
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response,
                                               HttpContext context) {
                return false;
            }
        });
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // Dismissed only if still showing, since the user may have cancelled it.
                if(MyDialog.isShowing())
                    MyDialog.dismiss();

                // Null headers are treated as an empty array. Only a 307 carrying a Location
                // header triggers a new load, and that URL goes through the same page-suffix step
                // again. Any other failure, including a 307 without Location, ends in the login
                // prompt.
                for (Header header : headers == null ? new Header[0] : headers) {
                    if (statusCode == 307)
                    {
                        if (header.getName().equals("Location"))
                        {
                            //Follow the redirect
                        	loadMessage(header.getValue());
                            return;
                        }
                    }
                }
                showLoginMessage();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                final String response = responseString;
                //Check to see if the request returned a logged out screen.

                int html_start  = response.indexOf("<html");
                // Inspects only the opening html tag. It finds "<html", then the first ">" after
                // those 5 characters, and searches that tag text in lower case for "loggedout".
                // For example, a response starting with <html class="LoggedOut"> gives html_start
                // 0 and html_end 18. The tag text is substring(0, 23), which contains "loggedout"
                // in lower case, so the prompt is shown.
                if(html_start !=  -1) {
                    int html_end = response.substring(html_start+5).indexOf(">");
                    if(html_end !=  -1) {
                        if(!(response.substring(html_start, html_start+5+html_end).toLowerCase().indexOf("loggedout") == -1))
                        {
                            MyDialog.dismiss();
                            showLoginMessage();
                        }                
                    } 
                } 

                //Get the page's HTML then pass the data to function to be parsed
                Thread t=new Thread(new Runnable() 
                {
                    // Parsing runs on this worker thread so the UI thread stays responsive.
                    public void run()
                    {

                        //Store the HTML in a global variable
                        _html = response;


                        // A fresh parser per load. Its reference replaces the previous one read by
                        // the compose and reply handlers.
                        pData = new ParseMessageData();
                        String tempHTML =  pData.newHTMLParse(_html,myApp);
                        // String.replace rewrites every occurrence of this stylesheet path in the
                        // parsed page.
                        tempHTML = tempHTML.replace("default/xenforo", "rivals_base/xenforo");
                        // Adds a marker link before every closing form tag. Taps on it are caught
                        // in shouldOverrideUrlLoading, which opens the page picker.
                        if(page_count > 1) {
                            tempHTML = tempHTML.replace("</form>","<center><a href=\"loadpageforme1234\" class=\"control1\">Load Another Page</a></center></form>");
                        }
                        final String final_html = tempHTML;
                        // The title and the WebView must be changed on the UI thread, so the
                        // result is handed back here.
                        runOnUiThread(new Runnable() 
                        {
                            @Override
                            public void run() {
                                myApp.setTitle(pData.messageTitle);
                                browsermain.setScrollbarFadingEnabled(true);
                                browsermain.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                                // The base URL is empty and the site root is given as the history
                                // URL. The parsed HTML is sent as UTF-8 text/html.
                                browsermain.loadDataWithBaseURL("",final_html,"text/html", "utf-8","http://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/");
                                // onPageFinished also dismisses the dialog if it is still showing,
                                // so either path can close it.
                                MyDialog.dismiss();
                            }

                        });

                    }
                }); 
                
                //Finally start the thread
                t.start();
            }
        });
    }

    /**
     * Every choice except Login finishes the activity, and so does cancelling the dialog. Login
     * starts LoginView with request code 222, and a result code of 1 reloads the thread through
     * onActivityResult.
     */
    public void showLoginMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
        builder.setTitle("Unable to Access Content");
        builder.setMessage("You must be an Ultimate Ticket subscriber to view this message.");

        builder.setPositiveButton("Free Trial", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The subscription URL carries the SID string resource. The browser is opened and
                // this activity then closes.
                Uri uriUrl = Uri.parse("https://secure.melvono.com/nssubscribe.asp?sid=" + getResources().getString(R.string.SID) + "&strk=lmastnew&plan=4&term=12&up=4:1");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
                finish();
            }
        });
        builder.setNeutralButton("Login" ,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent mLogin = new Intent(myApp, LoginView.class);
                // Uses the same request code as the reply screens, because onActivityResult looks
                // only at the result code.
                startActivityForResult(mLogin, 222);
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        // Backing out of the prompt also closes the activity, so a blocked page is never left on
        // screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.show();
    }
/****************************************************************************
* This setupBrowser method sets where links sent in messages will be routed
****************************************************************************/
    public void setupBrowser()
    {
        browsermain.getSettings().setJavaScriptEnabled(true);
        browsermain.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Restoring a scroll offset waits 200 ms after the page reports it has finished.
                // Resetting scrollY afterwards makes later loads start at the top.
                if(scrollY != 0) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            browsermain.scrollTo(0, scrollY);
                            scrollY = 0;
                            MyDialog.dismiss();
                        }
                    }, 200);
                } else {
                    if(MyDialog.isShowing())
                        MyDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("URL", url);
                // Only "/like" links load inside the WebView, by returning false. Every other
                // branch handles the URL itself and returns true.
                if(url.indexOf("/like") != -1) {
                    return false;
                } else if(url.indexOf("loadpageforme1234") != -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(myApp);

                    builder.setTitle("Select a Page:");
                    String[] page_choches = new String[page_count];
                    for(int i=1;i<=page_count;i++) {
                        page_choches[i-1] = (""+i);
                    }
                    builder.setCancelable(true);
                    builder.setItems(page_choches, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(page != (which+1)) {
                                page = (which+1);
                                loadMessage("http://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID);

                            }


                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                } else {
                    // Both answers go through downloadReply. YES requests the link unchanged, and
                    // NO requests it with "?quote" replaced by "?quote123".
                    if(url.indexOf("reply?quote=") != -1) {
                        final String reply_url = url;

                        AlertDialog.Builder builder = new AlertDialog.Builder(myApp);

                        builder.setTitle("Quote Message?");
                        builder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadReply(reply_url);
                            }
                        });

                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadReply(reply_url.replace("?quote","?quote123"));
                            }
                        });
                        builder.show();

                    }else if (url.indexOf("rivals_board_compose") != -1) {

                        // The message ID is the text between the first '?' and the next '&'. The
                        // post index is the integer that follows the first "loc" and runs to the
                        // end of the URL. For a URL ending in ?555&loc7 this gives ID "555" and
                        // index 7, and pData supplies subject and post 7.
                        int start = url.indexOf("?");
                        int end = url.indexOf("&",start+1);
                        String replyMessage = url.substring(start+1, end);
                        start = url.indexOf("loc") + 3;
                        Intent replyMessages = new Intent(myApp, MessageReply.class);
                        int loc = Integer.parseInt(url.substring(start));
                        replyMessages.putExtra("messageID", replyMessage);
                        replyMessages.putExtra("threadID", messageID);
                        replyMessages.putExtra("title", pData.returnSubject(loc));
                        replyMessages.putExtra("quote", pData.returnPost(loc));
                        replyMessages.putExtra("forumID", forumID);
                        startActivityForResult(replyMessages, 222);
                    } else if(url.indexOf("content.asp?CID") != -1) {

                        Intent mStory = new Intent(myApp, StoryView.class);

                        // 16 is the length of "content.asp?CID=", so the story ID starts right
                        // after '='. It runs to the next '&', or to the end of the URL if there is
                        // none. For example, content.asp?CID=42&x=1 gives "42".
                        int loc = url.indexOf("content.asp?CID=")+16;
                        int loc2 = url.indexOf("&", loc);
                        if(loc2== -1) {
                            mStory.putExtra("storyID", url.substring(loc));
                        } else {
                            mStory.putExtra("storyID", url.substring(loc, loc2));
                        }
                        startActivity(mStory);
                    } else {
                        // Any other link is opened in the external browser
                        Uri uriUrl = Uri.parse(url);
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(launchBrowser);
                    }
                }

                // Reached after every branch except "/like", so the WebView itself never navigates
                // to these URLs.
                return true;
            }
        });
    }
    /************************************************************************
     * METHOD: downloadReply(String url)
     * DESCRIPTION: Requests the reply page HTML from the server and opens
     * 				the reply screen with it
     ************************************************************************
     * @param url
     ************************************************************************/
    public void downloadReply(String url)
    {

        // Same cancel behaviour as loadMessage. Cancelling finishes the activity and replaces the
        // shared MyDialog reference.
        MyDialog = ProgressDialog.show(myApp, "Loading Reply"," Loading. Please wait ... ", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        //Build HTTP Request.
        AsyncHttpClient client = new AsyncHttpClient();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
        client.setCookieStore(myCookieStore);

        client.setUserAgent("rivals-app");
        // Redirects are not followed here either. Any non-2xx response, a 3xx included, ends in
        // the error alert rather than a retry.
        client.setRedirectHandler(new RedirectHandler() {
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
        client.get(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                if(MyDialog.isShowing())
                    MyDialog.dismiss();
                MessageNew.showAlert(myApp, "There was an error loading the reply");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String html)
            {
                //Get the page's HTML then pass the data to function to be parsed
                String tempHTML =  pData.newHTMLParse(html,myApp);
               
                   // Writes the whole parsed reply page to standard output before it is handed on.
                   System.out.println(tempHTML);
                // The reply screen receives the parsed page as "html" and the requested URL as
                // "url", under the same request code 222.
                Intent replyMessages = new Intent(myApp, MessageReply.class);
                replyMessages.putExtra("html", tempHTML);
                replyMessages.putExtra("url", url);
                startActivityForResult(replyMessages, 222);
                MyDialog.dismiss();
            }
        });
    }
    public String getUSERID(String CookiePassed)
    {
        /***********************************************************
         * Retrieves the user's ID from the start of a cookie value,
         * up to the first '%'
         */
        int loc = CookiePassed.indexOf("%");
        // Returns everything before the first '%'; for example, "1234%ab" gives "1234".
        return CookiePassed.substring(0, loc);

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any launched activity returning 1 reloads the
		// current page.
		if(resultCode == 1) {
			loadMessage("http://" + getResources().getString(R.string.siteName) + ".forums.melvono.com/" + messageID);
		}
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The inflated menu supplies the forum_refresh item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.message, menu);
        return super.onCreateOptionsMenu(menu);

    }

 
}
