/*
 * Checks #staff by drawing frames and comparing pixels taken before and during the roll, and by
 * the timing of the flag set after it. Checks #movie by finding the VideoView added to the window
 * and by firing its completion listener by hand.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * #staff rolls the credits and holds the script for its time; #movie shows a video over the
 * game until it completes, and goes on at once without the file.
 */
public class StaffRollTest extends GameDriver {
	private int flag(int index) {
		return avg.localdata.flags.getLocalFlag(index);
	}

	/** The canvas's off-screen image after one draw. */
	private int[] frame() {
		// Draws into a throwaway 800×480 canvas only to make the canvas fill backImage; the pixels
		// returned are backImage's.
		avg.tCanvasDelta.draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		Bitmap b = avg.tCanvasDelta.backImage;
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return pixels;
	}

	/**
	 * Searches depth-first in child order and returns the first VideoView found, or null when
	 * there is none.
	 */
	private VideoView findVideo(View v) {
		if (v instanceof VideoView) {
			return (VideoView)v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				VideoView found = findVideo(((ViewGroup)v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void staffRollsInWhiteThenGoesOn() throws Exception {
		start();
		idle(2000);
		writeScript("staff", "#staff -1 3000", "#set f1 1");
		// Taken before the roll, so white that was already on the canvas does not count as credit
		// text.
		int[] before = frame();
		runScript("staff");
		assertTrue(avg.tStaffRoll.getVisible());
		idle(1000);
		assertTrue(avg.tStaffRoll.getVisible());
		assertEquals(0, flag(1));
		int[] during = frame();
		boolean white = false;
		// Stops at the first pixel that turned white.
		for (int i = 0; i < during.length && !white; i++) {
			white = during[i] == 0xffffffff && before[i] != 0xffffffff;
		}
		assertTrue("white credit text on the canvas", white);
		// 1000 + 2500 = 3500 ms, which is past the 3000 ms of the roll.
		idle(2500);
		assertFalse(avg.tStaffRoll.getVisible());
		assertEquals(1, flag(1));
	}

	@Test
	public void moviePlaysUntilCompletionAndMissingGoesOn() throws Exception {
		start();
		idle(2000);
		File movie = new File(avg.tstorage.storagePath + "movie/op.mp4");
		movie.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(movie)) {
			// 64 zero bytes: the file only has to exist, since Robolectric does not decode it.
			out.write(new byte[64]);
		}
		writeScript("movie", "#menu on", "#movie op", "#set f1 1", "#movie none", "#set f2 1");
		runScript("movie");
		View top = avg.getWindow().getDecorView();
		VideoView video = findVideo(top);
		assertNotNull(video);
		assertTrue(avg.tmovie.getVisible());
		assertEquals(movie.getPath(), shadowOf(video).getVideoPath());
		assertFalse("no game menu over the movie", menuOffered());
		idle(500);
		assertEquals(0, flag(1));

		// Robolectric plays no video, so the completion is fired by hand through the listener the
		// game set.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		idle(200);
		assertFalse(avg.tmovie.getVisible());
		assertNull(findVideo(top));
		// the missing movie went on at once
		assertEquals(1, flag(1));
		assertEquals(1, flag(2));
	}
}
