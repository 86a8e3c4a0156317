/*
 * Shared constants for capture, processing and result logging. They cover integer image codes,
 * single-bit flags that combine into one int, timing and padding values, a log header, chemical
 * name lists and a timestamp format.
 */
package com.sytalix.cloroxpool.shared;

import java.text.SimpleDateFormat;

public class Constants {
	public static final int CAPTURED_IMAGE_CODE = 1;
	public static final int COHERENCE_IMAGE_CODE = 0;
	public static final int SAMPLED_IMAGE_CODE = 2;
	public static final int PALLET_COHERENCE_IMAGE_CODE = 3;
	public static final int PALLET_SAMPLED_IMAGE_CODE = 4;

	/**
	 * Each option uses its own bit, so 0x1 | 0x4 = 5 turns on the first and third options and
	 * leaves the second off.
	 */
	public static final int PROCESS_OPTION_CROSSINFLUENCE_COMPENSATION = 0x1;
	public static final int PROCESS_OPTION_LIGHTING_GRADIENT_COMPENSATION = 0x2;
	public static final int PROCESS_OPTION_INDIVIDUAL_PAD_SHADOW_CORRECTION = 0x4;

	public static final int EMPTY_RESULT = -1;
	public static final int SHOW_TIPS_TIME = 10000;
	public static final int CAPTURING_TIMEOUT_TIME = 20000;
	public static final int CAPTURING_DELAY_TIME = 3000;
	public static final int STRIP_HORIZONTAL_PADDING = 50;
	public static final int STRIP_VERTICAL_PADDING = 50;
	public static final int STRIP_BG_HORIZONTAL_PADDING = 100;
	public static final int VERTICAL_PADDING = 125;
	public static final int PLUGIN_INTERNAL_DEFAULT_ERR_CODE = 10001;
	/**
	 * Twenty comma-separated column names; ConstExpr adds a version column after "Bluriness".
	 */
	public static final String LOG_HEADER = "FileName, Timestamp, Lib, ErrorCode, StripType, Label, TH, TH_Q, TC, TC_Q, FC, FC_Q, pH, pH_Q, TA, TA_Q, CYA, CYA_Q, Matching, Bluriness";

	public static final int CAPTURING_ERR = 1;
	public static final int COLOR_MATCHING_ERR = 3;
	public static final int COLOR_MATCHING_SUCCESS = 5;

	/**
	 * These codes reuse the values 0 to 4, as do the image codes above and the scanner codes
	 * below, so a value alone doesn't show which set it belongs to.
	 */
	public static final int PROCESSOR_LAST_SCAN_IMG_CODE = 1;
	public static final int PROCESSOR_COHERENCE_TEST_IMG_CODE = 0;
	public static final int PROCESSOR_LAST_SAMPLED_IMG_CODE = 2;
	public static final int PROCESSOR_COHERENCE_TEST_BG_IMG_CODE = 3;
	public static final int PROCESSOR_LAST_SAMPLED_BG_IMG_CODE = 4;

	public static final int SCANNER_SCAN_MASK_IMG_CODE = 0;
	public static final int SCANNER_CONSISTENCE_MASK_IMG_CODE = 1;
	public static final int SCANNER_PAD_SCAN_RESULT_IMG_CODE = 2;
	public static final int SCANNER_BOUNDING_RECT_IMG_CODE = 3;
	public static final int SCANNER_OVER_EXPOSURE_MASK_IMG_CODE = 4;

	/**
	 * Each flag holds one bit from 0x1 to 0x400. The processor flags are listed out of ascending
	 * order (0x40, 0x100, 0x80, 0x200), so choose a new bit by its value, not by its position.
	 */
	public static final int ORIGINAL_IMG = 0x1;
	public static final int CROPPED_IMG = 0x2;

	public static final int SCANNER_SCAN_MASK_IMG = 0x4;
	public static final int SCANNER_CONSISTENCE_MASK_IMG = 0x8;
	public static final int SCANNER_PAD_SCAN_RESULT_IMG = 0x10;
	public static final int SCANNER_BOUNDING_RECT_IMG = 0x20;

	public static final int PROCESSOR_COHERENCE_TEST_IMG = 0x40;
	public static final int PROCESSOR_COHERENCE_TEST_BG_IMG = 0x100;
	public static final int PROCESSOR_LAST_SAMPLED_IMG = 0x80;
	public static final int PROCESSOR_LAST_SAMPLED_BG_IMG = 0x200;
	public static final int SCANNER_OVER_EXPOSURE_IMG = 0x400;

	/**
	 * The details screen looks up results by these exact strings, in this order, so renaming an
	 * entry means changing that lookup too.
	 */
	public static final String[] CM_CHEMICALS_CLOROX = new String[] {
		"Hardness",
		"Total Chlorine",
		"Free Chlorine",
		"pH",
		"Total Alkanity",
		"Cynuric Acid"
	};

	/**
	 * A four-name subset of the list above, without its first and last entries.
	 */
	public static final String[] CM_CHEMICALS_BIOGUARD = new String[] {
		"Total Chlorine",
		"Free Chlorine",
		"pH",
		"Total Alkanity"
	};

	public static final String[] STRIP_NAMES = new String[] {
		"Clorox black",
		"Clorox palette",
		"Bioguard palette",
		"Aquachem palette",
		"PoolTime palette"
	};

	public static final String[] PROCESSING_LIB_NAMES = new String[] {
			"Mac",
			"Hach"
	};

	/**
	 * Formats each field with two digits, year first, joined by hyphens.
	 */
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yy-MM-dd-HH-mm-ss");
}
