/*
 * Finds the listed game files that storage does not hold yet and downloads them one by one on a
 * background thread, using the same fetch that THttp uses. Progress and the final outcome are
 * posted back to the main looper, which updates the dialog, records the downloaded set in the
 * environment and saves global data. Callers start it, then poll isBusy until it turns false and
 * read getResult.
 */
package net.torrario.avg.koisurudoll;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the game files that xml_downloadfiles2 lists and storage lacks: the "file" entries
 * for a buyer, the "trial" entries otherwise. A progress dialog shows while it runs.
 */
public class TDownloadFiles2 {
	public static final int ResultDone = 0;
	public static final int ResultStopped = 1;

	private Avg avg;
	/**
	 * Volatile because the posted runnables write it while a poller reads it.
	 */
	private volatile boolean busy;
	private volatile int result = ResultDone;
	private ProgressDialog dialog;

	public TDownloadFiles2(Context context) {
		avg = (Avg)context;
	}

	/**
	 * Collects entries of the requested kind that checkFile reports absent; a parse error logs and
	 * keeps the names gathered so far.
	 */
	private List<String> missingFiles(boolean bought) {
		List<String> files = new ArrayList<String>();
		XmlResourceParser xml = avg.getResources().getXml(R.xml.xml_downloadfiles2);
		try {
			for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
				if (eventType == XmlPullParser.START_TAG && xml.getName().equals(bought ? "file" : "trial")) {
					String name = xml.nextText().trim();
					if (!avg.tstorage.checkFile(name)) {
						files.add(name);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.loge("TDownloadFiles2", "bad file list: " + e);
		}
		return files;
	}

	public void start(final boolean bought) {
		final List<String> files = missingFiles(bought);
		busy = true;
		result = ResultDone;
		dialog = new ProgressDialog(avg);
		dialog.setMessage("ダウンロードしています");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// With no missing files the thread only posts the final runnable, so the run succeeds with
		// nothing fetched.
		dialog.setMax(files.size());
		dialog.setCancelable(false);
		dialog.show();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				boolean ok = true;
				// The first failed fetch ends the loop, so later files are not tried.
				for (int i = 0; i < files.size() && ok; i++) {
					String name = files.get(i);
					ok = avg.tHttp.fetch(avg.settings.serverURL + name, new File(avg.tstorage.storagePath + name));
					// After the third file, for example, done is 3 and the bar shows 3 of max.
					final int done = i + 1;
					handler.post(new Runnable() {
						public void run() {
							dialog.setProgress(done);
						}
					});
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (success) {
							// 2 marks the buyer's set, 1 the trial set; nothing is recorded after
							// a failure.
							avg.globaldata.environment.setDownloadedFiles(bought ? 2 : 1);
							avg.tstorage.saveGlobalData();
						}
						result = success ? ResultDone : ResultStopped;
						// Cleared after result is set, so a poller that sees busy false reads the
						// final result.
						busy = false;
					}
				});
			}
		}).start();
	}

	public boolean isBusy() {
		return busy;
	}

	public int getResult() {
		return result;
	}
}
