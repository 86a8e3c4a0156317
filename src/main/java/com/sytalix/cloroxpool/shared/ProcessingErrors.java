/*
 * Processing result codes 0 to 5, where 0 means success, stored in public static ints that are not
 * final.
 */
package com.sytalix.cloroxpool.shared;

public class ProcessingErrors {
	public static int MISSING_PADS_ERROR_CODE = 2;
	public static int NOT_MATCHING_ERROR_CODE = 1;
	public static int PAD_COHERENCE_ERROR_CODE = 4;
	public static int INCONSISTENT_COLORS_ERROR_CODE = 3;
	public static int SUCCESS_ERROR_CODE = 0;
	public static int PALLET_BACKGROUND_MISSING_ERROR_CODE = 5;

}
