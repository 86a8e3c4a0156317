/*
 * Pairs a chemicals map and a qualities map from one color match, set once by the constructor and
 * stored by reference.
 */
package com.sytalix.cloroxpool.detectionresults;

import java.util.HashMap;

public class ColorMatchingDetectionResult {
	public final HashMap<String, String> chemicals;
	public final HashMap<String, String> qualities;

	public ColorMatchingDetectionResult(HashMap<String, String> chemicals,
			HashMap<String, String> qualities) {
		this.chemicals = chemicals;
		this.qualities = qualities;
	}

}
