/*
 * Stand-in for OpenCV's Android loader, whose Android native library can't load on this host.
 * It loads Debian's OpenCV JNI library (libopencv-java) instead.
 */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {
	/**
	 * Loads OpenCV's JNI library and returns whether it could.
	 */
	public static boolean initDebug() {
		try {
			System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
}
