package com.sytalix.cloroxpool.utils;

import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Recycles a bitmap that is not null and not yet recycled.
	 */
	public static void recycleQuietly(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
