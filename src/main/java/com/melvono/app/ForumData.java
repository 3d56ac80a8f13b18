package com.melvono.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The boards of the forum site: forumNAMES.get(i) is shown for board i, forumIDS.get(i) is its
 * id on the site. Both come from the string arrays of the same names.
 */
public class ForumData {

	ArrayList<String> forumNAMES;
	ArrayList<String> forumIDS;

	public ForumData(Context context) {
		forumNAMES = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.forumNAMES)));
		forumIDS = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.forumIDS)));
	}

	/**
	 * board is the same index as in forumNAMES; one past the end of forumIDS throws
	 * IndexOutOfBoundsException.
	 */
	public String getForumID(int board) {
		return forumIDS.get(board);
	}
}
