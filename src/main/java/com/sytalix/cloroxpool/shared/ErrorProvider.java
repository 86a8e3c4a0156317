/*
 * Three native methods map an error type and code to text, and their native library must be loaded
 * before any call.
 */
package com.sytalix.cloroxpool.shared;

public class ErrorProvider {
	public static native String getErrorMessageNative(int errorType, int code);

	public static native String getFormatedErrorCodeNative(int errorType, int code);

	public static native String getConcatedErrorMessageNative(int errorType, int code);
}
