/*
 * Turns a passed ListView into either a forum thread list or a story list, and makes its taps open
 * the matching screen. createList styles the view, then data_type picks a binder: 1 builds a
 * ForumDataListAdapter over the HTML, and any other value builds a StoryDataList with the tab
 * position. Each binder keeps its adapter in a final local that both of its listeners capture, so
 * clicks and selection changes act on the same adapter. Thread taps start mMessage with request
 * code 222, and story taps start StoryView with request code 111.
 */
package com.melvono.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

public class PanelBuilder {

		
	public static View createList(SherlockActivity activity, String passedHTML, int data_type, int tab_position, ListView listview)
	{
		
		
			listview.setBackgroundColor(Color.WHITE);
		
			// Full width, content height and weight 1.0. The weight only takes effect when the
			// parent is a LinearLayout, where it lets the list take the leftover space.
			listview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		
			// Only 1 selects the forum binder; 0, 2 or a negative value all fall to the story
			// binder.
			if(data_type == 1){
				bindListViewToAdapter(activity, listview, passedHTML );
			}
			else {
				bindStoryListViewToAdapter(activity, listview, passedHTML, tab_position );
			}
			
		
			return listview;
	}

	
	private static void bindListViewToAdapter(final SherlockActivity ctx, ListView listview,
			String passedHTML) {
	
		final ForumDataListAdapter listModelView = new ForumDataListAdapter(ctx, listview, passedHTML);
		
		
		// Add item selection handler
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long i) {
				
				int page_count = listModelView.returnPageCount(position);
				final int sel_pos = position;
				
				
				// Any count other than 1 opens the page picker.
				if(page_count != 1){
					
					// Threads with several pages let the user pick the page to open
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle("Select a Page:");
					
					
					String [] pages = new String[page_count]; 
					// Labels run from 1 to page_count, e.g. a count of 3 gives the items "1", "2",
					// "3".
					for(int j = 1; j <= page_count; j++){
						pages[j-1] =  "" + j;
					}
				    
					builder.setCancelable(true);
					builder.setItems(pages, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	// which is zero-based, so tapping the item "3" (index 2) requests page
					    	// 3.
					    	int page = which + 1;
					    	 listModelView.setSelected(sel_pos);
					    	 Intent mMessage1 = new Intent(ctx, mMessage.class);
					    	
					    	 mMessage1.putExtra("message",  listModelView.returnMessageID(sel_pos));
					    	 mMessage1.putExtra("page_count",  listModelView.returnPageCount(sel_pos));
					    	 mMessage1.putExtra("page",  page);
					    	 
					    	 
					    	 // Code 222 here and 111 for stories let a result handler tell the two
					    	 // kinds of launch apart.
					    	 ctx.startActivityForResult(mMessage1, 222);
					    }

					});
				AlertDialog a = builder.create();    
				a.show();
				
				}
				else {
			    	 // One-page threads skip the dialog and open page 1 directly.
			    	 listModelView.setSelected(position);
			    	 Intent mMessage1 = new Intent(ctx, mMessage.class);
			    	
			    	 mMessage1.putExtra("message",  listModelView.returnMessageID(position));
			    	 mMessage1.putExtra("page_count",  listModelView.returnPageCount(position));
			    	 mMessage1.putExtra("page",  1);
			    	 
			    	 ctx.startActivityForResult(mMessage1, 222);
				}
			
				
			
				
			}
		});

		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView,
					View childView, int position, long id) {
				// Fires on selection changes rather than taps, and paints the newly selected row
				// gray.
				childView.setBackgroundColor(Color.GRAY);
			}

			public void onNothingSelected(AdapterView<?> parentView) {
				// -1 marks that no row is selected.
				listModelView.setSelected( -1 );
			}
		});
		
		
		
		
	}
	
	
	private static void bindStoryListViewToAdapter(final SherlockActivity ctx, ListView listview,
			String passedHTML, int position) {
	
		// Here position is the tab position handed to createList, not a row index.
		final StoryDataList listModelView = new StoryDataList(ctx, listview, passedHTML, position);
		
		
		// Add item selection handler
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long i) {
				listModelView.setSelected(position);				
				 Intent mStory = new Intent(ctx, StoryView.class);
				 mStory.putExtra("storyID", listModelView.returnStoryID(position));
				
				// Story launches carry only the story id, under request code 111.
				ctx.startActivityForResult(mStory, 111);
			}
		});

		listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parentView,
					View childView, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parentView) {
				listModelView.setSelected( -1 );
			}
		});
		
		
		
		
	}
	
	
	
	
	
	
	
}
