package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays "movie/<name>.mp4" from storage or the assets in a VideoView over the game; the game
 * waits while it is shown. Its completion or a tap removes it; a missing file plays nothing.
 */
public class TMovie implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		View.OnTouchListener {
	private Avg avg;
	private AbsoluteLayout absoluteLayout;
	private VideoView videoView;

	public TMovie(Context context, AbsoluteLayout layout) {
		avg = (Avg)context;
		absoluteLayout = layout;
	}

	public void play(String name) {
		String path = "movie/" + name + ".mp4";
		File file = new File(avg.tstorage.storagePath + path);
		// Storage comes first, the assets second.
		if (!file.isFile()) {
			file = copyAsset(path);
			if (file == null) {
				LogUtil.loge("TMovie", "no movie " + path);
				return;
			}
		}
		TScreenStatus s = avg.tScreenStatus;
		videoView = new VideoView(avg);
		// Covers the same screen area as the canvas.
		videoView.setLayoutParams(new AbsoluteLayout.LayoutParams(s.surfaceWidth, s.surfaceHeight, s.left, s.top));
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnTouchListener(this);
		videoView.setVideoPath(file.getPath());
		absoluteLayout.addView(videoView);
		videoView.start();
	}

	/**
	 * VideoView needs a file: the asset is copied under the cache dir; null when there is none.
	 */
	private File copyAsset(String path) {
		// Copied on every play that falls back, over any earlier copy.
		File file = new File(avg.getCacheDir(), path);
		file.getParentFile().mkdirs();
		try (InputStream in = avg.getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[65536];
			// read returns -1 at the end of the asset.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return file;
		} catch (IOException e) {
			// A partial copy is removed.
			file.delete();
			return null;
		}
	}

	public void onCompletion(MediaPlayer mp) {
		end();
	}

	/**
	 * A file that cannot be played ends it too, without the system's dialog.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		end();
		// True marks the error handled, so the system shows no dialog and no completion call
		// follows.
		return true;
	}

	/**
	 * A tap ends it; the touches do not reach the game.
	 */
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			end();
		}
		// Every touch is consumed; only the lift of a finger ends the movie.
		return true;
	}

	private void end() {
		// Completion, error and tap can all call this; after the first call the rest do nothing.
		if (videoView != null) {
			videoView.stopPlayback();
			absoluteLayout.removeView(videoView);
			videoView = null;
		}
	}

	/**
	 * The game waits while this is true.
	 */
	public boolean getVisible() {
		return videoView != null;
	}
}
