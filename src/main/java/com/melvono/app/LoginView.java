/*
 * doLogin refuses empty fields with an alert before any request is made, and otherwise posts the
 * trimmed username and the password with the site id from resources. The outcome is judged by the
 * contents of the cookie store after the answer, not by the status code. A transport failure shows
 * a general error alert and leaves the screen open.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

/**
 * Signs in to the site. The site answers a right username and password with the UserID cookie,
 * which the cookie store keeps for every later request; the screen then ends with result 1.
 */
public class LoginView extends SherlockActivity {
EditText username;
EditText password;
ProgressDialog MyDialog;
SherlockActivity myApp = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTitle("Login");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
	}

	public void doLogin(View v) {
		// Only the username is trimmed, so a password made of spaces passes this check and is sent
		// as typed.
		if (username.getText().toString().trim().equals("") || password.getText().toString().equals("")) {
			MessageNew.showAlert(myApp, "Please enter your username and password.");
			return;
		}
		RequestParams params = new RequestParams();
		params.put("username", username.getText().toString().trim());
		params.put("password", password.getText().toString());

		final PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
		// Clearing first drops any UserID from an earlier session, so an old cookie cannot make a
		// refused attempt look successful.
		myCookieStore.clear();
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(myCookieStore);

		MyDialog = ProgressDialog.show(this, "Logging In", " Loading. Please wait ... ", true);

		client.post("http://wireless.melvono.com/login.asp?sid=" + getResources().getString(R.string.SID), params, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				MyDialog.dismiss();
				MessageNew.showAlert(myApp, "There was an error logging in");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				MyDialog.dismiss();
				List<Cookie> cookies = myCookieStore.getCookies();
				// A wrong password still arrives as a successful HTTP answer, so scanning the
				// stored cookies is what tells the two cases apart.
				for (int p = 0; p < cookies.size(); p++) {
					if (cookies.get(p).getName().equals("UserID")) {
						setResult(1);
						finish();
						return;
					}
				}
				MessageNew.showAlert(myApp, "Invalid username or password.");
			}
		});
	}
}
