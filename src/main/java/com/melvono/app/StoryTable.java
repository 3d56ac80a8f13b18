/*
 * Shows a list of stories for one sport. onCreate reads the integer "type" extra, titles the
 * screen, shows a cancellable progress dialog and requests the site's story index page
 * asynchronously. The response text goes to PanelBuilder.createList together with type and the
 * list view. A failure logs the error and shows an alert instead, and the dialog is dismissed in
 * both cases. The navigation drawer is set up after the request is started, and menu selections go
 * to its toggle.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class StoryTable extends SherlockActivity{
	
	final SherlockActivity myApp = this;
	ProgressDialog MyDialog;
	Handler handler;
	String _html;
	NavigationDrawerSetup navDrawer;
	ListView story_list;
	int type;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getResources().getString(R.string.primaryColor))));
        setContentView(R.layout.forummain);
        Bundle extras = getIntent().getExtras();
        
        // An intent started without extras makes getExtras() return null, and this line then
        // throws.
        type = extras.getInt("type");
        story_list = (ListView) findViewById(R.id.forum_list);
        
        // The label keeps a trailing space so it joins the fixed words: type 1 gives the title
        // "Football Stories", while type 3 leaves the label empty and gives just "Stories".
        String storytype = "";
        if(type == 1){
        	storytype = "Football ";
        }else if(type == 2){
        	storytype = "Basketball ";
        }
        
        setTitle(storytype+"Stories");
        MyDialog = ProgressDialog.show(myApp, "Loading "+storytype+"Stories", " Loading. Please wait ... ", true, true, 
        		new DialogInterface.OnCancelListener() {
        	        @Override
        	        public void onCancel(DialogInterface dialog)
        	        {
        	        	// Cancelling the dialog, for example with the back key, closes the whole
        	        	// screen.
        	        	finish();
        	        }
        	    });
        
              
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://"+getResources().getString(R.string.siteName)+".sportsnet.example/storyindex.asp?show=75&Month=90", new TextHttpResponseHandler(){
	        @Override
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable){
	        	Log.e("STRING", "" + responseString);
				Log.e("Fail", "" + throwable.getLocalizedMessage());
	        	MyDialog.dismiss();
	        	MessageNew.showAlert(myApp, "There was an error loading the stories");
	        }   
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, String responseString) {
	        				        	
	        	// The raw page text is handed over unparsed; the 0 and type are passed to
	        	// PanelBuilder unchanged.
	        	PanelBuilder.createList(myApp, responseString, 0, type, story_list); 
	        	
	        	MyDialog.dismiss();
	        }
	    });
        
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        navDrawer = new NavigationDrawerSetup(this, drawerLayout, drawerList);
    }
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		// The method returns true whether or not the drawer toggle consumed the item.
		if (navDrawer.mDrawerToggle.onOptionsItemSelected(item)) {
			
		}
		
		return true;	
		
	}
}
