package net.torrario.avg.koisurudoll;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs Avg under Robolectric for the launcher and the tests: frames, touches, keys, the game
 * menu, dialogs, screenshots, and scenarios written into the game's storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public abstract class GameDriver {
	ActivityController<Avg> controller;
	Avg avg;

	static void mediaInfo() {
		// Every MediaPlayer source reports 1000 ms and prepares at once, so playback works under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Starts Avg as a new install does: the title first checks and downloads the game files.
	 */
	Avg launch() {
		mediaInfo();
		// setup takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Avg.class).setup();
		avg = controller.get();
		return avg;
	}

	/**
	 * Starts Avg with the first download already behind it.
	 */
	Avg start() {
		launch();
		// This is set after setup, before the title's first frames check for downloads.
		avg.settings.downloadDisabled = true;
		return avg;
	}

	void idle(int ms) {
		// The step is 33 ms, a frame. idle(100) runs 4 steps, 132 ms; idle(0) runs none.
		for (int t = 0; t < ms; t += 33) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		}
	}

	/**
	 * Runs frames until cond holds, giving threads (downloads, fetches) real time too; at most
	 * about ten seconds.
	 */
	void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		// At most 300 rounds, each a 33 ms frame on the looper clock plus 30 ms of real sleep. A
		// timeout returns quietly, so the caller must assert.
		for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
			idle(33);
			Thread.sleep(30);
		}
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and event times are equal, with meta state 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		avg.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		// Two frames after each event let the game react before the next one.
		idle(66);
	}

	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void key(int code) {
		avg.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		avg.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(66);
	}

	boolean menuOffered() {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(avg);
		avg.onCreateOptionsMenu(menu);
		// False means the game offers no menu at this moment.
		return avg.onPrepareOptionsMenu(menu);
	}

	void menu(String title) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(avg);
		avg.onCreateOptionsMenu(menu);
		if (!avg.onPrepareOptionsMenu(menu)) {
			System.out.println("no game menu now");
			return;
		}
		for (int i = 0; i < menu.size(); i++) {
			// Titles match without regard to case, and every matching item is selected.
			if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
				avg.onOptionsItemSelected(menu.getItem(i));
			}
		}
		idle(66);
	}

	void ok() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Only the newest dialog is used, and only while it is showing.
		if (d instanceof AlertDialog && d.isShowing()) {
			((AlertDialog)d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		idle(66);
	}

	/**
	 * The window as drawn now (drawing also renders the canvas's offscreen image).
	 */
	Bitmap capture() {
		View decor = avg.getWindow().getDecorView();
		int w = avg.getResources().getDisplayMetrics().widthPixels;
		int h = avg.getResources().getDisplayMetrics().heightPixels;
		// Measure and layout are done by hand so the draw below covers the full display size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);
		// The frame's drawing time, which running animations are drawn at; the host does not set
		// it for a draw made by hand.
		try {
			java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
			info.setAccessible(true);
			Object attachInfo = info.get(decor);
			java.lang.reflect.Field time = attachInfo.getClass().getDeclaredField("mDrawingTime");
			time.setAccessible(true);
			// These fields are reached by reflection, and a missing field fails the test at once.
			time.setLong(attachInfo, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	void screenshot(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			capture().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * The first shown view of the type that matches, in the window; null when there is none.
	 */
	<T extends View> T find(Class<T> type, java.util.function.Predicate<T> match) {
		return find(avg.getWindow().getDecorView(), type, match);
	}

	private <T extends View> T find(View v, Class<T> type, java.util.function.Predicate<T> match) {
		// isShown requires every ancestor to be visible. The search goes depth first, parent
		// before children.
		if (type.isInstance(v) && v.isShown() && match.test(type.cast(v))) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup)v;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Writes script/name.src into storage, where the game looks first.
	 */
	void writeScript(String name, String... lines) throws Exception {
		File file = new File(avg.tstorage.storagePath + "script/" + name + ".src");
		file.getParentFile().mkdirs();
		// The lines are joined with "\n" and end with a newline.
		java.nio.file.Files.write(file.toPath(), String.join("\n", lines).concat("\n").getBytes("UTF-8"));
	}

	/**
	 * Runs script/name.src from its first line, as the title's Start2 does.
	 */
	void runScript(String name) {
		avg.ttitlemenu.hide();
		avg.cleanScript();
		avg.tScript.loadScript(name);
		// Phase 45 starts running the loaded script.
		avg.setPhase(45);
		idle(100);
	}
}
