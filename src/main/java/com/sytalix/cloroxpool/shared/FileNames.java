/*
 * Names of the result folder and of result, debug and image files. Every file name carries the
 * same __x__ token, so the names differ only in stem and extension.
 */
package com.sytalix.cloroxpool.shared;

public class FileNames {
	public static final String RESULT_FOLDER = "kik-result";
	public static final String ORIGINAL_IMAGE = "original__x__.jpg";
	public static final String CROPPED_IMAGE = "cropped__x__.jpg";
	public static final String MAC_DEBUG_FILE = "mac_debug__x__.txt";
	public static final String MAC_STRIP_DEBUG_INFO = "strip_debug_info__x__.txt";
	public static final String HACH_RESULTS_FILE = "hach_results__x__.txt";
	public static final String MAC_RESULTS_FILE = "mac_results__x__.txt";

	public static final String SCANNER_SCAN_MASK_IMAGE = "mac_scanner_scan_mask__x__.jpg";
	public static final String SCANNER_CONSISTENCE_MASK_IMAGE = "mac_scanner_consistence_mask__x__.jpg";
	public static final String SCANNER_EXPOSURE_MASK_MASK_IMAGE = "mac_scanner_exposure_mask__x__.jpg";


	/**
	 * These four names differ only by a coherence_test or last_sampled stem and an optional _bg
	 * suffix.
	 */
	public static final String PROCESSOR_COHERENCE_TEST_IMAGE = "mac_processor_coherence_test__x__.jpg";
	public static final String PROCESSOR_LAST_SAMPLED_IMAGE = "mac_processor_last_sampled__x__.jpg";
	public static final String PROCESSOR_COHERENCE_TEST_BG_IMAGE = "mac_processor_coherence_test_bg__x__.jpg";
	public static final String PROCESSOR_LAST_SAMPLED_BG_IMAGE = "mac_processor_last_sampled_bg__x__.jpg";

}
