package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Choices: #select and #fselect show a menu, a tap on an enabled option goes on at its label, and
 * a label found only on the game's server is fetched first.
 */
public class TSelectTest extends GameDriver {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Taps the middle of option i of n, as the menu lays them out on the canvas. */
	private void tapOption(int i, int n) {
		TScreenStatus s = avg.tScreenStatus;
		// Options are stacked Pitch apart and centred on the canvas; this is option i's box top
		// plus half a box, the middle of the box.
		float y = (Avg.CanvasHeight - TSelect.BoxHeight - TSelect.Pitch * (n - 1)) / 2f + TSelect.Pitch * i
				+ TSelect.BoxHeight / 2f;
		// Canvas to screen: scale by magnification, then shift by left and top; x is the canvas
		// middle, 400.
		tap(Math.round(s.left + 400 * s.magnification), Math.round(s.top + y * s.magnification));
	}

	/** Labels a, b, c each set f5 to 1, 2, 3. */
	private void play(String... head) throws Exception {
		String[] tail = {"#label a", "#set f5 1", "#goto z", "#label b", "#set f5 2", "#goto z",
				"#label c", "#set f5 3", "#label z"};
		// head, then the labels a, b, c and z.
		String[] lines = new String[head.length + tail.length];
		System.arraycopy(head, 0, lines, 0, head.length);
		System.arraycopy(tail, 0, lines, head.length, tail.length);
		writeScript("choice", lines);
		runScript("choice");
	}

	private int flag(int i) {
		return avg.localdata.flags.getLocalFlag(i);
	}

	@Test
	public void choiceGoesOnAtItsLabel() throws Exception {
		start();
		play("#setselect 3", "#select a b c", "Go to A", "Go to B", "Go to C");
		assertEquals(30, avg.getPhase());
		assertTrue(avg.tSelect.getVisible());
		// A tap outside every option keeps phase 30.
		tap(10, 10);
		assertEquals(30, avg.getPhase());
		tapOption(1, 3);
		idle(200);
		assertFalse(avg.tSelect.getVisible());
		assertEquals(Avg.PhaseScript, avg.getPhase());
		// f0 holds the chosen index.
		assertEquals(1, flag(0));
		assertEquals(2, flag(5));
		// Option 1 in set 3 sets bit 1, that is 2.
		assertEquals(1 << 1, avg.globaldata.flags.getSelectFlag(3));
	}

	@Test
	public void fselectShowsAndEnablesByBits() throws Exception {
		start();
		// shown: options 0 and 2 (a, c); enabled: option 0 only
		play("#set f0 9", "#fselect 5 1 a b c", "Go to A", "Go to B", "Go to C");
		// The second option shown is c, which is disabled, so the phase and f0 stay as they were.
		tapOption(1, 2);
		assertEquals(30, avg.getPhase());
		assertEquals(9, flag(0));
		tapOption(0, 2);
		idle(200);
		// f0 holds a's index among all options, 0.
		assertEquals(0, flag(0));
		assertEquals(1, flag(5));
	}

	@Test
	public void missingLabelIsFetchedOrGoesToTitle() throws Exception {
		File root = folder.newFolder();
		new File(root, "script").mkdirs();
		Files.write(new File(root, "script/far.src").toPath(), "#set f7 1\n".getBytes("UTF-8"));
		StubServer server = startServer(root);
		start();
		play("#select a far", "Stay", "Fetch");
		tapOption(1, 2);
		waitFor(Avg.PhaseScript);
		assertEquals(1, flag(7));
		assertEquals("far", avg.localdata.script.getStatus().getName());

		// With the server gone the label cannot be fetched, and the game goes to the title.
		server.stop();
		play("#select a gone", "Stay", "Gone");
		tapOption(1, 2);
		waitFor(Avg.PhaseTitle);
		assertFalse(avg.tSelect.getVisible());
	}

	/** The fetch runs on its own thread in real time: frames until the phase comes (at most 15 s). */
	private void waitFor(int phase) throws Exception {
		// 300 × 50 ms of sleep is 15 s, plus the idled frames.
		for (int i = 0; i < 300 && avg.getPhase() != phase; i++) {
			Thread.sleep(50);
			idle(33);
		}
		idle(200);
		assertEquals(phase, avg.getPhase());
	}

	/** The port is fixed, and other builds may hold it for a while. */
	private static StubServer startServer(File root) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return StubServer.start(root);
			} catch (BindException e) {
				// 121 tries 500 ms apart, about a minute, before the bind error is thrown.
				if (i == 120) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}
}
