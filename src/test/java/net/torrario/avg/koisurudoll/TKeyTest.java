/*
 * Steps a TKey through its states directly, with no game running. down, move, up and cancel set
 * the state at once, and tick moves the one-frame states on: Pressed to Held or Released, and
 * Released or Cancelled to None. Events that come without a press leave the state at None.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * TKey's states as the title, the maps and the message window read them once a frame.
 */
public class TKeyTest {
	@Test
	public void pressDragRelease() {
		TKey key = new TKey();
		key.down(10, 20);
		assertEquals(TKey.Pressed, key.getStatus());
		key.tick();
		assertEquals(TKey.Held, key.getStatus());
		key.move(30, 40);
		assertEquals(TKey.Dragged, key.getStatus());
		assertEquals(10, key.getDownPoint().x);
		assertEquals(40, key.getCurrentPoint().y);
		key.up(30, 40);
		assertEquals(TKey.Released, key.getStatus());
		key.tick();
		assertEquals(TKey.None, key.getStatus());
		assertNull(key.getDownPoint());
	}

	@Test
	public void releaseBeforeThePressIsSeenWaitsAFrame() {
		TKey key = new TKey();
		key.down(5, 5);
		// An up before any tick keeps Pressed, so the press is still seen for one frame before
		// Released.
		key.up(5, 5);
		assertEquals(TKey.Pressed, key.getStatus());
		key.tick();
		assertEquals(TKey.Released, key.getStatus());
		key.tick();
		assertEquals(TKey.None, key.getStatus());
	}

	@Test
	public void cancelLastsOneFrameAndStrayEventsAreIgnored() {
		TKey key = new TKey();
		// An up or a move with no down before it changes nothing.
		key.up(1, 1);
		key.move(1, 1);
		assertEquals(TKey.None, key.getStatus());
		key.down(1, 1);
		key.tick();
		key.cancel();
		assertEquals(TKey.Cancelled, key.getStatus());
		key.tick();
		assertEquals(TKey.None, key.getStatus());
	}
}
