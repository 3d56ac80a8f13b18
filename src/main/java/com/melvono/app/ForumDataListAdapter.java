/*
 * Turns forum thread data into ListView rows, each drawn as a table-layout cell with an avatar,
 * subject, starter, last poster, date, post count and pin icon. The constructor fills parseData's
 * parallel lists from the passed HTML, reads the highest thread ID stored for the current board so
 * that rows above it can be colored as new, and then stores this load's highest ID for the next
 * visit. Rows are drawn by CellRendererView, which shares parseData, page, loadingRow and dialog
 * with the adapter. When the last row is displayed, the next page is fetched over HTTP and parsed,
 * its entries are appended to parseData with duplicates removed, and the list is redrawn.
 */
package com.melvono.app;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;

public class ForumDataListAdapter extends BaseAdapter {

	private SherlockActivity _context;
	/**
	 * Defaults to 0 until setSelected is called, so row 0 counts as selected at first.
	 */
	private int _selectedIndex;
    /**
     * Highest thread ID recorded before this load; rows with a larger ID are drawn as new.
     */
    int highID;

    /**
     * Shared between display and the HTTP callbacks, and replaced on each page load.
     */
    ProgressDialog dialog;
    ParseForumData parseData = new ParseForumData();
    /**
     * Number of the last page requested: it is set to 1 in the constructor, incremented before
     * each request and decremented again if that request fails.
     */
    int page;
    /**
     * Index of the row that last triggered a page load; -1 means none, so a reset lets the same
     * row trigger again.
     */
    int loadingRow = -1;
    /**
     * Display density used to turn dp sizes into pixels, e.g. 44 dp at density 2.0 gives 88
     * pixels.
     */
    float dens;

	public ForumDataListAdapter(SherlockActivity context, ListView listview, String passedHTML) {
		_context = context;
        page = 1;

        dens = _context.getResources().getDisplayMetrics().density;

		listview.setAdapter(this);
		listview.setCacheColorHint(Color.WHITE);

        parseData.doParse(passedHTML);
        // getMessageIDs must run before writeMessageIDs; in the other order highID would already
        // be this load's own maximum and no row could be new.
        getMessageIDs(context);
        writeMessageIDs(context);
	}

    /**
     * Reads the key "highestID" followed by the board number, e.g. "highestID3" for board 3. A
     * missing key gives "0", so every positive ID counts as new, and a non-numeric stored string
     * makes parseInt throw.
     */
    public void getMessageIDs(SherlockActivity context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int curForum = prefs.getInt("curBoard", 0);

        String highString = prefs.getString("highestID" + curForum, "0");
        this.highID = Integer.parseInt(highString);
    }

    /**
     * True only when the ID is strictly above highID: with highID 500, "501" gives true and "500"
     * gives false. A non-numeric ID throws NumberFormatException.
     */
    public boolean checkMessageExists(String passedID) {

        int  tempID = Integer.parseInt(passedID);
        if (this.highID < tempID) {
            return true;
        }
        return false;
    }

