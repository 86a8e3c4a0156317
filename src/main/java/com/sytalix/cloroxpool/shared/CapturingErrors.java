/*
 * Holds one capture error code in a public static int that is not final.
 */
package com.sytalix.cloroxpool.shared;

public class CapturingErrors {
	public static int TIMEOUT_ERROR_CODE = 40;
}
