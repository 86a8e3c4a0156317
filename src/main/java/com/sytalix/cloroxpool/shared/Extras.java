/*
 * String keys for passing values between components; a value is found only when sender and
 * receiver use the same constant.
 */
package com.sytalix.cloroxpool.shared;

public class Extras {
	/**
	 * Every key text is distinct, and two constants with equal text would let one stored value
	 * overwrite the other.
	 */
	public final static String STRIP_PROFILE = "stripProfile";
	public final static String PROCESS_OPTIONS = "processOptions";
	public final static String TIMESTAMP = "timestamp";
	public final static String FLASHLIGHT_MODE = "flashlightMode";
	public final static String CAPTURE_LABEL = "captureLabel";
	public final static String CHEMICALS = "chemicals";
	public final static String QUALITIES = "qualities";
	public final static String SCAN_BLUR_TEST_RESULT = "scanBlurTestResult";
	public final static String SCAN_MATCHING_RESULT = "scanMatchingResult";
	public final static String COLOR_MATCHING_RESULT = "colorMatchingResult";
	public final static String COLOR_MATCHING_RESULT_STATUS = "colorMatchingResultStatus";
	public final static String CAPTURING_ERROR_CODE = "capturingErrorCode";
	public final static String COLOR_MATCHING_ERROR_CODE = "colorMatchingErrorCode";
	public final static String CAPTURING_ERROR_MESSAGE = "capturingErrorMessage";
	public final static String COLOR_MATCHING_ERROR_MESSAGE = "colorMatchingErrorMessage";
	public final static String IMAGES_TO_SAVE = "imagesToSave";
	public final static String IMAGE_FILENAME = "imageFilename";
	public final static String COHERENCES = "coherences";
}
