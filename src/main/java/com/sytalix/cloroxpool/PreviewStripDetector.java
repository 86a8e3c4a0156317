/*
 * Drives strip detection on camera preview frames as a small state machine. Each processBitmap
 * call may check the frame for blur or overexposure, then tries a scan at each scale coefficient.
 * It keeps the lowest combined score seen so far, together with the captured Mat, image region,
 * scan rectangle and DPI. Once the count of frames spent aligned reaches mMaxMatches, the best
 * capture becomes a Bitmap and the state moves to BEST_MATCH_FOUND. Subclasses learn of
 * transitions through onStateChanged, and reset starts a new search.
 */
package com.sytalix.cloroxpool;

import android.content.Context;
import android.graphics.Bitmap;

import com.sytalix.cloroxpool.stripprofile.ScanRefineThresholds;
import com.sytalix.cloroxpool.stripprofile.StripTresholds;
import com.sytalix.cloroxpool.utils.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

abstract public class PreviewStripDetector extends StripDetector
{

	/**
	 * Counts frames processed while the current state was already STRIP_ALIGNED; when it equals
	 * mMaxMatches the search ends.
	 */
	protected int mFramesAfterDetected;
	/**
	 * Aligned-frame count at which the best match is finalized; it grows by one with each new best
	 * score, so every improvement extends the wait by a frame.
	 */
	protected int mMaxMatches = 2;
	protected int mFrameCount = 0;
	protected State mCurrentState = State.STARTING;
	private float mBlurTest;
	private float mExposureTest;

	/**
	 * Starts at Float.MAX_VALUE so that any finite combined score from the first aligned frame is
	 * taken as the best.
	 */
	protected float mBestResult = Float.MAX_VALUE;
	private Bitmap mBestMatch;
	private Rect mBestScanRect = new Rect();
	private Mat mBestMatchMat = new Mat();
	private float mCurrentDPI;
	private float mBestDPI;
	private Mat mBestMatchMatImage = new Mat();

	/**
	 * Scratch objects reused across frames to hold the latest scan output before it is copied into
	 * the best-match fields.
	 */
	private Mat tmpCaptured = new Mat();
	private ResultWrapper tmpResultWrapper = new ResultWrapper();
	private Rect tmpScanRect = new Rect();
	private Rect tmpBestRect = new Rect();

	public PreviewStripDetector(Context context,
			Mat paddsRef, Mat brightnessRef, Mat indexesRef, double minBluriness,
								ArrayList<Float> coefficients, StripTresholds tresholds, ScanRefineThresholds refineThresholds)
			throws IOException
	{
		super(paddsRef, brightnessRef, indexesRef,
				minBluriness, coefficients, tresholds, refineThresholds);
	}

