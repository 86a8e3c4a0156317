/*
 * Bundles an integer error code, a map of string values and a File into one result whose fields
 * are assigned only by the constructor.
 */
package com.sytalix.cloroxpool.detectionresults;

import java.io.File;
import java.util.HashMap;

public class HachDetectionResult {

	public final int errorCode;
	public final HashMap<String, String> values;
	public final File stripFile;

	public HachDetectionResult(int errorCode,
			HashMap<String, String> values, File stripFile) {
		this.errorCode = errorCode;
		this.values = values;
		this.stripFile = stripFile;
	}

}
