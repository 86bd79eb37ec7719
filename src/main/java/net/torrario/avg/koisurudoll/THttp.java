package net.torrario.avg.koisurudoll;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a game file from the game's server (settings.serverURL) into storage, on a thread of
 * its own.
 */
public class THttp {
	public static final int ResultNone = 0;
	public static final int ResultBusy = 1;
	public static final int ResultDone = 2;
	public static final int ResultFailed = 3;

	private Avg avg;
	private volatile int result = ResultNone;
	private volatile HttpURLConnection connection;
	private volatile boolean canceled;

	public THttp(Context context) {
		avg = (Avg)context;
	}

	/**
	 * Starts fetching name (a path such as "script/x.src"); getResult tells when it is over.
	 */
	public void get(final String name) {
		// result reads ResultBusy until the thread ends; after a cancel it stays ResultNone,
		// because the thread skips its write.
		canceled = false;
		result = ResultBusy;
		new Thread(new Runnable() {
			public void run() {
				boolean ok = fetch(avg.settings.serverURL + name, new File(avg.tstorage.storagePath + name));
				// A canceled fetch drops its outcome.
				if (!canceled) {
					result = ok ? ResultDone : ResultFailed;
				}
			}
		}).start();
	}

	public int getResult() {
		return result;
	}

	/**
	 * Stops a fetch under way: its connection is closed and its result dropped.
	 */
	public void cancel(boolean wait) {
		canceled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		result = ResultNone;
	}

	/**
	 * Copies url into file; a partial file is removed. True when the whole file arrived.
	 */
	boolean fetch(String url, File file) {
		// Data goes to name.part and is renamed at the end, so file never holds part of a
		// download.
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
			// Kept so that cancel can disconnect it from another thread.
			connection = c;
			// 5 s to connect and 10 s of silence while reading; a timeout throws an IOException
			// and gives false.
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			// Any status but 200 leaves file untouched.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			file.getParentFile().mkdirs();
			try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			}
			return part.renameTo(file);
		} catch (IOException e) {
			return false;
		} finally {
			connection = null;
			// After a rename the .part is gone and this does nothing; otherwise it removes the
			// leftover.
			part.delete();
		}
	}
}
