/*
 * Shows reply HTML passed in the intent inside a WebView, first copying the app's saved HTTP
 * cookies into the WebView cookie manager so the page's requests carry them. setupBrowser must run
 * before the load so that the first page's start and finish show and dismiss the progress dialog.
 * Any link the page tries to follow ends the activity with result 1234 instead of loading.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class MessageReply extends SherlockActivity {
String html;
String url;
WebView webView;
ProgressDialog MyDialog;
SherlockActivity myApp = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitle("Reply");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagereply);
		
		Bundle extras = getIntent().getExtras();
		html = extras.getString("html");
		url = extras.getString("url");
		
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		List<Cookie> cookies = myCookieStore.getCookies();
		CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			
			// Each cookie is set as name=value under its domain, and the sync afterwards pushes
			// them out before the page loads.
			for(int i = 0; i < cookies.size(); i++ ){
			Cookie eachCookie = cookies.get(i);
			String cookieString = eachCookie.getName() + "=" + eachCookie.getValue();
			cookieManager.setCookie(eachCookie.getDomain(), cookieString);
			Log.e(eachCookie.getDomain(), eachCookie.getName());
			}
		CookieSyncManager.getInstance().sync();
		
		webView = (WebView) findViewById(R.id.webviewmessage);
		
		setupBrowser();
		
		// The url extra serves as both the base URL, which resolves relative links and forms in
		// the HTML, and the history URL.
		webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
		
	}
	
	public void setupBrowser(){
		webView.setWebViewClient(new WebViewClient() {
		    public void onPageFinished(WebView view, String url) {
		    	MyDialog.dismiss();
		    }
		    
		     public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    		MyDialog = ProgressDialog.show(myApp, "Loading "," Loading. Please wait ... ",true,true,new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
		      }
		    
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	
		    	// Returning true keeps the WebView from loading the URL.
		    	setResult(1234);
		    	finish();
		    	
		        return true;
		    }
		});
	}
}
