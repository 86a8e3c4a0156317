package com.sytalix.cloroxpool.stripprofile;

import com.sytalix.cloroxpool.shared.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StripResultUtils {
	/**
	 * Each name mapped to its value as text.
	 */
	public static HashMap<String, String> getMapFromArray(float[] values, String[] names) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], Float.toString(values[i]));
		}
		return map;
	}

	/**
	 * The twelve LOG_HEADER fields from TH to CYA_Q: for each of the six Clorox chemicals its value
	 * and quality, or two empty fields when the strip type lacks that chemical.
	 */
	public static String getCSVLineFromResults(float[] values, float[] qualities, int stripType) {
		List<String> names = Arrays.asList(new StripProfile(stripType).getChemicalNames());
		List<String> fields = new ArrayList<String>();
		for (String chemical : Constants.CM_CHEMICALS_CLOROX) {
			int i = names.indexOf(chemical);
			fields.add(i < 0 ? "" : Float.toString(values[i]));
			fields.add(i < 0 ? "" : Float.toString(qualities[i]));
		}
		return String.join(",", fields);
	}
}
