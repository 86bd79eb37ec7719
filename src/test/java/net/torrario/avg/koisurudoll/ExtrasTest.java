package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

/**
 * The title's extras after a scenario that shows ev01 and sets memory flag 0: CG mode, BGM mode,
 * memory mode. Canvas and screen coincide here (800x480, magnification 1).
 */
public class ExtrasTest extends GameDriver {
	/**
	 * These are compared with screenshot pixels at screen coordinates, which here equal canvas
	 * ones.
	 */
	private static final int Ev01 = 0xffad1457;
	private static final int Ev02 = 0xff00695c;
	private static final int Locked = 0xff3c3c3c;

	/**
	 * Starts the game, plays the scenario back to the title and opens Extra, then the mode at y.
	 */
	private void openMode(int y) throws Exception {
		start();
		// The scenario unlocks ev01 by showing it, sets memory flag 0, and returns to the title.
		writeScript("extras", "#layer show ev ev01 0 0 1 1 0 255 0 notime", "#setmemory 0", "#title");
		runScript("extras");
		// This leaves time for the scenario to reach the title before the taps.
		idle(1500);
		// This is the title's Extra button.
		tap(400, 420);
		tap(400, y);
		idle(100);
	}

	private int pixel(int x, int y) throws Exception {
		File file = File.createTempFile("extras", ".png");
		screenshot(file);
		int p = BitmapFactory.decodeFile(file.getPath()).getPixel(x, y);
		file.delete();
		return p;
	}

	private TextView find(String text) {
		return find(TextView.class, t -> text.equals(t.getText().toString()));
	}

	@Test
	public void cgMode() throws Exception {
		openMode(170);
		// thumbnails at 40 + 190 * column, 40: ev01 unlocked, ev02 locked
		assertEquals(Ev01, pixel(50, 50));
		assertEquals(Locked, pixel(240, 50));
		// ev02 is locked, so tapping its thumbnail opens no full view.
		tap(310, 88);
		assertNotEquals(Ev02, pixel(400, 400));
		tap(120, 88);
		assertEquals(Ev01, pixel(400, 400));
		// A tap on the full view returns to the grid.
		tap(400, 400);
		assertNotEquals(Ev01, pixel(400, 400));
		assertEquals(Ev01, pixel(50, 50));
		key(KeyEvent.KEYCODE_BACK);
		// BACK leaves CG mode but does not finish the activity.
		assertNotEquals(Ev01, pixel(50, 50));
		assertFalse(avg.isFinishing());
	}

	@Test
	public void bgmMode() throws Exception {
		openMode(220);
		assertNotNull(find("はじまり"));
		tap(400, 120);
		assertTrue(avg.tmediaplayer.isPlaying(0));
		assertNotNull(find("♪ はじまり"));
		assertNotNull(find("タイトル"));
		// BACK stops the track in the frame that closes the mode; the next frames play the title's BGM
		avg.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(33);
		assertFalse(avg.tmediaplayer.isPlaying(0));
		assertNull(find("♪ はじまり"));
		idle(100);
		assertTrue(avg.tmediaplayer.isPlaying(0));
	}

	@Test
	public void memoryMode() throws Exception {
		openMode(270);
		assertFalse(find("約束の場所").isEnabled());
		tap(400, 120);
		assertNull(avg.memoryScriptFile);
		tap(400, 64);
		assertEquals("memory01", avg.memoryScriptFile);
		assertEquals("scene01", avg.memoryLabelName);
		assertNull(find("ふたりの出会い"));
		// the scene runs (its #wait is wall-clock time) to #endmemory, then memory mode reopens
		boolean played = false;
		for (int i = 0; i < 300 && find("ふたりの出会い") == null; i++) {
			// This records whether the scene was ever seen running in memory mode while waiting.
			played |= avg.isMemorymodeFlag() && avg.getPhase() >= 50;
			idle(33);
			Thread.sleep(10);
		}
		assertTrue(played);
		assertNotNull(find("ふたりの出会い"));
		assertFalse(avg.isMemorymodeFlag());
	}
}
