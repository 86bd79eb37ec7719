package net.torrario.avg.koisurudoll;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game under Robolectric: the stand-in server, then Avg from the manifest. Steps come
 * from -Dsteps, separated by ';': "tap x,y", "down x,y", "up x,y", "back", "menu Name",
 * "ok" (the dialog's first button), "type text" (into the text field shown), "wait ms". A PNG of
 * the window is written to target/play after each step, and the phase is printed. -Dserver=off
 * starts without the stand-in server.
 */
public class Play extends GameDriver {
	@Test
	public void play() throws Exception {
		// Any value but "off", including no property at all, starts the server.
		boolean serve = !"off".equals(System.getProperty("server"));
		StubServer server = serve ? StubServer.start(new File("stubs/server/files")) : null;
		try {
			launch();
			idle(500);
			// the first download runs in real time
			waitFor(() -> !avg.tDownloadFiles2.isBusy());
			idle(1500);
			String[] steps = System.getProperty("steps", "wait 3000").split(";");
			int n = 0;
			for (String step : steps) {
				// The limit of 2 keeps the spaces inside a "type" argument.
				String[] s = step.trim().split(" ", 2);
				// The argument is empty when a step has none; "tap" with no coordinates then
				// throws NumberFormatException.
				String arg = s.length > 1 ? s[1].trim() : "";
				String[] xy = arg.split(",");
				switch (s[0]) {
				case "tap": tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())); break;
				case "down": touch(MotionEvent.ACTION_DOWN, Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())); break;
				case "up": touch(MotionEvent.ACTION_UP, Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())); break;
				case "back": key(KeyEvent.KEYCODE_BACK); break;
				case "menu": menu(arg); break;
				case "ok": ok(); break;
				case "type": find(EditText.class, v -> true).setText(arg); break;
				case "wait": idle(Integer.parseInt(arg)); break;
				// Skips the screenshot and the count, so PNG numbers follow the known steps only.
				default: System.out.println("unknown step: " + step); continue;
				}
				// Numbered from 1; the directory is expected to exist already.
				File png = new File("target/play/step-" + (++n) + ".png");
				screenshot(png);
				android.app.Dialog dialog = ShadowDialog.getLatestDialog();
				System.out.println("step " + n + " '" + step.trim() + "': phase " + avg.getPhase()
						+ (avg.isFinishing() ? " (finished)" : "") + ", screen " + png
						+ (dialog instanceof AlertDialog && dialog.isShowing()
								? ", dialog: " + shadowOf((AlertDialog)dialog).getTitle() + " / " + shadowOf((AlertDialog)dialog).getMessage() : ""));
			}
		} finally {
			// Stopped in finally so the fixed port is released even when a step throws.
			if (server != null) {
				server.stop();
			}
		}
	}
}
