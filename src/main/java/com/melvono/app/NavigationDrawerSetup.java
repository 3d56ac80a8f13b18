/*
 * Builds a navigation drawer for a host activity and turns item taps into navigation. The
 * constructor fills the list with one entry per forum name from ForumData, followed by fixed
 * sport, link and login entries, binds them through CustomDrawerAdapter and wires the action bar
 * toggle. SelectItem dispatches on each entry's className: sport entries open a menu dialog,
 * openurl entries hand a URL to an external app, Logout clears the cookie store, and anything else
 * is resolved as an activity class in this package. The host must supply the drawer layout and the
 * list it contains.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.PersistentCookieStore;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerSetup {
private DrawerLayout mDrawerLayout;
private ListView mDrawerList;
SherlockActionBarDrawerToggle mDrawerToggle;
List<DrawerItem> dataList;
CustomDrawerAdapter adapter;
/**
 * Host activity, used as the context, for resources and to start other activities.
 */
SherlockActivity myApp;

	public NavigationDrawerSetup(final SherlockActivity activity, DrawerLayout drawerlayout, ListView drawerlist){
		myApp=activity;
		dataList = new ArrayList<DrawerItem>();
		
		mDrawerLayout=drawerlayout;
		mDrawerList=drawerlist;
		
		// The drawer background comes from the primaryColor string resource, which must be a color
		// Color.parseColor accepts, such as #RRGGBB.
		mDrawerList.setBackgroundColor(Color.parseColor(activity.getResources().getString(R.string.primaryColor)));
		
		//drawer shadow
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		//add forums to list
		ForumData forums = new ForumData(myApp);
		// Forum entries come first, so list position i matches forum index i, which is passed as
		// the curBoard value in string form and parsed back to an int when tapped.
		for(int i=0;i<forums.forumNAMES.size();i++){
			dataList.add(new DrawerItem(forums.forumNAMES.get(i), R.drawable.ic_action_forum,"Forum","curBoard",""+i));
		}
		
		//Add non-forum items to list
		dataList.add(new DrawerItem("Football", R.drawable.ic_action_football,"football","type","1"));
		dataList.add(new DrawerItem("Basketball", R.drawable.ic_action_basketball,"basketball","type","2"));
		dataList.add(new DrawerItem("Football Recruiting", R.drawable.ic_action_football,"StoryTable","type","4"));
		dataList.add(new DrawerItem("Facebook", R.drawable.ic_action_facebook,"openurl","url",activity.getResources().getString(R.string.facebooklink)));
		dataList.add(new DrawerItem("Twitter", R.drawable.ic_action_twitter,"openurl","url",activity.getResources().getString(R.string.twitterlink)));
		dataList.add(new DrawerItem("Full Site", R.drawable.ic_action_full,"openurl","url","http://" + activity.getResources().getString(R.string.siteName) + ".melvono.com"));
		dataList.add(new DrawerItem("Login/Logout", R.drawable.ic_action_logout,"Logout","type","4"));
		
		adapter = new CustomDrawerAdapter(activity, R.layout.custom_drawer_item, dataList);
		mDrawerList.setAdapter(adapter); 
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);

		//drawer
		mDrawerToggle = new SherlockActionBarDrawerToggle(activity, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
		            public void onDrawerClosed(View view) {
		        		activity.closeOptionsMenu();
		            }
		     
		            public void onDrawerOpened(View drawerView) {
		        		activity.closeOptionsMenu();
		            }
		        };
		// Registering the toggle as the listener lets it track drawer slides, and syncState sets
		// the indicator to match the drawer's current state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SelectItem(position);
			
		}
	}
	
	   
    /**
     * position indexes dataList directly, so the list and the adapter must stay in the same order.
     */
    public void SelectItem(int position) {
		//get the selected item so we can pull variables out of it
		DrawerItem item = dataList.get(position);
		mDrawerList.setSelected(false);
		
		//if it is a sport, show its menu, other wise open corresponding url or class
		if(item.className.equals("football")){
			FootballClick();
		}else if(item.className.equals("basketball")){
			BasketballClick();
		}else if(item.className.equals("openurl")){
			openURL(item.passValue);
		}else if(item.className.equals("Logout")){
				//clear all cookies which will log out user
				PersistentCookieStore myCookieStore = new PersistentCookieStore(myApp);
				// Clearing the persistent store removes the UserID cookie that the compose screen
				// checks; the login screen then opens without clearing the task.
				myCookieStore.clear();
				
				Intent intent = new Intent(myApp, LoginView.class);
				myApp.startActivity(intent);
				mDrawerLayout.closeDrawer(mDrawerList);
		}else{
		try {
			// Any other className is looked up by that simple name in this package; for the forum
			// entry at index 2 this starts Forum with the extra curBoard=2.
			Class c = Class.forName("com.melvono.app." + item.className);
			Intent intent = new Intent(myApp, c);
			// NEW_TASK with CLEAR_TASK discards the current task's activities so the chosen screen
			// becomes its root.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// passValue must be an integer string, because a NumberFormatException is not caught
			// here, while an unknown class is silently ignored.
			intent.putExtra(item.passKey, Integer.parseInt(item.passValue));
			myApp.startActivity(intent);
			myApp.overridePendingTransition(R.anim.rightoleft, R.anim.noanimation);
		} catch (ClassNotFoundException e) {
		}
	}
    
    
    }
    
    
  //show dialog for football links

	public void FootballClick(){
		// Positions 0 to 5 in the label array map to the switch cases below, so reordering the
		// labels requires reordering the cases.
		AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
		builder.setTitle("Football");
		builder.setItems(new CharSequence[] {"Stories","Schedule/Results","Recruiting","Stats","Depth Chart","Roster"}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
		            case 0: 

		        		// Stories opens StoryTable with type 1 the same way the reflective branch
		        		// does; the next three options build URLs from the SID and the uppercase
		        		// site name with Sport=1.
		        		Intent intent = new Intent(myApp, StoryTable.class);
		        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    	intent.putExtra("type", 1);
				    	myApp.startActivity(intent);
				    	myApp.overridePendingTransition(R.anim.rightoleft, R.anim.noanimation);
				    	
				    	mDrawerLayout.closeDrawer(mDrawerList);
		                break;

		            case 1: 
		            	//Open URL for schedule/results
		            	openURL("http://wireless.melvono.com/schedule.asp?sid=" + myApp.getResources().getString(R.string.SID) + "&TeamCode=" + myApp.getResources().getString(R.string.siteNameUppercase) + "&Sport=1");
	            	
		            	mDrawerLayout.closeDrawer(mDrawerList);
		                break;
		            case 2: 
		            	//Open URL for recruiting
		            	openURL("http://wireless.melvono.com/position.asp?sid=" + myApp.getResources().getString(R.string.SID) + "&TeamCode=" + myApp.getResources().getString(R.string.siteNameUppercase) + "&Sport=1");
	            	
		            	mDrawerLayout.closeDrawer(mDrawerList);
		                break;
		            case 3: 
		            	//Open URL for stats
		            	openURL("http://wireless.melvono.com/stats.asp?sid=" + myApp.getResources().getString(R.string.SID) + "&TeamCode=" + myApp.getResources().getString(R.string.siteNameUppercase) + "&Sport=1");
	            	
		            	mDrawerLayout.closeDrawer(mDrawerList);
		                break;
		            // Depth chart and roster go to pages on the site-name subdomain over https
		            // instead of the query-string pages used above.
		            case 4: 
		            	//Open URL for depth chart
		            	openURL("https://" + myApp.getResources().getString(R.string.siteName) + ".melvono.com/cdepthtext.asp" );
	            	
		            	mDrawerLayout.closeDrawer(mDrawerList);
		                break;
		            case 5: 
		            	//Open URL for roster
		            	openURL("https://" + myApp.getResources().getString(R.string.siteName) + ".melvono.com/croster.asp");
	            	
		            	mDrawerLayout.closeDrawer(mDrawerList);
		                break;
	            }
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
    
  //show dialog for basketball links
    public void BasketballClick(){
    	// Follows the same pattern as the football menu, with type 2 and Sport=2; there is no
    	// depth chart, so the roster sits at position 4.
    	AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
    	builder.setTitle("Basketball");
    	builder.setItems(new CharSequence[] {"Stories","Schedule/Results","Recruiting","Stats","Roster"}, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    		            case 0: 

    		            	Intent intent = new Intent(myApp, StoryTable.class);
    		            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    				    	intent.putExtra("type", 2);
    				    	myApp.startActivity(intent);
    				    	myApp.overridePendingTransition(R.anim.rightoleft, R.anim.noanimation);
    				    	
    				    	mDrawerLayout.closeDrawer(mDrawerList);
    		                break;

    		            case 1: 
    		            	//Open URL for schedule/results
    		            	openURL("http://wireless.melvono.com/schedule.asp?sid=" + myApp.getResources().getString(R.string.SID) + "&TeamCode=" + myApp.getResources().getString(R.string.siteNameUppercase) + "&Sport=2");
    	            	
    		            	mDrawerLayout.closeDrawer(mDrawerList);
    		                break;
    		            case 2: 
    		            	//Open URL for recruiting
    		            	openURL("http://wireless.melvono.com/position.asp?sid=" + myApp.getResources().getString(R.string.SID) + "&TeamCode=" + myApp.getResources().getString(R.string.siteNameUppercase) + "&Sport=2");
    	            	
    		            	mDrawerLayout.closeDrawer(mDrawerList);
    		                break;
    		            case 3: 
    		            	//Open URL for stats
    		            	openURL("http://wireless.melvono.com/stats.asp?sid=" + myApp.getResources().getString(R.string.SID) + "&TeamCode=" + myApp.getResources().getString(R.string.siteNameUppercase) + "&Sport=2");
    	            	
    		            	mDrawerLayout.closeDrawer(mDrawerList);
    		                break;
    		            case 4: 
    		            	//Open URL for roster
    		            	openURL("https://" + myApp.getResources().getString(R.string.siteName) + ".melvono.com/cbroster.asp");
    	            	
    		            	mDrawerLayout.closeDrawer(mDrawerList);
    		                break;
    	            }
    	        }
    	    });
    	    AlertDialog alert = builder.create();
    	    alert.show();
    }
    
  //general method for opening a url with the phones default application
    public void openURL(String url){
    	// ACTION_VIEW lets the system pick the app that handles the URI, usually a browser for
    	// http links; the drawer is not closed here.
    	Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        myApp.startActivity(i);
        myApp.overridePendingTransition(R.anim.rightoleft, R.anim.noanimation);
    }

}
