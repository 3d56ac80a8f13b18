/*
 * Stand-in for Google Play services analytics: builds an event hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private Map<String, String> params = new LinkedHashMap<String, String>();

		public EventBuilder setCategory(String category) {
			// This stub uses plain key names, while the library uses protocol keys.
			params.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			params.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(params);
		}
	}
}
