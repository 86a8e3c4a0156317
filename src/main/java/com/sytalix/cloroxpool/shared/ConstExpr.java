/*
 * Builds the log header line by adding a version column after the last column of the fixed header.
 */
package com.sytalix.cloroxpool.shared;

import com.sytalix.cloroxpool.utils.OSUtils;

public class ConstExpr {
	public static String getLogHeaderWithVersion() {
		 return Constants.LOG_HEADER + ",version#" + OSUtils.getApplicationVersion();
	}
}
