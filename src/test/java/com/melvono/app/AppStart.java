package com.melvono.app;

import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command of the README, not a test: launches Forum, the app's launcher, under
 * Robolectric against the site stand-in and prints the board it shows.
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() {
		// setup() runs onCreate, which starts the request; the loop waits until the answer sets
		// the adapter.
		Forum forum = Robolectric.buildActivity(Forum.class).setup().get();
		ListView list = (ListView) forum.findViewById(R.id.forum_list);
		while (list.getAdapter() == null) {
			idle();
		}
		System.out.println(forum.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> row = texts(list.getAdapter().getView(i, null, list));
			// Each row has three texts: subject, the multi-line starter and last-post text joined
			// with bars, and the post count.
			System.out.println(row.get(0) + " | " + row.get(1).replace("\n", " | ") + " | " + row.get(2));
		}
	}
}
