package com.sytalix.cloroxpool.utils;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Converts a rect of an NV21 preview frame to colour, turned 90 degrees clockwise into the
 * portrait view that the screen shows.
 */
public class ImageConverter {
	private Mat mRgba;
	private byte[] mRgbaBytes;

	/**
	 * Prepares for crops of that many pixels.
	 */
	public void initialize(int pixels) {
		mRgbaBytes = new byte[pixels * 4];
		mRgba = new Mat();
	}

	/**
	 * Fills rgbArray with the turned crop as ARGB (width bottom - top, height right - left) and
	 * returns the native address of the RGBA Mat that holds the same pixels. The Mat is kept from
	 * frame to frame until destruct.
	 */
	public long convert(byte[] nv21, int[] rgbArray, int frameWidth, int frameHeight,
						int left, int top, int right, int bottom) {
		int width = bottom - top;
		int height = right - left;
		int chromaStart = frameWidth * frameHeight;
		for (int y = top; y < bottom; y++) {
			// NV21 keeps one V,U pair for each 2x2 block, V first, starting at an even column.
			int chromaRow = chromaStart + (y >> 1) * frameWidth;
			for (int x = left; x < right; x++) {
				int luma = nv21[y * frameWidth + x] & 0xff;
				int chroma = chromaRow + (x & ~1);
				int v = (nv21[chroma] & 0xff) - 128;
				int u = (nv21[chroma + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402f * v);
				int g = clamp(luma - 0.344f * u - 0.714f * v);
				int b = clamp(luma + 1.772f * u);

				// Turned clockwise: the frame's bottom row becomes the view's left column.
				int i = (x - left) * width + (bottom - 1 - y);
				rgbArray[i] = 0xff000000 | r << 16 | g << 8 | b;
				mRgbaBytes[i * 4] = (byte) r;
				mRgbaBytes[i * 4 + 1] = (byte) g;
				mRgbaBytes[i * 4 + 2] = (byte) b;
				mRgbaBytes[i * 4 + 3] = (byte) 0xff;
			}
		}
		mRgba.create(height, width, CvType.CV_8UC4);
		mRgba.put(0, 0, mRgbaBytes);
		return mRgba.getNativeObjAddr();
	}

	/**
	 * Releases the Mat; initialize must run again before the next convert.
	 */
	public void destruct() {
		if (mRgba != null) {
			mRgba.release();
			mRgba = null;
		}
		mRgbaBytes = null;
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
