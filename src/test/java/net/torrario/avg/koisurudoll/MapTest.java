/*
 * Each test drives the running game through its helpers, writes a small script and runs it, then
 * checks the phase number, colours in captured frames and the local flags that the map leaves
 * behind. The place-map test presses a place without choosing it, switches the page and then
 * chooses a place. The general-map test builds its items with #map commands, then checks that a
 * hidden item is not drawn, that a disabled item takes no tap, and that the chosen item is written
 * to a flag.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

/**
 * The place map (map0/map1) and the general map.
 */
public class MapTest extends GameDriver {
	/**
	 * Reads the running game's local flag i, so a test can see what the script or the map wrote.
	 */
	int flag(int i) {
		return avg.localdata.flags.getLocalFlag(i);
	}

	/**
	 * Captures the window again on every call, so each read shows the frame at that moment.
	 */
	int pixel(int x, int y) {
		return capture().getPixel(x, y);
	}

	@Test
	public void placeMapPicksAPlaceOnEitherPage() throws Exception {
		start();
		idle(2000);
		// f40 is set only after #map0, so it reads 1 only once the map hands control back to the
		// script.
		writeScript("m", "#set f20 1", "#set f21 2", "#set f26 1", "#set f27 3", "#map0", "#set f40 1");
		runScript("m");
		assertEquals(31, avg.getPhase());
		idle(1200);
		// icon 0 (flag 1: char0, red) and icon 1 (flag 2: char1, yellow); icon 2 has no flag
		assertEquals(0xffe53935, pixel(360, 92));
		assertEquals(0xfffdd835, pixel(196, 150));
		// Sampled before the page switch so that the check after it has something to compare
		// against.
		int ground = pixel(528, 232);
		touch(MotionEvent.ACTION_DOWN, 360, 92);
		idle(1200);
		assertEquals("the pressed place is highlighted", 0xffffffff, pixel(330, 70));
		// The cancel ends the press without choosing, so the highlighted place is not taken, and
		// the later tap can switch the page.
		touch(MotionEvent.ACTION_CANCEL, 360, 92);
		tap(358, 30);
		idle(1200);
		assertTrue("the page switch shows the other map", ground != pixel(528, 232));
		tap(200, 84);
		assertEquals(32, avg.getPhase());
		idle(1200);
		// The script never sets f19, so its value here can only come from the choice made on the
		// map.
		assertEquals(7, flag(19));
		assertEquals(1, flag(40));
	}

	@Test
	public void generalMapSetsTheChosenItem() throws Exception {
		start();
		idle(2000);
		// f0 starts at 9, so reading 0 later shows that the map wrote the chosen item's index over
		// it.
		writeScript("g", "#set f0 9", "#map clean", "#map bg gmap", "#map set 0 place1 100 100 1 park",
				"#map set 1 place2 400 100 1 shop", "#map set 2 place1 100 300 0", "#map disabled 1",
				"#map window 20 440 -1", "#map start", "#set f41 1", "#map hide");
		runScript("g");
		assertEquals(33, avg.getPhase());
		idle(1200);
		// The colour at (20,20) is used as the background to compare with the place where item 2
		// would be drawn.
		assertEquals("no item where the condition failed", pixel(20, 20), pixel(180, 324));
		tap(480, 124);
		assertEquals("a disabled item takes no tap", 33, avg.getPhase());
		// Down and up are sent apart so that the focus colour can be read while the row is held.
		touch(MotionEvent.ACTION_DOWN, 180, 124);
		idle(200);
		assertEquals("the focused row", 0xfff0c040, pixel(110, 124));
		touch(MotionEvent.ACTION_UP, 180, 124);
		idle(200);
		assertEquals(0, flag(0));
		assertEquals(1, flag(41));
	}
}
