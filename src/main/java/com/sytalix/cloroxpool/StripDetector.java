/*
 * Java front end of a native strip scanner. The constructor stores the thresholds and scale
 * coefficients, then builds the native scanner from three reference Mats. The protected helpers
 * unpack rectangles into the coordinate arguments of the native blur, exposure, scan and
 * region-copy calls, and each call also passes the frame handle held in mRGBRef, which setRgbRef
 * sets. Subclasses build processBitmap, reset and isInProgress on these helpers.
 */
package com.sytalix.cloroxpool;

import com.sytalix.cloroxpool.stripprofile.ScanRefineThresholds;
import com.sytalix.cloroxpool.stripprofile.StripTresholds;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public abstract class StripDetector
{

	/**
	 * Scale factors tried in order by subclasses when scanning; each one enlarges the base scan
	 * rectangle.
	 */
	protected ArrayList<Float> mCoefficients = null;
	protected StripTresholds mTresholds;
	protected ScanRefineThresholds mRefineThresholds;
	protected double mMinBluriness;
	/**
	 * Native address of the current RGB frame, passed unchanged to the native tests, scans and
	 * region copies.
	 */
	protected long mRGBRef;

	private long mNativeScanner;

	public StripDetector( Mat paddsRef,  Mat brightnessRef, Mat indexesRef,
			double minBluriness, ArrayList<Float> coefficients, StripTresholds tresholds, ScanRefineThresholds refineThresholds )
	{
		mMinBluriness = minBluriness;
		mCoefficients = coefficients;
		mTresholds = tresholds;
		mRefineThresholds = refineThresholds;

		// Of the thresholds, the native scanner receives only the matching and consistency-mask
		// values, cast to float.
		mNativeScanner = createStripScanner(
				paddsRef, brightnessRef, indexesRef,
				mTresholds.matchingTreshold, mTresholds.consistenceMastTreshold);
	}

	public void setRgbRef(long rgbRef) { mRGBRef = rgbRef; }

	public  abstract boolean isInProgress();

	/**
	 * These overloads overwrite an existing Rect in place so that callers can reuse Rect objects
	 * across frames; this one covers a whole Mat from the origin.
	 */
	protected void set(Rect rect, Mat mat)
	{
		set(rect, 0, 0, mat.width(), mat.height());
	}

	protected void set(Rect rect, Rect rect1)
	{
		set(rect, rect1.x, rect1.y, rect1.width, rect1.height);
	}

	protected void set(Rect rect, int x, int y,int width, int height)
	{
		rect.x = x;
		rect.y = y;
		rect.width = width;
		rect.height = height;
	}

	protected float blurTest(Rect rect, long rgbRef)
	{
		return nativeBlurTest( rect.x, rect.y, rect.width, rect.height, rgbRef);
	}

	protected float exposureTest(Rect rect, long rgbRef, float dpi)
	{
		return nativeExposureTest( rect.x, rect.y, rect.width, rect.height, rgbRef, dpi);
	}

	/**
	 * Passes outRGB by native address so the native code can write the captured strip into it;
	 * callers then read scores and the found rectangle from result.
	 */
	protected boolean scan(Rect rect, float dpi,
						   Mat outRGB,
						   ResultWrapper result,
						   long rgbRef,
						   ScanRefineThresholds refineThresholds,
						   boolean readFromPreview)
	{
		return nativeScan( rect.x, rect.y, rect.width, rect.height, dpi,
				outRGB.getNativeObjAddr(),
				result, rgbRef, refineThresholds, readFromPreview);
	}

	/**
	 * Same native scan, but with a zero frame handle and no refine thresholds.
	 */
	protected boolean scanRefine(Rect rect, float dpi,
									  Mat outRGB,
									  ResultWrapper result,
									  boolean readFromPreview)
	{
		return nativeScan( rect.x, rect.y, rect.width, rect.height, dpi,
				outRGB.getNativeObjAddr(),
				result, 0, null, readFromPreview);
	}


	/**
	 * Converts the reference Mats to native addresses and the double thresholds to float.
	 */
	protected long createStripScanner(
			 Mat paddsGray,  Mat brightnessGray, Mat indexesGray,
			double matchingTreshold, double consistenceMaskTreshold)
	{
		return nativeCreateStripScanner(
				paddsGray.getNativeObjAddr(), brightnessGray.getNativeObjAddr(), indexesGray.getNativeObjAddr(),
				(float)matchingTreshold, (float)consistenceMaskTreshold);
	}

	protected void destroy()
	{
		nativeDestroy();
	}

	/**
	 * Processes the scan area at x, y with the given width and height.
	 */
	public abstract void processBitmap(int x,
                                       int y,
                                       int width,
                                       int height) throws Exception;

	/**
	 * Returns the address of a native Mat for the region, not a Java Mat; callers wrap it with new
	 * Mat(long).
	 */
	protected long getCurrentImageMat(Rect rect, long rgbRef)
	{
		return nativeGetCurrentMat(rect.x, rect.y, rect.width, rect.height, rgbRef);
	}

	/**
	 * Takes a native Mat address, such as one returned by getCurrentImageMat.
	 */
	protected boolean deleteMat(long nativeMatAddr)
	{
		return nativeDeleteMat(nativeMatAddr);
	}

	public abstract void reset();

	public native String[] nativeGetDebugData();

	protected String getDebugString()
	{
		return getString();
	}

	/**
	 * Fills out with the native debug image chosen by type, passing out by native address.
	 */
	public void getDebugImage(int type, Mat out)
	{
		getDebugImageNative(type, out.getNativeObjAddr());
	}

	private native void getDebugImageNative(int type, long nativeObjAddr);

	private native String getString();

	private native long nativeCreateStripScanner(
			long paddsGray, long brightnessGray, long indexesGray,
			float matchingTreshold, float consistenceMaskTreshold);

	private native void nativeDestroy();

	private native float nativeBlurTest(long x, long y, long width, long height, long rgbRef);

	private native float nativeExposureTest(long x, long y, long width, long height, long rgbRef, float dpi);

	private native long nativeGetCurrentMat(long x, long y, long width, long height, long rgbRef);

	private native boolean nativeScan(
				long l, long t, long width, long height,
				float dpi,
				long outRGBAddr,
				ResultWrapper result,
				long rgbRef,  ScanRefineThresholds refineThresholds, boolean readFromPreview
			);

	private native boolean nativeDeleteMat(long matAddr);
}
