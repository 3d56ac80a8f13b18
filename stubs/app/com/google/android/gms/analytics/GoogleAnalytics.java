/*
 * Stand-in for Google Play services analytics, which is no part of this build: it hands out
 * Trackers that log each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Unlike the library, this stub never reads the config resource.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}
}
