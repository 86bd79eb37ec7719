package net.torrario.avg.koisurudoll;

import android.content.Context;

/**
 * Writes the current screen under storagePath for a tweet.
 */
public class TScreenShot {
	private static final String FileName = "screenshot.jpg";
	private Avg avg;

	public TScreenShot(Context context) {
		avg = (Avg)context;
	}

	/**
	 * The screen's file name under storagePath.
	 */
	public String get() {
		// The file is written before its name is returned, so the caller always finds it there.
		avg.tCanvasDelta.makeScreenShot(FileName);
		return FileName;
	}
}
