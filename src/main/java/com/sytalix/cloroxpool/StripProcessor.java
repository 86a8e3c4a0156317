/*
 * Thin wrapper over a native strip processor that analyses a captured image region at a given DPI.
 * The constructor creates the native processor in the chosen mode. process passes the image by
 * native address and lets the native side write into the three float arrays the caller supplies,
 * returning an int. The other methods switch native correction options or fetch debug output.
 */
package com.sytalix.cloroxpool;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class StripProcessor
{
	public StripProcessor(int mode)
	{
		nativeCreateStripProcessor(mode);
	}

	public int process(Mat image, Rect r,
               float dpi,
               float[] chemicals,
               float[] qualities, float[] coherences
   )
	{
		return nativeProcessImage( image.getNativeObjAddr(), r.x, r.y, r.width, r.height, dpi, chemicals, qualities, coherences);
	}

	public String[] getDebugData()
	{
		return nativeGetDebugData();
	}
	
	public void getDebugImage(int type, Mat matDebugIndexes)
	{
		nativeGetDebugImage(type, matDebugIndexes.getNativeObjAddr());
	}

	private native void nativeGetDebugImage(int type, long debugIndexesAddr);

	private native int nativeProcessImage(long image, long x, long y, long w, long h, float dpi, float[] chemicals, float[] qualities, float[] coherences);

	private native void nativeCreateStripProcessor(int mode);

	private native String[] nativeGetDebugData();

	/**
	 * Public native setters that change options on the processor the constructor created.
	 */
	public native void nativeSetLightingGradientCompensationEnabled(boolean enabled);

	public native void nativeSetIndividualPadShadowCorrectionEnabled(boolean enabled);

	public native void nativeSetCrossinfluenceCompensationEnabled(boolean enabled);

	public native void nativeSetCalibrationAlgorithm(int type);
}
