/*
 * Tests drive the game menu by writing short scripts into storage, running them, and checking when
 * the menu is offered, the backlog and its voice replay, skip through text already read, auto
 * advance, and going back to the title. tapTo taps until the stored message matches, then waits.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;

/**
 * The game menu: its items, the backlog, skip, auto and back to the title.
 */
public class GameMenuTest extends GameDriver {
	/** Taps until the stored message is the given one (typing, then the wait). */
	void tapTo(String message) {
		// Up to ten taps, since one tap may only finish the typing before the next moves on.
		for (int i = 0; i < 10 && !message.equals(avg.localdata.script.getMessage()); i++) {
			tap(400, 300);
		}
		idle(500);
		assertEquals(message, avg.localdata.script.getMessage());
	}

	@Test
	public void theMenuIsOfferedOnlyWhileTheScriptEnablesIt() throws Exception {
		start();
		idle(2000);
		assertFalse(menuOffered());
		// The menu is offered from "one"; "#menu off" runs before "two" is shown, so it is gone
		// there.
		writeScript("m", "#menu on", "#mes on", "one", "*", "#menu off", "two", "*");
		runScript("m");
		assertTrue(menuOffered());
		tapTo("two");
		assertFalse(menuOffered());
	}

	@Test
	public void logListsTheMessagesAndPlaysTheirVoice() throws Exception {
		start();
		idle(2000);
		writeScript("log", "#menu on", "#mes on", "#voice v001", "one", "*", "two", "*", "three", "*");
		runScript("log");
		tapTo("two");
		tapTo("three");
		menu("Log");
		idle(500);
		assertTrue(avg.tlog.getVisible());
		ListView list = find(ListView.class, v -> true);
		// All three messages are listed, with "three" last at index 2.
		assertEquals(3, list.getCount());
		assertEquals("three", ((TLog.Log)list.getItemAtPosition(2)).getMessage());
		// The playback is stopped first, so isPlayingVoice below can only come from the click on
		// the first entry.
		avg.tmediaplayer.stop(5, true);
		list.performItemClick(list, 0, 0);
		assertTrue(avg.tmediaplayer.isPlayingVoice());
		// the game waits under the log
		tap(400, 300);
		assertEquals("three", avg.localdata.script.getMessage());
		find(Button.class, v -> true).performClick();
		idle(600);
		assertFalse(avg.tlog.getVisible());
	}

	@Test
	public void skipRunsThroughReadTextToTheFirstUnread() throws Exception {
		start();
		idle(2000);
		// The first run reads "one" and "two", sets s1 and returns to the title. On the second run
		// s1 is 1, so skip passes the read text and stops at the unread "three".
		writeScript("k", "#kidoku 0", "#menu on", "#mes on", "one", "*", "two", "*",
				"#if s1==0", "#set s1 1", "#title", "#endif", "three", "*", "four", "*");
		runScript("k");
		tapTo("two");
		tap(400, 300);
		tap(400, 300);
		idle(1500);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		runScript("k");
		menu("Skip");
		assertTrue(avg.getSkipFlag());
		idle(300);
		assertEquals("three", avg.localdata.script.getMessage());
		assertFalse(avg.getSkipFlag());
	}

	@Test
	public void autoGoesOnByItselfUntilATap() throws Exception {
		start();
		idle(2000);
		writeScript("a", "#menu on", "#mes on", "one", "*", "two", "*", "three", "*");
		runScript("a");
		menu("Auto");
		idle(2500);
		assertEquals("two", avg.localdata.script.getMessage());
		tap(400, 300);
		assertFalse(avg.getAutoFlag());
		idle(3000);
		assertEquals("two", avg.localdata.script.getMessage());
		menu("Title");
		idle(100);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		// no tap-wait is left over: Start shows the first message without a tap
		tap(400, 170);
		idle(2500);
		assertTrue(avg.localdata.script.getMessage().startsWith("【ミカ】"));
	}
}
