package net.torrario.avg.koisurudoll;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Drawing and script text helpers.
 */
public class TF {
	public static void DrawBitmap(Canvas c, Bitmap bitmap, int x, int y) {
		// A null bitmap draws nothing, so a missing image is skipped.
		if (bitmap != null) {
			c.drawBitmap(bitmap, x, y, null);
		}
	}

	/**
	 * Index of the first character at or after i that is not a space or tab.
	 */
	public static int skipSpace(String str, int i) {
		while (i < str.length() && (str.charAt(i) == ' ' || str.charAt(i) == '\t')) {
			i++;
		}
		return i;
	}

	/**
	 * Index of the first space or tab at or after i.
	 */
	public static int skipWord(String str, int i) {
		while (i < str.length() && str.charAt(i) != ' ' && str.charAt(i) != '\t') {
			i++;
		}
		return i;
	}

	/**
	 * Reads an optional sign and the digits that follow; anything else gives 0.
	 */
	public static int strToInt(String str) {
		if (str == null) {
			return 0;
		}
		str = str.trim();
		// One leading sign at most: "+5" gives 5, "-12ab" gives -12, and "-" alone gives 0.
		int i = (str.startsWith("-") || str.startsWith("+")) ? 1 : 0;
		int end = i;
		while (end < str.length() && Character.isDigit(str.charAt(end))) {
			end++;
		}
		if (end == i) {
			return 0;
		}
		return (int)Long.parseLong(str.substring(0, end).replace("+", ""));
	}

	public static float strToFloat(String str) {
		try {
			return Float.parseFloat(str.trim());
		} catch (RuntimeException e) {
			return 0f;
		}
	}
}
