/*
 * Lets a logged-in user compose a new forum message, optionally with one link, and posts it as a
 * form to the board's compose page. onCreate checks the persistent cookie store for a UserID
 * cookie before it builds the form. doPost validates the fields, adds the user key taken from that
 * cookie and sends the request with the same store attached. showLinkPopup collects and validates
 * the link and keeps it in linkURL, linkName and isLink until doPost reads them. A successful post
 * ends the activity with result code 1234; otherwise the result stays 0.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

public class MessageNew extends SherlockActivity {
EditText subject;	
EditText body;
Button linkbtn;
String forumID;
ProgressDialog MyDialog;
Boolean isLink;
String linkName;
String linkURL;
/**
 * Kept so anonymous listeners can reach the activity, since inside them this refers to the
 * listener itself.
 */
SherlockActivity myApp = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitle("Reply");
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new  
				ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
		PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
		// Login is judged only by whether a cookie named UserID exists; its value is not checked
		// here.
		Boolean hasCookie=false;
		List<Cookie> cookies = myCookieStore.getCookies();
		for (int p=0;p<cookies.size();p++){
			if(cookies.get(p).getName().equals("UserID")){
				hasCookie=true;
			}
		}
		// Without that cookie the content view is never set, so the form fields stay null and the
		// only way out is the non-cancelable dialog, whose OK finishes the activity.
		if(!hasCookie){
			AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
			builder.setMessage("You need to be logged in to post")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
			
			AlertDialog alert = builder.create();
			alert.show();
		}else{		
			isLink=false;
			setContentView(R.layout.messagenew);
			linkName="";
			linkURL="";
			
			// The launching intent must carry extras; forumID feeds both the post parameters and
			// the compose URL, and title prefills the subject.
			Bundle extras = getIntent().getExtras();
			forumID = extras.getString("forumID");
			
			subject = (EditText) findViewById(R.id.subject);
			body = (EditText) findViewById(R.id.body);
			linkbtn= (Button) findViewById(R.id.linkbtn);
			
			subject.setText(extras.getString("title"));

			// Result 0 stands unless a post succeeds, so leaving by Cancel, back or a cancelled
			// progress dialog reports 0.
			setResult(0);
		}
	}
	
	/**
	 * Checks the body before the subject, so when both are empty only the body error shows and
	 * focus goes to the body; whitespace-only text counts as empty.
	 */
	public void doPost(View v){
	  //check for empty
	  if(body.getText().toString().trim().equals("")){
		  body.requestFocus();
		  showAlert("Please enter something in the body.");
	  }else if(subject.getText().toString().trim().equals("")){
		  subject.requestFocus();
		  showAlert("Please enter something in the subject.");
	  }else{
		  // Builds the compose form; line breaks in the body become <br>, so "Hi\nthere" is sent
		  // as "Hi<br>there", while the subject is sent as typed.
		  RequestParams params = new RequestParams();
		  
		  //post the data
		  params.put("Action", "1");
		  params.put("me_Key", "");
		  params.put("Team", "");

		  //replace newline's in body
		  params.put("me_Message", body.getText().toString().replace("\n", "<br>"));
		  params.put("me_Subject", subject.getText().toString());
		  params.put("me_fo_Key", forumID);
		  params.put("me_Parent", "0");
		  params.put("me_ThreadKey", "0");
		  
		  //If a link was added, add it
		  if(isLink){
			  // Link fields are sent only after showLinkPopup has accepted a link and set isLink.
			  params.put("me_LinkURL", linkURL);
			  params.put("me_LinkName", linkName);
		  }
		  PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
			// The cookie store is read again at post time, and each UserID cookie found supplies
			// me_us_Key through getUSERID.
			Boolean hasCookie=false;
			List<Cookie> cookies = myCookieStore.getCookies();
			for (int p=0;p<cookies.size();p++){
				if(cookies.get(p).getName().equals("UserID")){
					hasCookie=true;
					params.put("me_us_Key", getUSERID(cookies.get(p).getValue()));
				}
			}
		  
		  if(!hasCookie){
			  showAlert("You need to be logged in to post");
		  }else{
			  
			  AsyncHttpClient client = new AsyncHttpClient();
			  // Attaching the store sends its saved cookies, including UserID, with the post.
			  client.setCookieStore(myCookieStore);
				
		  client.setUserAgent("Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_4 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B350 Safari/8536.25");

		  // The indeterminate dialog can be cancelled, and cancelling it finishes the activity
		  // with result 0.
		  MyDialog = ProgressDialog.show(this, "Posting Message"," Loading. Please wait ... ",true,true,new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		  
		  // The target URL is built from the SID string resource and forumID, with the remaining
		  // query values left empty.
		  client.post("https://wireless.melvono.com/board_compose.asp?sid=" + getResources().getString(R.string.SID) + "&fid=" + forumID + "&Team=&TeamId=&SiteId=",params ,  new TextHttpResponseHandler() {  
				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					MyDialog.dismiss();
					showAlert("There was an error posting your message");
				    // Prefixing "" turns a null message into the text "null" before it reaches
				    // Log.e.
				    Log.e("Fail", "" + throwable.getLocalizedMessage());
				}  

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					MyDialog.dismiss();
					// Only this path sets 1234 before finishing.
					setResult(1234);
					finish();
				}
			});  

		  }
	  }
	  
	}
	
	public void doLink(View v){
		showLinkPopup();
	}
	
	public void doCancel(View v){
		finish();
	}
	
	/**
	 * Returns the cookie value up to its first %, so "42%abc" gives "42"; a value with no % makes
	 * indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
	 */
	public String getUSERID(String CookiePassed) {
		return CookiePassed.substring(0,CookiePassed.indexOf("%"));
	}
	
	public void showLinkPopup(){
		isLink=false;
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.dialog_link, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Add Link");
		alert.setView(textEntryView);
		EditText mUrlText = (EditText) textEntryView.findViewById(R.id.txt_url);
		EditText mLinkName = (EditText) textEntryView.findViewById(R.id.txt_link);
		
		if(linkURL.equals("")){
			mUrlText.setText("http://");
		}else{
			mUrlText.setText(linkURL);
		}
		
		mLinkName.setText(linkName);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText mUrlText = (EditText) textEntryView.findViewById(R.id.txt_url);
				EditText mLinkName = (EditText) textEntryView.findViewById(R.id.txt_link);
				linkURL=mUrlText.getText().toString();
				linkName=mLinkName.getText().toString();
				if(linkName.trim().equals("")){
					//link name is empty show error
					AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
					// Each error's OK reopens the link dialog, which is prefilled from the values
					// just stored in linkURL and linkName.
					builder.setMessage("You must enter a link name.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
										showLinkPopup();
								
									}
								});
					AlertDialog alert = builder.create();
					alert.show();
				}else if(linkURL.length()<11){
					//invalid url
					AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
					builder.setMessage("You must enter a valid URL.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
										showLinkPopup();
								
									}
								});
					AlertDialog alert = builder.create();
					alert.show();
				}else if(!linkURL.toLowerCase().substring(0, 7).equals("http://") && !linkURL.toLowerCase().substring(0, 8).equals("https://")){
					//invalid url
					AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
					builder.setMessage("You must enter a valid URL2.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
										showLinkPopup();
								
									}
								});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					//move on
					isLink=true;
					// Green marks the button while a link is attached; Cancel restores the fixed
					// dark color.
					linkbtn.setBackgroundColor(Color.GREEN);
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					linkbtn.setBackgroundColor(Color.parseColor("#000f54"));
					isLink=false;
				}
			});

		alert.show();
	}
	
	//General Show Alert
	public void showAlert(String message){
		showAlert(myApp, message);
	}

	/**
	 * Shows a non-cancelable message dialog whose OK listener does nothing beyond the dialog's
	 * default dismissal; the instance overload passes this activity as the context.
	 */
	static void showAlert(Context context, String message){
AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							}
						});
			
			AlertDialog alert = builder.create();
			alert.show();
	}
	
}
