/*
 * Reads the display density and scales bitmaps by a factor, rounding each side and keeping it at
 * least one pixel.
 */
package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Screen density helpers.
 */
public class TCanvas {
	public static float getPixelDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static Bitmap scalingBitmap(Bitmap bitmap, float scale) {
		// Null, or a scale of exactly 1, gives back the same object.
		if (bitmap == null || scale == 1f) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
