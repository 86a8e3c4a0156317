/*
 * Gives the app's version text to callers that hold no context of their own.
 */
package com.sytalix.cloroxpool.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sytalix.cloroxpool.shared.ApplicationContextProvider;

public class OSUtils {
	/**
	 * The app's versionName, read through the context that ApplicationContextProvider holds.
	 */
	public static String getApplicationVersion() {
		Context context = ApplicationContextProvider.getApplicationContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found gives an empty string, not null or an exception.
			return "";
		}
	}
}