    /**
     * Finds the largest ID in idData, starting from 0, so an empty list or all-nonpositive IDs
     * store "0". The stored value is overwritten even when it was larger than this load's maximum.
     */
    public void writeMessageIDs(SherlockActivity context) {

        int tempHigh = 0;

        for (int i = 0; i < this.parseData.idData.size(); i++) {
            if (Integer.parseInt(this.parseData.idData.get(i)) > tempHigh) {
                tempHigh = Integer.parseInt(this.parseData.idData.get(i));
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int curForum = prefs.getInt("curBoard", 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("highestID" + curForum, "" + tempHigh);
        // commit writes synchronously and returns only once the value is saved.
        editor.commit();
    }

	@Override
	public int getCount() {
		// The row count comes from subjectData; idData, postCountData, pinData and userImageArray
		// are read at the same index without a bounds check.
		return this.parseData.subjectData.size();
	}

	@Override
	public Object getItem(int i) {
		return this.parseData.subjectData.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the ID, so IDs refer to places in the list and not to threads.
		return i;
	}

	@Override
	public View getView(int index, View cellRenderer, ViewGroup parent) {

		CellRendererView cellRendererView;

		// A recycled view is cast back, which relies on the list only returning views made here,
		// all of them CellRendererView.
		if (cellRenderer == null) {
			cellRendererView = new CellRendererView();
		} else {
			cellRendererView = (CellRendererView) cellRenderer;
		}

		cellRendererView.display(index, (_selectedIndex == index));

		return cellRendererView;
	}

	public void setSelected(int index) {

		_selectedIndex = index;
		// Makes the list redraw its visible rows so the new selection is passed to display.
		notifyDataSetChanged();
		Log.i(getClass().getSimpleName(), "updating _selectionIndex with index and firing model-change-event: index=" + index);

	}

	/**
	 * One list row, built once in its constructor and refilled by display each time it is reused.
	 */
	private class CellRendererView extends TableLayout {

		private TextView _lblName;
		private TextView _lblDescription;
        private TextView _lblPostCount;
        ImageView pin;
        CircularImageView img;

        LinearLayout postCountHolder;
        LinearLayout postCountHolder1;

		public CellRendererView() {

			super(_context);

			this._createUI();
		}

		/**
		 * Builds a horizontal holder with a 4 dp spacer, a column holding a 4 dp top spacer over a
		 * 44 dp avatar, a 2 dp spacer, then a vertical block with the pin and subject above the
		 * description and post count, followed by a 1 dp gray divider. Paddings given as bare
		 * numbers are raw pixels and are not scaled by density.
		 */
		private void _createUI() {


			// Column 1 is the subject cell of the row; shrinking and stretching let long subjects
			// wrap instead of overflowing.
			this.setColumnShrinkable(1, true);
			this.setColumnStretchable(1, true);

			TableRow row = new TableRow(_context);
			row.setBackgroundColor(Color.parseColor("#eaeaea"));
			row.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LinearLayout totalHolder = new LinearLayout(_context);
            totalHolder.setLayoutParams(new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            totalHolder.setOrientation(LinearLayout.HORIZONTAL);
            totalHolder.setBackgroundColor(Color.parseColor("#eaeaea"));

            LinearLayout outerHolder = new LinearLayout(_context);
            outerHolder.setLayoutParams(new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            outerHolder.setOrientation(LinearLayout.VERTICAL);
            outerHolder.setBackgroundColor(Color.parseColor("#eaeaea"));
            // The int cast truncates: at density 1.5 the 7 dp right padding becomes 10 pixels, not
            // 10.5.
            outerHolder.setPadding(0, 0, (int) (7 * dens), 0);

			// Name
			_lblName = new TextView(_context);
			_lblName.setTextSize(16);
			_lblName.setBackgroundColor(Color.parseColor("#eaeaea"));
			_lblName.setHighlightColor(Color.RED);
			_lblName.setTextColor(Color.BLACK);

			_lblName.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
			_lblName.setPadding(8, 5, 5, 0);

            pin = new ImageView(_context);

            row.addView(pin);
			row.addView(_lblName);
            outerHolder.addView(row);

			// Description
			_lblDescription = new TextView(_context);
			_lblDescription.setTextSize(13);
			_lblDescription.setTextColor(Color.argb(255, 94, 94, 94));

			_lblDescription.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
			_lblDescription.setPadding(10, 0, 10, 6);

            _lblPostCount = new TextView(_context);
            _lblPostCount.setTextSize(13);
            _lblPostCount.setBackgroundColor(Color.BLACK);
            _lblPostCount.setTextColor(Color.WHITE);
            // Right gravity together with postCountHolder1's gravity keeps the post count at the
            // right edge, centered vertically.
            _lblPostCount.setGravity(Gravity.RIGHT);


            _lblPostCount.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            _lblPostCount.setPadding(10, 0, 10, 0);
            postCountHolder1 = new LinearLayout(_context);
            postCountHolder1.setBackgroundColor(Color.parseColor("#eaeaea"));
            postCountHolder = new LinearLayout(_context);
            postCountHolder.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            postCountHolder.setBackgroundColor(Color.parseColor("#eaeaea"));

            postCountHolder1.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
            postCountHolder1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            postCountHolder1.setPadding(0, 0, 3, 0);
            postCountHolder.setOrientation(LinearLayout.HORIZONTAL);
            postCountHolder.setPadding(10, 0, 0, 0);

            postCountHolder1.addView(_lblPostCount);

            postCountHolder.addView(_lblDescription);
            postCountHolder.addView(postCountHolder1);


            outerHolder.addView(postCountHolder);


            img = new CircularImageView(_context);
            img.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
            LinearLayout img_linear = new LinearLayout(_context);
            img_linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            img_linear.setOrientation(LinearLayout.VERTICAL);


            // Fixed square box for the avatar, e.g. 66 by 66 pixels at density 1.5.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(44 * dens), (int)(44 * dens));

            RelativeLayout img_holder = new RelativeLayout(_context);
            img_holder.setLayoutParams(rlp);

            img_holder.addView(img);

            RelativeLayout img_space = new RelativeLayout(_context);
            img_space.setLayoutParams(new RelativeLayout.LayoutParams((int)(4 * dens), LayoutParams.MATCH_PARENT));
            totalHolder.addView(img_space);
            RelativeLayout img_space_vert = new RelativeLayout(_context);

            img_space_vert.setLayoutParams(new RelativeLayout.LayoutParams((int)(4 * dens), (int)(4 * dens)));

            img_linear.addView(img_space_vert);
            img_linear.addView(img_holder);

            totalHolder.addView(img_linear);

            RelativeLayout img_space1 = new RelativeLayout(_context);
            img_space1.setLayoutParams(new RelativeLayout.LayoutParams((int)(2 * dens), LayoutParams.MATCH_PARENT));
            totalHolder.addView(img_space1);

            totalHolder.addView(outerHolder);

            addView(totalHolder);
            LinearLayout inset = new LinearLayout(_context);
            // At density 0.75 the cast below yields 0 pixels, so no divider line is drawn.
            float size = 1 * dens;
            inset.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, (int) size));
            inset.setBackgroundColor(Color.parseColor("#b7b7b7"));



            this.addView(inset);
		}

		public void display(int index, boolean selected) {

			// Colors are reset first because rows are reused; without this a recycled row that
			// showed a new thread would keep the secondary color.
			_lblName.setTextColor(Color.BLACK);
            _lblDescription.setTextColor(Color.BLACK);

            // New message: highlight it in the secondary color

            if (checkMessageExists(parseData.idData.get(index))) {

                _lblName.setTextColor(Color.parseColor(getResources().getString(R.string.secondaryColor)));
                _lblDescription.setTextColor(Color.parseColor(getResources().getString(R.string.secondaryColor)));
            }

            String subject = parseData.subjectData.get(index);
            // The avatar URL is the siteName resource as a subdomain followed by the path stored
            // for this row.
            Picasso.with(_context).load("http://" + this.getResources().getString(R.string.siteName) + ".forums.melvono.com/" + parseData.userImageArray.get(index)).into(img);

            _lblName.setText(subject);

            // The starter, last poster and date lists may be shorter than the rows, so a missing
            // entry shows as empty text.
            String started = "";
            if (index < parseData.posterData.size()) { started = parseData.posterData.get(index); }
            String last = "";
            if (index < parseData.lastPosterData.size()) { last = parseData.lastPosterData.get(index); }
            String date_string = "";
            if (index < parseData.dateData.size()) { date_string = parseData.dateData.get(index); }
            _lblDescription.setText("Started by: " + started + "\nLast Post by: " + last + "\n" + date_string);
            _lblPostCount.setText(parseData.postCountData.get(index) + " Posts");

            // Only the value 1 shows the pin; any other number shows the blank image, and a
            // non-numeric value throws.
            if (Integer.parseInt(parseData.pinData.get(index)) == 1) {

                pin.setAlpha(255);
                pin.setImageResource(R.drawable.pin);
                pin.setPadding(2, 6, 0, 0);
            }else {

                pin.setImageResource(R.drawable.blank);
                pin.setPadding(0, 0, 0, 0);
            }


            // Last row shown: load the next page of the forum, once for each last row
            if (index == parseData.idData.size() - 1 && index != loadingRow) {

                loadingRow = index;

                dialog = ProgressDialog.show(_context, "", "Loading More Messages. Please wait...", true);
                dialog.show();

                // With page at 1 this becomes 2, and the request goes to the stored forum_url
                // followed by "page-2".
                page++;

                AsyncHttpClient client = new AsyncHttpClient();

                PersistentCookieStore myCookieStore =  new PersistentCookieStore(_context);
                // Cookies kept by the persistent store are sent with the request, and cookies from
                // the response are saved to it.
                client.setCookieStore(myCookieStore);
                client.setUserAgent("rivals-app");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
                final String _forumURL = prefs.getString("forum_url", "") + "page-" + page;

                client.get(_forumURL, new TextHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // the page is asked for again when the last row is shown again
                        page--;
                        // Clearing loadingRow lets the same last row start the load again when it
                        // is next drawn.
                        loadingRow = -1;
                        MessageNew.showAlert(_context, "There was an error loading more messages");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                        // "&amp;" is decoded last so that "&amp;quot;" becomes the literal text
                        // "&quot;" and not a quote mark.
                        String _html = responseString.replace("&quot;", "\"");
                        _html = _html.replace("&#39;", "'");
                        _html = _html.replace("&amp;", "&");
                        // The text is cut down to start at the discussion list and end before the
                        // footer; without the start marker the whole page is parsed, and without
                        // the footer it runs to the end.
                        int start = _html.indexOf("<div class=\"discussionList ");

                        if (start != -1) {

                            _html = _html.substring(start);
                            int end = _html.indexOf("<footer");
                            if (end != -1) {
                                _html = _html.substring(0, end);
                            }
                        }

                        ParseForumData parseData1 = new ParseForumData();
                        parseData1.doParse(_html);

                        // Entries at or after this index are the ones from the new page.
                        int oldCount = parseData.idData.size();

                        // The starter, last poster and date lists may be shorter than the rows;
                        // they are padded so that the appended entries line up with their rows.
                        while (parseData.posterData.size() < oldCount) { parseData.posterData.add(""); }
                        while (parseData.lastPosterData.size() < oldCount) { parseData.lastPosterData.add(""); }
                        while (parseData.dateData.size() < oldCount) { parseData.dateData.add(""); }

                        // Every list is appended in the same order, so one index names the same
                        // thread in each.
                        parseData.idData.addAll(parseData1.idData);
                        parseData.subjectData.addAll(parseData1.subjectData);
                        parseData.postCountData.addAll(parseData1.postCountData);
                        parseData.posterData.addAll(parseData1.posterData);
                        parseData.lastPosterData.addAll(parseData1.lastPosterData);
                        parseData.dateData.addAll(parseData1.dateData);
                        parseData.pinData.addAll(parseData1.pinData);
                        parseData.userImageArray.addAll(parseData1.userImageArray);
                        parseData.pageCountData.addAll(parseData1.pageCountData);
                        parseData.urlData.addAll(parseData1.urlData);

                        // Drop newly loaded threads that are already in the list
                        for (int j = parseData.idData.size() - 1; j >= oldCount; j--) {
                            for (int x = 0; x < oldCount; x++) {

                                if (parseData.idData.get(j).equals(parseData.idData.get(x))) {

                                    parseData.idData.remove(j);
                                    parseData.subjectData.remove(j);
                                    parseData.postCountData.remove(j);
                                    // These three lists are padded only up to oldCount, so the new
                                    // page may have given them fewer entries than the other lists.
                                    if (j < parseData.posterData.size()) { parseData.posterData.remove(j); }
                                    if (j < parseData.lastPosterData.size()) { parseData.lastPosterData.remove(j); }
                                    if (j < parseData.dateData.size()) { parseData.dateData.remove(j); }
                                    parseData.pinData.remove(j);
                                    parseData.userImageArray.remove(j);
                                    parseData.pageCountData.remove(j);
                                    parseData.urlData.remove(j);
                                    break;
                                }
                            }
                        }



                        // Redraws the list with the larger count from getCount.
                        notifyDataSetChanged();

                        dialog.dismiss();
                    }
                });
            }
		}
	}

    /**
     * Unboxes the stored page count; an index out of range throws IndexOutOfBoundsException.
     */
    public int returnPageCount(int index) {

        Integer curCount = parseData.pageCountData.get(index);
        return curCount.intValue();
    }

    /**
     * Returns the entry from urlData at this index, not the ID from idData.
     */
    public String returnMessageID(int index) {

        return parseData.urlData.get(index);
    }
}
