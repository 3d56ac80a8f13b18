/*
 * List adapter for stories parsed from a page. The constructor attaches itself to the ListView,
 * fills five parallel lists through StoryTableData, then drops the entries of other sports unless
 * sportID is 3. getView reuses or creates a CellRendererView, a stacked layout showing subject,
 * author and date for one position. setSelected stores the chosen index and refreshes the list,
 * and returnStoryID maps a position back to its story id.
 */
package com.melvono.app;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

public class StoryDataList extends BaseAdapter
{
	
	/**
	 * Parallel lists where index i is one story; the sport filter trims the first four but leaves
	 * sportData whole.
	 */
	ArrayList<String> subjectData;
	ArrayList<String> idData;
	ArrayList<String> authorData;
	ArrayList<String> dateData;
	ArrayList<String> sportData;
	
	private SherlockActivity _context;
	/**
	 * Starts at 0, so row 0 counts as selected until setSelected is called.
	 */
	private int _selectedIndex;

	/**
	 * Pixels per density-independent pixel, used to size the divider line.
	 */
	float dens;
	
	public StoryDataList(final SherlockActivity context, final ListView listview, String passedHTML, int sportID) 
	{
		subjectData = new ArrayList<String>();
		idData = new ArrayList<String>();
		authorData = new ArrayList<String>();
		dateData = new ArrayList<String>();
		sportData = new ArrayList<String>();
		_context = context;
		
		dens=_context.getResources().getDisplayMetrics().density;
		
		// The lists are still the empty ones made above, so counts read during setAdapter are
		// zero; rows read the fields later, after they are replaced below.
		listview.setAdapter(this);
		listview.setCacheColorHint(Color.WHITE);

		StoryTableData parseData = new StoryTableData();
		
		subjectData = parseData.returnStories(passedHTML);
		idData = parseData.returnIDs(passedHTML);
		authorData = parseData.returnAuthors(passedHTML);
		dateData = parseData.returnDate(passedHTML);
		sportData = parseData.returnSport(passedHTML);

		// 3 shows every sport; any other value keeps only stories of that sport
		if (sportID != 3)
		{
			// Walking backward keeps the indexes not yet visited valid after each removal; a
			// non-numeric sport entry makes parseInt throw NumberFormatException.
			for (int j = sportData.size() - 1; j >= 0; j--) {
				if (Integer.parseInt(sportData.get(j)) != sportID)
				{
					subjectData.remove(j);
					idData.remove(j);
					authorData.remove(j);
					dateData.remove(j);
				}
			}
		}
	}

	public int getCount()
	{
		return subjectData.size();
	}

	
	public Object getItem(int i)
	{
		return subjectData.get(i);
	}
	
	public long getItemId(int i)
	{
		return i;
	}
	
	/**
	 * A recycled view is cast directly, so the list must only hand back views this adapter
	 * created.
	 */
	public View getView(final int index, View cellRenderer, final ViewGroup parent)
	{

		CellRendererView cellRendererView = null;
		
		if(cellRenderer == null) {
			cellRendererView = new CellRendererView();
		} else {
			cellRendererView = (CellRendererView)cellRenderer;
		}
		
		cellRendererView.display(index, _selectedIndex == index);
		
		return cellRendererView;
	}
	
	/**
	 * notifyDataSetChanged makes the list redraw its rows so they read the new index.
	 */
	public void setSelected(final int index)
	{
		_selectedIndex = index;
		
		notifyDataSetChanged();
		
		Log.i(this.getClass().getSimpleName(), "updating _selectionIndex with index and firing model-change-event: index="+index);
		
	}
	
	public String returnStoryID(int index)
	{
		return idData.get(index);
	}

	/**
	 * Stacked in three parts: a row with the subject, a bar with author on the left and date on
	 * the right, and a thin grey divider.
	 */
	private class CellRendererView extends TableLayout {
		
		private TextView _lblName;
		private TextView _lblDescription;
		private TextView _lblPostCount;

		public CellRendererView()
		{
			super(_context);
			_createUI();
		}
		
		private void _createUI()
		{
			
			setColumnShrinkable(1, true);
			setColumnStretchable(1, true);
			TableRow row = new TableRow(_context);
			row.setBackgroundColor(Color.parseColor("#eaeaea"));
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			
			_lblName = new TextView(_context);
			_lblName.setTextColor(Color.BLACK);
			_lblName.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
			_lblName.setPadding(4,5,5,0);
			row.addView(_lblName);
			
			_lblDescription = new TextView(_context);
			_lblDescription.setTextColor(Color.argb(255,130,130,130));
			_lblDescription.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			_lblDescription.setPadding(15, 0, 10, 6);
			
			_lblPostCount = new TextView(_context);
			_lblPostCount.setTextColor(Color.argb(255,130,130,130));
			_lblPostCount.setGravity(Gravity.RIGHT);
			_lblPostCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			_lblPostCount.setPadding(10, 0, 10, 0);
			
			addView(row);
			
			LinearLayout llDetails = new LinearLayout(_context);
			llDetails.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			_lblDescription.setGravity(Gravity.LEFT);
			_lblPostCount.setGravity(Gravity.RIGHT);

			llDetails.setBackgroundColor(Color.parseColor("#eaeaea"));
			
			llDetails.addView(_lblDescription);
			llDetails.addView(_lblPostCount);
						
			addView(llDetails);
			
			// One density unit: density 2.0 gives a 2px line, while 0.75 truncates to 0px.
			float size = 1 * dens;
			
			LinearLayout inset = new LinearLayout(_context);
			inset.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, (int)size));
			inset.setBackgroundColor(Color.parseColor("#b7b7b7"));
			
			addView(inset);
		}
		
		/**
		 * The selected flag is passed in but not read here; the label named _lblPostCount shows
		 * the date entry.
		 */
		public void display(final int index, final boolean selected)
		{
			String subject = subjectData.get(index);

			_lblName.setText(subject);
			_lblDescription.setText(authorData.get(index));
			_lblPostCount.setText(dateData.get(index));
		}
	}
}
