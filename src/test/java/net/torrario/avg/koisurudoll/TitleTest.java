/*
 * Drives the game from a first launch to its title screen in Robolectric, then checks what was
 * downloaded, which phase was reached and what the screen shows. The title screen is checked by
 * reading captured pixels before and after touches and keys. Tests that need downloads start the
 * local file server before launch and stop it in finally, so a failed wait still frees its port
 * for the next test. Files written into the app's files folder before launch change the settings
 * and title menu that a test then checks.
 */
package net.torrario.avg.koisurudoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the first download, the title and its buttons, and the rules they rest on.
 */
public class TitleTest extends GameDriver {
	/**
	 * Screen points used for taps and pixel reads. StartX is the column shared by Start, Extra and
	 * Return, and ExtraY equals ReturnY (420), so tapping (400, 420) twice goes from page 0 to
	 * page 1 and back. (EndX, EndY) lies on page 0's End button, so its colour tells the two pages
	 * apart.
	 */
	static final int StartX = 400, StartY = 170, ExtraY = 420, ReturnY = 420, EndX = 310, EndY = 365;

	/**
	 * Takes a new capture on every call, so two calls compare the frame before an input with the
	 * frame after it.
	 */
	int pixel(int x, int y) {
		return capture().getPixel(x, y);
	}

	/**
	 * Files.write with no options creates the file or truncates an existing one, so every call
	 * replaces the file's whole text.
	 */
	static void writeFile(String name, String text) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test(timeout = 30000)
	public void newInstallDownloadsTheTrialAndShowsTheTitle() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/files"));
		try {
			launch();
			// The title's BGM playing on channel 0 is the sign that the download finished and the
			// title was reached, so the server can be stopped after this.
			waitFor(() -> avg.tmediaplayer.isPlaying(0));
		} finally {
			server.stop();
		}
		assertTrue(avg.tstorage.checkFile("script/trial.src"));
		assertTrue(avg.tstorage.checkFile("img/bg03.img"));
		// A player who has not bought the game gets the trial script but not the full one, which
		// is one download.
		assertFalse(avg.tstorage.checkFile("script/full.src"));
		assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		// the BGM loops without end; the sleep lets the timeout stop a frame loop that bogs down
		for (int s = 0; s < 30; s++) {
			idle(1000);
			Thread.sleep(1);
		}
		assertTrue(avg.tmediaplayer.isPlaying(0));
		int normal = pixel(StartX, StartY);
		touch(MotionEvent.ACTION_DOWN, StartX, StartY);
		assertTrue("the pressed button shows its focused frame", normal != pixel(StartX, StartY));
		// The press is cancelled rather than released, so Start is never triggered and the title
		// stays up.
		touch(MotionEvent.ACTION_CANCEL, StartX, StartY);
		// Extra shows page 1 (no End button), Return page 0, BACK on page 1 goes to page 0
		int end = pixel(EndX, EndY);
		tap(StartX, ExtraY);
		assertTrue(end != pixel(EndX, EndY));
		tap(StartX, ReturnY);
		assertEquals(end, pixel(EndX, EndY));
		tap(StartX, ExtraY);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(end, pixel(EndX, EndY));
		assertFalse(avg.isFinishing());
		// BACK on page 0 has nothing to go back to and finishes the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void withTheServerStoppedTheGameEndsAfterTheDialog() throws Exception {
		launch();
		// No server is running, so the download fails and the game shows a dialog instead of the
		// title.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(0, avg.globaldata.environment.getDownloadedFiles());
		ok();
		idle(100);
		assertTrue(avg.isFinishing());
	}

	@Test
	public void aBuyerGetsTheFullSetAndDisabledDownloadsSkipIt() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("authentication", 0)
				.edit().putBoolean("bought", true).commit();
		StubServer server = StubServer.start(new File("stubs/server/files"));
		try {
			launch();
			// A buyer's launch gets a second file, the full script.
			waitFor(() -> avg.globaldata.environment.getDownloadedFiles() == 2);
		} finally {
			server.stop();
		}
		assertTrue(avg.tstorage.checkFile("script/full.src"));
		assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
		// The second launch runs without global.dat and with downloads switched off, yet must
		// still reach the title and report 2 files.
		controller.pause().stop().destroy();
		new File(avg.tstorage.storagePath + "global.dat").delete();
		writeFile("settings.txt", new String(Files.readAllBytes(new File("src/main/assets/settings.txt").toPath()),
				"UTF-8").replace("downloadDisabled:false", "downloadDisabled:true"));
		launch();
		idle(500);
		assertEquals(Avg.PhaseTitle, avg.getPhase());
		assertEquals(2, avg.globaldata.environment.getDownloadedFiles());
	}

	@Test
	public void theGlobalFlagPicksTheMenuSet() throws Exception {
		// [flag] names global flag 5, and the two [menu] sets differ only in their button, start
		// in the first and end in the second, on the same remaining fields.
		writeFile("listtitle.txt", "[flag]\nmenu:5\n"
				+ "[menu]\nstart:btn_start,0,300,150,true\n"
				+ "[menu]\nend:btn_end,0,300,150,true\n"
				+ "[image]\nimage:black\n[bgm]\nbgm:bgm/title\n");
		RuntimeEnvironment.getApplication().getSharedPreferences("authentication", 0)
				.edit().putBoolean("bought", true).commit();
		// globalFlagSize 10 keeps flag 5 in range.
		writeFile("settings.txt", "downloadDisabled:true\nglobalFlagSize:10\nlocalFlagSize:40\n");
		launch();
		idle(300);
		avg.globaldata.flags.setGlobalFlag(5, 1);
		// The title is restarted after the flag is set so that the menu is chosen again, now as
		// set 1.
		avg.ttitlemenu.restart();
		idle(300);
		tap(StartX, StartY);
		assertTrue("set 1's End button is where set 0 has Start", avg.isFinishing());
	}
}
