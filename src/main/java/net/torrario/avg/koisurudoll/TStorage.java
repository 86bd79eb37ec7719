package net.torrario.avg.koisurudoll;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's files: a file downloaded into storagePath is used before the copy shipped in the
 * assets. A bare image name such as "black" is a system image, "sys/black.png".
 */
public class TStorage {
	private static final String GlobalDataFile = "global.dat";

	public String storagePath;
	private Avg avg;

	public TStorage(Context context) {
		avg = (Avg)context;
		// The trailing separator lets names be appended directly, as in storagePath +
		// "save/01.dat".
		storagePath = context.getFilesDir().getPath() + File.separator;
	}

	private InputStream open(String path) throws IOException {
		File file = new File(storagePath + path);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		// When a file is in neither place, the asset open throws IOException.
		return avg.getAssets().open(path);
	}

	/**
	 * The sound file for MediaPlayer; null when it is nowhere.
	 */
	public AssetFileDescriptor openFd(String path) {
		try {
			File file = new File(storagePath + path);
			if (file.isFile()) {
				// The descriptor covers the whole file from offset 0.
				return new AssetFileDescriptor(android.os.ParcelFileDescriptor.open(file,
						android.os.ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
			}
			return avg.getAssets().openFd(path);
		} catch (IOException e) {
			return null;
		}
	}

	public Bitmap loadImage(String name) {
		// "black" becomes "sys/black.png". A name with a dot, such as "bg/room.png", is used as it
		// is.
		String path = (name.indexOf('.') < 0) ? "sys/" + name + ".png" : name;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With no density scaling, the bitmap keeps the file's own pixel size.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try (InputStream in = open(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			LogUtil.loge("TStorage", "no image " + path);
			return null;
		}
	}

	private List<String> readLines(String path) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(path), "UTF-8"))) {
			List<String> lines = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// A byte order mark on the first line is not part of the text.
				lines.add(lines.isEmpty() && line.startsWith("\uFEFF") ? line.substring(1) : line);
			}
			return lines;
		} catch (IOException e) {
			// A file that is missing or unreadable gives null; loadText turns that into an empty
			// list.
			return null;
		}
	}

	/**
	 * The lines of a data file; empty when it is missing.
	 */
	public List<String> loadText(String name) {
		List<String> lines = readLines(name);
		return lines != null ? lines : new ArrayList<String>();
	}

	/**
	 * The lines of a script such as "script/initial.src"; null when it is missing.
	 */
	public List<String> loadScript(String path) {
		return readLines(path);
	}

	public boolean checkFile(String name) {
		return new File(storagePath + name).isFile();
	}

	public void saveGlobalData() {
		// The whole file is rewritten on every save.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storagePath + GlobalDataFile))) {
			avg.globaldata.save(out);
		} catch (IOException e) {
			LogUtil.loge("TStorage", "global data not saved: " + e);
		}
	}

	/**
	 * Reads the global data saved before, if any; GlobalData checks the id and the sizes.
	 */
	public void loadGlobalData() {
		File file = new File(storagePath + GlobalDataFile);
		if (!file.isFile()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			avg.globaldata.load(avg, in);
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			LogUtil.loge("TStorage", "global data not loaded: " + e);
		}
	}

	public void rm(String name) {
		if (name != null) {
			// The result of delete is ignored, so a missing file is no error.
			new File(storagePath + name).delete();
		}
	}

	public void putStorageJpeg(String name, Bitmap bitmap) {
		File file = new File(storagePath + name);
		// This creates subfolders such as save/ on the first write.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.loge("TStorage", "not written: " + name);
		}
	}
}