	public void processBitmap( int x, int y, int width, int height) throws Exception
	{
		mFrameCount ++;

		if( mCurrentState == State.STRIP_ALIGNED)
		{
			mFramesAfterDetected ++;
		}

		State nextState;


		set(tmpScanRect, x, y, width, height);
		set(imageRect, x, y, width, height);

		// Converts the rectangle height to DPI as if it spans 90 mm; for example, a height of 900
		// px gives 900 * 25.4 / 90 = 254 DPI.
		float dpi = height * 25.4f / 90.0f;
		nextState = State.WAITING;

		// Quality checks run only on every fifth frame after the tenth (15, 20, 25…), or on every
		// frame after the tenth while the state is WAITING_INVALID.
		if ((mFrameCount % 5 == 0 ||
				mCurrentState == State.WAITING_INVALID) &&
				mFrameCount > 10 )
		{
			if( isImageInvalid(dpi))
			{
				nextState = State.WAITING_INVALID;
			}

		}

		if( nextState != State.WAITING_INVALID)
		{
			boolean success = false;

			// Tries the coefficients in list order and stops at the first one that succeeds.
			for( int i = 0; i < mCoefficients.size(); i ++)
			{
				float coeff = mCoefficients.get(i);
				float scanDpi = dpi * coeff;

				Rect scanRect = new Rect();
				// Enlarges the rectangle by the coefficient; for example, coeff 1.2 with x 100 and
				// width 50 gives x = 100 - 50 * 0.2 = 90 and width 60.
				scanRect.x = (int) (tmpScanRect.x - tmpScanRect.width * (coeff - 1.0f));
				scanRect.y =(int) (tmpScanRect.y - tmpScanRect.height * (coeff - 1.0f));
				scanRect.height=(int) (tmpScanRect.height * coeff);
				scanRect.width=(int) (tmpScanRect.width * coeff);

                success = scan(scanRect, scanDpi,
						tmpCaptured, tmpResultWrapper,
						mRGBRef,
						mRefineThresholds,
						false);
                // If the scan fails with readFromPreview false, it retries the same rectangle with
                // readFromPreview true.
                if (!success) {
                    success = scan(scanRect, scanDpi,
                            tmpCaptured, tmpResultWrapper,
                            mRGBRef,
                            mRefineThresholds,
                            true);
                }
                if (success) {
					mCurrentDPI = scanDpi;
					// The enlarged rectangle replaces tmpScanRect, so the quality check below
					// measures the area that matched.
					tmpScanRect = scanRect;
					tmpBestRect = new Rect(tmpResultWrapper.rectX, tmpResultWrapper.rectY, tmpResultWrapper.rectWidth, tmpResultWrapper.rectHeight);
					break;
				}
            }


			// When every coefficient failed, this still holds a score from a failed scan, which
			// can mark the strip as detected but not aligned.
			float matchingResult = tmpResultWrapper.result;
			if( success)
			{
				nextState = State.STRIP_ALIGNED;

				if (matchingResult < mTresholds.matchingDiff) {
					nextState = State.STRIP_ALIGNED;
				}
			}
			else if (0 < matchingResult && matchingResult < mTresholds.matchingDiff) {
				nextState = State.STRIP_DETECTED;
			}

			// An aligned frame is rechecked for blur and exposure before its score may replace the
			// best one.
			if (nextState == State.STRIP_ALIGNED) {
				if (success) {
					if
					(
						isImageInvalid(dpi)
					) {
						nextState = State.WAITING_INVALID;
					}
				}

				if (nextState == State.STRIP_ALIGNED && success && tmpResultWrapper.combined < mBestResult) {
					mMaxMatches++;
					mBestResult = tmpResultWrapper.combined;
					mBestDPI = mCurrentDPI;
					// Clones the frame region so that the best frame's pixels survive later
					// frames.
					mBestMatchMatImage = new Mat(getCurrentImageMat(imageRect, mRGBRef)).clone();
					set(mBestScanRect, tmpBestRect);
					tmpCaptured.copyTo(mBestMatchMat);
				}
			}
		}

		 // Turns the stored best capture into an ARGB bitmap, first recycling any earlier one.
		 if( mFramesAfterDetected == mMaxMatches)
		 {
			nextState = State.BEST_MATCH_FOUND;

			BitmapUtils.recycleQuietly(mBestMatch);
			mBestMatch = Bitmap.createBitmap(mBestMatchMat.width(), mBestMatchMat.height(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(mBestMatchMat, mBestMatch);
		}

		// Reports a transition only when the state changes, or on every frame while it is
		// WAITING_INVALID; once STRIP_ALIGNED, only BEST_MATCH_FOUND is reported, so failed frames
		// later on do not leave the aligned state.
		if(( mCurrentState != State.STRIP_ALIGNED|| nextState == State.BEST_MATCH_FOUND ) &&
			(mCurrentState != nextState || mCurrentState == State.WAITING_INVALID))
		{
			mCurrentState = nextState;
			onStateChanged(mCurrentState);
		}

	}

	/**
	 * Runs both native tests on tmpScanRect and caches their values for the getters; the image is
	 * invalid if either test fails.
	 */
	private boolean isImageInvalid(float dpi)
	{
		mBlurTest = blurTest(tmpScanRect, mRGBRef);
		mExposureTest = exposureTest(tmpScanRect, mRGBRef, dpi);

		return (isBlurry() || isOverExposured());

	}

	public boolean isInProgress()
	{
		return mCurrentState != State.BEST_MATCH_FOUND;
	}

	@Override
	public void reset() {
		// Clears counters and score and then notifies STARTING; the stored best Mats, scan rect
		// and DPI keep their old values.
		mFramesAfterDetected = 0;
		mMaxMatches = 2;
		mBestMatch = null;
		mBestResult = Float.MAX_VALUE;
		mFrameCount = 0;
		mCurrentState = State.STARTING;
		onStateChanged(mCurrentState);
	}

	protected abstract void onStateChanged(State state);

	public Bitmap getBestMatch()
	{
		return mBestMatch;
	}

	public Mat getBestMatchMat() {return mBestMatchMat;}

	public Rect getBestScanRect() {return mBestScanRect;}

	public float getBestDPI() {return mBestDPI;}

	public Mat getOriginalImageMat()
	{
		return mBestMatchMatImage;
	}

	public float getBlurTestResult()
	{
		return mBlurTest;
	}

	public float getBestMatchResult()
	{
		return mBestResult;
	}

	/**
	 * Values below mMinBluriness count as blurry, so a higher blur-test value means a sharper
	 * frame.
	 */
	public boolean isBlurry()
	{
		return (mBlurTest < mMinBluriness);
	}

	public boolean isOverExposured()
	{
		return mExposureTest > mTresholds.exposureTreshold;
	}

	private Rect imageRect = new Rect();

	public enum State{
		STARTING,
		WAITING,
		WAITING_INVALID,
		WAITING_BLURRY,
		WAITING_EXPOSURE,
		STRIP_DETECTED,
		STRIP_ALIGNED,
		BEST_MATCH_FOUND
	}
}
