/*
 * Stand-in for OpenCV's Android Bitmap glue, whose Android native library can't load on this
 * host. It copies the pixels in Java and hands the colour conversions on to Debian's OpenCV.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
	/**
	 * The bitmap's pixels into an 8-bit RGBA Mat of its size.
	 */
	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			rgba[i * 4] = (byte) (pixels[i] >> 16);
			rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
			rgba[i * 4 + 2] = (byte) pixels[i];
			rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/**
	 * A gray, RGB or RGBA 8-bit Mat into the bitmap, which must have the Mat's size.
	 */
	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		Mat rgba = mat;
		if (mat.channels() == 1) {
			rgba = new Mat();
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
		} else if (mat.channels() == 3) {
			rgba = new Mat();
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
		}
		byte[] bytes = new byte[(int) rgba.total() * 4];
		rgba.get(0, 0, bytes);
		int[] pixels = new int[(int) rgba.total()];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4] & 0xff) << 16
					| (bytes[i * 4 + 1] & 0xff) << 8 | (bytes[i * 4 + 2] & 0xff);
		}
		bitmap.setPixels(pixels, 0, rgba.cols(), 0, 0, rgba.cols(), rgba.rows());
	}
}
