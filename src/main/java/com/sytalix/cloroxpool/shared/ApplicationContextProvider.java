/*
 * Static holder for a Context: init stores it, and getApplicationContext returns it, or null
 * before init runs.
 */
package com.sytalix.cloroxpool.shared;

import android.content.Context;

public class ApplicationContextProvider {
	private static Context mContext;

	private ApplicationContextProvider() { }

	public static void init(Context context) {
		mContext = context;
	}

	public static Context getApplicationContext() {
		return mContext;
	}
}
