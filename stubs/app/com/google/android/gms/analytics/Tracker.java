/*
 * Stand-in for Google Play services analytics: a tracker that writes each hit to the log
 * under the tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private int configResId;

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public void send(Map<String, String> params) {
		Log.i("Analytics", "tracker " + configResId + " hit " + params);
	}
}
