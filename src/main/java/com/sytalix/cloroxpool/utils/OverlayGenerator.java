/*
 * Each call allocates a new screen-sized ARGB bitmap, fills it with translucent black, erases the
 * hole back to full transparency, then strokes the hole's edge in the state's colour; nothing is
 * cached between calls.
 */
package com.sytalix.cloroxpool.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Draws the camera overlay: the screen dimmed outside the hole, the hole clear, and a border
 * whose colour tells the detector's state.
 */
public class OverlayGenerator {
	/**
	 * Alpha 0x99 is 153 of 255, about 60% opaque.
	 */
	private static final int DIM_COLOR = 0x99000000;
	private static final int BORDER_WIDTH = 6;

	private final Point mScreenSize;

	public OverlayGenerator(Point screenSize) {
		mScreenSize = screenSize;
	}

	public Bitmap makeOverlay(Rect hole, State state) {
		Bitmap overlay = Bitmap.createBitmap(mScreenSize.x, mScreenSize.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.drawColor(DIM_COLOR);

		Paint clear = new Paint();
		// CLEAR writes transparent pixels instead of blending, so it must run after the dim fill
		// and before the border, or it would erase the stroke's inner half.
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRect(hole, clear);

		Paint border = new Paint();
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(BORDER_WIDTH);
		border.setColor(state.mBorderColor);
		canvas.drawRect(hole, border);
		return overlay;
	}

	public enum State {
		STATE_DEFAULT(Color.WHITE),
		STATE_DETECTED(Color.YELLOW),
		STATE_ALIGNED(Color.GREEN);

		private final int mBorderColor;

		State(int borderColor) {
			mBorderColor = borderColor;
		}
	}
}
